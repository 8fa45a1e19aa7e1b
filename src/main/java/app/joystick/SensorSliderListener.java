/*
 * Moves the middle thumb of the X, Y and Z sliders to each live sensor reading, converted to a
 * 0..100 position by SensorControl.axisKeyValueOf. SensorControl forwards events here only while
 * the control is editable, and axes bound to device 6 are left alone.
 */
package app.joystick;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.zenrimex.controls.MultiSlider;

public final class SensorSliderListener implements SensorEventListener {
   final SensorControl sensorControl;
   final MultiSlider xSlider;
   final MultiSlider ySlider;
   final MultiSlider zSlider;

   SensorSliderListener(SensorControl sensorControl, MultiSlider xSlider, MultiSlider ySlider, MultiSlider zSlider) {
      this.sensorControl = sensorControl;
      this.xSlider = xSlider;
      this.ySlider = ySlider;
      this.zSlider = zSlider;
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      // the middle thumb follows the live reading of each axis
      if (this.sensorControl.getXAxisDevice() != 6) {
         // For the integrated gyroscope type, the position comes from the stored angle rather than
         // from event.values, so the value argument matters only for the other types.
         this.xSlider.getThumb(1).setPosition(SensorControl.axisKeyValueOf(this.sensorControl, 0, event.values[0]));
      }

      if (this.sensorControl.getYAxisDevice() != 6) {
         this.ySlider.getThumb(1).setPosition(SensorControl.axisKeyValueOf(this.sensorControl, 1, event.values[1]));
      }

      if (this.sensorControl.getZAxisDevice() != 6) {
         this.zSlider.getThumb(1).setPosition(SensorControl.axisKeyValueOf(this.sensorControl, 2, event.values[2]));
      }
   }
}
