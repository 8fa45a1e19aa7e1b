package p6;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Registers a gyroscope listener through SensorManager and passes every reading to a
 * {@link SensorListener}.
 */
public class SensorHelper implements SensorControl, SensorEventListener {
    private final SensorManager sensorManager;
    private final SensorListener listener;
    private boolean running;

    public SensorHelper(Context context, SensorListener listener) {
        this.sensorManager = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.listener = listener;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean start() {
        if (running) {
            return true;
        }
        if (sensorManager == null) {
            return false;
        }
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope == null || !sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME)) {
            return false;
        }
        running = true;
        listener.onStart();
        return true;
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        sensorManager.unregisterListener(this);
        running = false;
        listener.onStop();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        listener.onSensorChanged(event);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
