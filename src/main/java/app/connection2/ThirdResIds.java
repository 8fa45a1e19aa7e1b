package app.connection2;

public final class ThirdResIds {
   public static final int preferences;
   public static final int settings;

   static {
      // Assigned in a static block, so other classes read these at runtime rather than inlining
      // them.
      preferences = 2132017154;
      settings = 2132017160;
   }
}
