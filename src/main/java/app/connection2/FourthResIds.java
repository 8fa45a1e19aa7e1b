/*
 * Exposes two array resource ids from the generated R class as constants.
 */
package app.connection2;

import com.zenrimex.presentation.R;

public final class FourthResIds {
   public static final int effectEntries;
   public static final int effectEntryValues;

   static {
      effectEntries = R.array.effectEntries;
      effectEntryValues = R.array.effectEntryValues;
   }
}
