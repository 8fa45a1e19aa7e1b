package app.connection2;

public final class FirstResIds {
   public static final int firstId;
   public static final int secondId;

   static {
      // Assigned in a static block, so other classes read these at runtime rather than inlining
      // them.
      firstId = 2131558400;
      secondId = 2131558407;
   }
}
