package app.joystick;

import android.text.Editable;
import android.text.TextWatcher;

final class ScriptWatcher implements TextWatcher {
   final RatioControlView.ButtonConfig buttonConfig;

   ScriptWatcher(RatioControlView.ButtonConfig buttonConfig) {
      this.buttonConfig = buttonConfig;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
      this.buttonConfig.setScript(s.toString());
   }

   @Override
   public void afterTextChanged(Editable s) {
   }
}
