package app.connection2;

public final class FourthResIds {
   public static final int firstId;
   public static final int secondId;

   static {
      // Assigned in a static block, so other classes read these at runtime rather than inlining
      // them.
      firstId = 2130903041;
      secondId = 2130903042;
   }
}
