package p6;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Runs the gyroscope at game rate and hands its events to one SensorListener.
 */
public final class SensorHelper implements SensorControl, SensorEventListener {
    private final SensorManager sensorManager;
    private final SensorListener listener;
    private boolean running;

    public SensorHelper(Activity activity, SensorListener listener) {
        this.sensorManager = activity == null ? null
                : (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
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
        Sensor gyroscope = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope == null) {
            return false;
        }
        listener.onStart();
        running = sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        if (!running) {
            listener.onStop();
        }
        return running;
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
