package app.joystick;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.text.StringsKt;

public final class YAxisValueWatcher implements TextWatcher {
   final SensorControl sensorControl;

   YAxisValueWatcher(SensorControl sensorControl) {
      this.sensorControl = sensorControl;
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public void afterTextChanged(Editable s) {
      // When StringsKt.toFloatOrNull gives null, the Y key value falls back to 1.0, its default, so empty text still
      // leaves a usable multiplier.
      Float valueForY = StringsKt.toFloatOrNull(String.valueOf(s));
      this.sensorControl.setYAxisKeyValue$core_release(valueForY == null ? 1.0F : valueForY.floatValue());
   }
}
