/*
 * Keeps a SeekBar in step with a text field: after each edit the whole text is parsed as an
 * integer and, when it lies in 0..100, becomes the bar's progress.
 */
package app.joystick;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.SeekBar;

import kotlin.text.StringsKt;

final class RatioTextWatcher implements TextWatcher {
    final SeekBar seekBar;

    RatioTextWatcher(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            Integer parsed = StringsKt.toIntOrNull(s.toString());
            if (parsed == null) {
                return;
            }
            int value = parsed.intValue();
            // For example, "45" moves the bar to 45, while "150", "-3", "30.0" or empty text
            // change nothing.
            if (value >= 0 && value <= 100) {
                this.seekBar.setProgress(value);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
