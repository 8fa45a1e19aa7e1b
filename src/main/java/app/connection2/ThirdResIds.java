/*
 * Exposes the ids of two XML resources from the generated R class.
 */
package app.connection2;

import com.zenrimex.presentation.R;

public final class ThirdResIds {
   public static final int preferences;
   public static final int settings;

   static {
      preferences = R.xml.preferences;
      settings = R.xml.settings;
   }
}
