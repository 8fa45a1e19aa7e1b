/*
 * Holds one integer resource identifier, assigned in a static initializer.
 */
package app.res;

public final class ResIds {
   public static final int RES_ID;

   static {
      RES_ID = 2131820597;
   }
}
