/*
 * Copies each edit of a text field into the touch pad's label text, which rebuilds the label
 * layout and redraws.
 */
package app.joystick;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeListener implements TextWatcher {
   final TouchPadView touchPad;

   @Override
   public void afterTextChanged(Editable s) {
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Runs on every edit and passes the whole current text, not just the changed span.
      this.touchPad.setText$core_release(s.toString());
   }

   TextChangeListener(TouchPadView touchPad) {
      super();
      this.touchPad = touchPad;
   }
}
