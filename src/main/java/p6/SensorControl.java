package p6;

/**
 * A phone sensor that can be switched on and off.
 */
public interface SensorControl {
    boolean isRunning();

    /**
     * Returns false when the sensor is missing, and then nothing runs.
     */
    boolean start();

    void stop();
}
