package p6;

/**
 * A phone sensor that can be started and stopped.
 */
public interface SensorControl {
    boolean isRunning();

    /**
     * Returns false when the sensor is missing or could not be registered.
     */
    boolean start();

    void stop();
}
