/*
 * Sets process-wide state at app start: AppCompat's default night mode is set to 2 (the library's
 * MODE_NIGHT_YES), and two stored player-slot preferences are copied into the gamepad report
 * classes.
 */
package app.connection2;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.gamepad.JoystickStateSender;
import app.gamepad.X360Report;

public class ControlsApplication extends Application {
   @Override
   public void onCreate() {
      super.onCreate();
      AppCompatDelegate.setDefaultNightMode(2);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
      // Both slot preferences fall back to 0 when they were never saved.
      X360Report.Companion.setPlayerSlot(preferences.getInt("xbox_player_id", 0));
      JoystickStateSender.Companion.setPlayerSlot(preferences.getInt("dinput_player_id", 0));
   }
}
