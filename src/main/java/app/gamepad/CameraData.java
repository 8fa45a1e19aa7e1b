/*
 * Holds a camera's display name and device path as a value object. Equality and hashing use both
 * fields, and only the name can change after construction.
 */
package app.gamepad;

import java.util.Objects;

public final class CameraData {
   private String friendlyName;
   private final String devicePath;

   public CameraData(String friendlyName, String devicePath) {
      this.friendlyName = friendlyName;
      this.devicePath = devicePath;
   }

   public final String getFriendlyName() {
      return this.friendlyName;
   }

   public final void setFriendlyName(String friendlyName) {
      this.friendlyName = friendlyName;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }

      if (!(other instanceof CameraData)) {
         return false;
      }

      CameraData data = (CameraData)other;
      // Objects.equals lets two null names count as equal here.
      if (!Objects.equals(this.friendlyName, data.friendlyName)) {
         return false;
      }

      if (!Objects.equals(this.devicePath, data.devicePath)) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      // Calls hashCode on both fields directly, so both must be non-null when the object is hashed
      // or put in a hash collection.
      return this.friendlyName.hashCode() * 31 + this.devicePath.hashCode();
   }

   @Override
   public String toString() {
      String name = this.friendlyName;
      String path = this.devicePath;
      return "CameraData(friendlyName=" + name + ", devicePath=" + path + ")";
   }
}
