/*
 * Maps seek-bar progress onto the touch pad's sensitivity on every change; the start and stop
 * tracking callbacks do nothing.
 */
package app.joystick;

import android.widget.SeekBar;

public final class SensitivityListener implements SeekBar.OnSeekBarChangeListener {
   final TouchPadView touchPad;

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      TouchPadView view = this.touchPad;
      // A progress of 0 gives 0.5, 50 gives 1.5 and 100 gives 2.5.
      float value = (float)progress / 100 * 2.0F + 0.5F;
      view.setSensitivity$core_release(value);
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar) {
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar) {
   }

   SensitivityListener(TouchPadView touchPad) {
      super();
      this.touchPad = touchPad;
   }
}
