/*
 * Applies the axis spinner's choice to the slider. Positions 0, 1 and 2 set sensor axis 0, 1 and
 * 2, which are the X, Y and Z entries listed by the editor's AxisAdapter; any other position
 * changes nothing.
 */
package app.joystick;

import android.view.View;
import android.widget.AdapterView;

final class SensorAxisSelectListener implements AdapterView.OnItemSelectedListener {
    final SliderControl slider;

    SensorAxisSelectListener(SliderControl sliderControl) {
        this.slider = sliderControl;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            this.slider.setSensorAxis$core_release(0);
            return;
        }
        if (position != 1) {
            if (position != 2) {
                return;
            }
            this.slider.setSensorAxis$core_release(2);
        } else {
            this.slider.setSensorAxis$core_release(1);
        }
    }
}
