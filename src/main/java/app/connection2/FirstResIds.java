/*
 * Holds two resource ids as constants: one from the generated R class, one written literally.
 */
package app.connection2;

import com.zenrimex.presentation.R;

public final class FirstResIds {
   public static final int my_computer_menu;
   public static final int secondId;

   static {
      my_computer_menu = R.menu.my_computer_menu;
      secondId = 2131558407;
   }
}
