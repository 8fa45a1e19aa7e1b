/*
 * Shows the live reading on the range editor. For the slider's selected axis it converts that
 * axis's value with computeProgress and places the MultiSlider's thumb 1 there, between the min
 * and max thumbs. SliderControl's sensor listener forwards events here only while the control is
 * editable.
 */
package app.joystick;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.zenrimex.controls.MultiSlider;

final class ThumbSensorListener implements SensorEventListener {
    final MultiSlider thumbSlider;
    final SliderControl slider;

    ThumbSensorListener(SliderControl sliderControl, MultiSlider multiSlider) {
        this.slider = sliderControl;
        this.thumbSlider = multiSlider;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Log.e("ds", "onSensorChanged");
        if (this.slider.getSensorAxis$core_release() == 0) {
            // For sensor type 1, computeProgress ignores the raw value and uses the integrated
            // angle.
            this.thumbSlider.getThumb(1).setPosition(this.slider.computeProgress(0, event.values[0]));
        }
        if (this.slider.getSensorAxis$core_release() == 1) {
            this.thumbSlider.getThumb(1).setPosition(this.slider.computeProgress(1, event.values[1]));
        }
        if (this.slider.getSensorAxis$core_release() == 2) {
            this.thumbSlider.getThumb(1).setPosition(this.slider.computeProgress(2, event.values[2]));
        }
    }
}
