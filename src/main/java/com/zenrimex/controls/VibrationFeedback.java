/*
 * Turns motor-strength events from a control session into phone vibration, looking up the vibrator
 * service through the container's context on each event.
 */
package com.zenrimex.controls;

import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import app.crypto.ControlSession;

public final class VibrationFeedback implements ControlSession.MotionListener {
    VibrationFeedback(MRatioLayoutContainer container) {
        super();
        this.container = container;
    }

    public void onMotion(int idx, int leftMotor, int rightMotor) {
        Vibrator vibrator;
        Object systemService = this.container.getContext().getSystemService("vibrator");
        if (systemService instanceof Vibrator) vibrator = (Vibrator) systemService;
        else vibrator = null;

        // Nothing happens when the service is missing or when both motors report zero.
        if (vibrator != null && (leftMotor != 0 || rightMotor != 0)) {
            // The strengths are scaled by 1.4 and truncated. For example, 100 becomes 140 and is
            // played, while 200 becomes 280, falls outside the range and is skipped.
            int scaledVibrationLeft = (int) (leftMotor * 1.4);
            int scaledVibrationRight = (int) (rightMotor * 1.4);

            if (Build.VERSION.SDK_INT >= 26) {
                // one-shot amplitudes must lie within 1..255
                if (1 <= scaledVibrationLeft && scaledVibrationLeft <= 255) {
                    vibrator.vibrate(VibrationEffect.createOneShot(30L, scaledVibrationLeft));
                }
                if (1 <= scaledVibrationRight && scaledVibrationRight <= 255) {
                    vibrator.vibrate(VibrationEffect.createOneShot(40L, scaledVibrationRight));
                }
            } else {
                // Before API 26 amplitude cannot be set, so any nonzero event gives the same fixed
                // 35 ms pulse.
                vibrator.vibrate(35L);
            }
        }
    }

    final MRatioLayoutContainer container;
}
