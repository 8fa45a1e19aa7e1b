/*
 * Turns the editor's rotation SeekBar (0..100) into the slider's rotation in degrees; progress 25
 * gives 90°.
 */
package app.joystick;

import android.widget.SeekBar;

final class SliderProgressListener implements SeekBar.OnSeekBarChangeListener {
    final SliderControl slider;

    SliderProgressListener(SliderControl sliderControl) {
        this.slider = sliderControl;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, so the dialog's initial setProgress writes nothing back.
        if (fromUser) {
            this.slider.setSliderRotation((float) progress / 100 * 360);
            this.slider.invalidate();
        }
    }
}
