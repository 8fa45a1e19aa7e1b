package p6;

import android.hardware.SensorEvent;

/**
 * Receives the events of one SensorControl, framed by onStart and onStop.
 */
public interface SensorListener {
    void onStart();

    void onStop();

    void onSensorChanged(SensorEvent e);
}
