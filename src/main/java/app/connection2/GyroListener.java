/*
 * Turns gyroscope readings into relative mouse moves: each event after the first scales two
 * rotation rates by the time since the previous event and sends the result through the track pad's
 * mouse sender.
 */
package app.connection2;

import android.hardware.SensorEvent;

import app.gamepad.MouseSender;

import p6.SensorListener;

import app.joystick.RatioControlView;

public final class GyroListener implements SensorListener {
    private long lastTimestamp;

    GyroListener() {
    }

    @Override
    public void onStart() {
        // Reset so the first event after a start only records its timestamp.
        this.lastTimestamp = 0L;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        long previous = this.lastTimestamp;

        if (previous != 0L) {
            // elapsed time in seconds since the previous event
            float elapsedSeconds = (e.timestamp - previous) * 1.0E-9F;
            MouseSender sender = RatioControlView.Companion.getTrackPadSender().getMouse();
            // Example: a rate of 0.5 over 0.02 s gives -0.5 × 0.02 × 600 = -6.
            byte dY = (byte) (-e.values[2] * elapsedSeconds * 600.0F);
            byte dX = (byte) (-e.values[0] * elapsedSeconds * 600.0F);
            sender.setMovement(dY, dX);
            RatioControlView.Companion.getTrackPadSender().getMouse().send();
        }

        this.lastTimestamp = e.timestamp;
    }
}
