/*
 * Writes the X slider's outer thumbs back into the control as sensor ratios: thumb 0 sets the min
 * and thumb 2 the max, each as value / 100, so 75 becomes 0.75.
 */
package app.joystick;

import com.zenrimex.controls.MultiSlider;

public final class XRatioSliderListener implements MultiSlider.OnThumbValueChangeListener {
   final SensorControl sensorControl;

   XRatioSliderListener(SensorControl sensorControl) {
      this.sensorControl = sensorControl;
   }

   @Override
   public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int index) {
   }

   @Override
   public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int index, int value) {
      // Thumb 1 shows the live reading, and its changes are ignored.
      if (index != 0) {
         if (index == 2) {
            this.sensorControl.setXMaxRatioSensor(value / 100.0F);
         }
      } else {
         this.sensorControl.setXMinRatioSensor(value / 100.0F);
      }
   }

   @Override
   public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int index) {
   }
}
