/*
 * Writes the range MultiSlider's outer thumbs back to the slider as fractions: thumb 0 sets
 * minRatio and thumb 2 sets maxRatio, so a value of 19 becomes 0.19.
 */
package app.joystick;

import com.zenrimex.controls.MultiSlider;

final class ThumbChangeListener implements MultiSlider.OnThumbValueChangeListener {
    final SliderControl slider;

    ThumbChangeListener(SliderControl sliderControl) {
        this.slider = sliderControl;
    }

    @Override
    public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
    }

    @Override
    public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int value) {
    }

    @Override
    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
        if (thumbIndex == 0) {
            this.slider.setMinRatio(value / 100.0f);
        } else {
            // Thumb 1 is the live indicator moved by ThumbSensorListener, so its changes are
            // ignored.
            if (thumbIndex != 2) {
                return;
            }
            this.slider.setMaxRatio(value / 100.0f);
        }
    }
}
