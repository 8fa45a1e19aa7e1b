/*
 * Pushes each edit of the name field into the sensor control, so the control's label and saved
 * name follow every keystroke; only onTextChanged does any work.
 */
package app.joystick;

import android.text.Editable;
import android.text.TextWatcher;

public final class NameWatcher implements TextWatcher {
   final SensorControl sensorControl;

   NameWatcher(SensorControl sensorControl) {
      this.sensorControl = sensorControl;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      this.sensorControl.setName$core_release(s.toString());
   }

   @Override
   public void afterTextChanged(Editable s) {
   }
}
