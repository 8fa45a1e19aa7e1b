package p6;

import android.hardware.SensorEvent;

/**
 * Receives the readings of a sensor started through a {@link SensorControl}.
 */
public interface SensorListener {
    void onStart();

    void onStop();

    void onSensorChanged(SensorEvent e);
}
