package app.connection2;

public final class FourthResIds {
   public static final int effectEntries;
   public static final int effectEntryValues;

   static {
      // Assigned in a static block, so other classes read these at runtime rather than inlining
      // them.
      effectEntries = 2130903041;
      effectEntryValues = 2130903042;
   }
}
