package app.connection2;

public final class ThirdResIds {
   public static final int firstId;
   public static final int secondId;

   static {
      // Assigned in a static block, so other classes read these at runtime rather than inlining
      // them.
      firstId = 2132017154;
      secondId = 2132017160;
   }
}
