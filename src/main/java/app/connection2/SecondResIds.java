/*
 * Holds two resource ids written as literal integer constants.
 */
package app.connection2;

public final class SecondResIds {
   public static final int firstId;
   public static final int secondId;

   static {
      firstId = 2131755008;
      secondId = 2131755009;
   }
}
