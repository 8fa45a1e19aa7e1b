package app.blackboard;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.nio.charset.Charset;

import app.crypto.AndroidUtils;

/**
 * Header fields read from fixed offsets of a byte array. Times are held in milliseconds.
 */
public final class MfspHeader {
   private String name;
   private long createdTime;
   // the MFSP_FILE_ATTR_* bits; for drive entries, the drive type (2 removable, 5 CD-ROM)
   private int attributes;
   private long modifiedTime;
   private long accessedTime;
   private long fileSize;
   private long checksum;
   private boolean marked;
   private String description;
   public static final MfspHeader.Parser parser = new MfspHeader.Parser((DefaultConstructorMarker)null);

   public final String getFileName() {
      return this.name;
   }

   public final long getCreatedTime() {
      return this.createdTime;
   }

   public final String getDescription() {
      return this.description;
   }

   public final int getAttributes() {
      return this.attributes;
   }

   public final long getModifiedTime() {
      return this.modifiedTime;
   }

   public final long getAccessedTime() {
      return this.accessedTime;
   }

   public final long getFileSize() {
      return this.fileSize;
   }

   public final long getChecksum() {
      return this.checksum;
   }

   public final boolean isMarked() {
      return this.marked;
   }

   public final void setFileName(String name) {
      this.name = name;
   }

   public final void setCreatedTime(long createdTime) {
      this.createdTime = createdTime;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final void setMarked(boolean marked) {
      this.marked = marked;
   }

   public final void setAttributes(int attributes) {
      this.attributes = attributes;
   }

   public final void setModifiedTime(long modifiedTime) {
      this.modifiedTime = modifiedTime;
   }

   public final void setAccessedTime(long accessedTime) {
      this.accessedTime = accessedTime;
   }

   public final void setFileSize(long fileSize) {
      this.fileSize = fileSize;
   }

   public final void setChecksum(long checksum) {
      this.checksum = checksum;
   }

   public static final class Parser {
      private Parser() {
      }

      public Parser(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      /**
       * Layout: bytes 0-3 hold the mark flags, 4 the attributes, 8/12/16 the created, modified and
       * accessed times in big-endian seconds, 20 the size and 24 the checksum. The name starts at
       * 28 and is searched for up to 520 bytes. Returns null if no terminator is found. The array
       * must reach past the terminator (at most byte 547), or an index exception is thrown.
       */
      public final MfspHeader parse(byte[] byMFSPFile) {
         MfspHeader result = new MfspHeader();

         byte[] byTitle;
         int len;
         // the UTF-16LE name starts at offset 28 and ends at two consecutive zero bytes
         for(len = 0; len < 520 && !(byMFSPFile[28 + len] == 0 && len < 519 && byMFSPFile[29 + len] == 0); ++len) {
         }

         if (len == 520) {
            return null;
         } else {
            // Rounds an odd length up to whole UTF-16 units. For example, "A" stored as 41 00 00
            // 00 stops at len 1, which becomes 2.
            if (len % 2 == 1) {
               ++len;
            }

            byTitle = new byte[len];
            System.arraycopy(byMFSPFile, 28, byTitle, 0, len);
            Charset charset = Charset.forName("UTF-16LE");
            result.setFileName(new String(byTitle, charset));
            result.setMarked(false);

            for(int i = 0; i < 4; ++i) {
               // Java bytes are signed, so only values 1..127 set the mark. Values 0x80-0xFF do
               // not.
               if (byMFSPFile[i] > 0) {
                  result.setMarked(true);
                  break;
               }
            }

            result.setAttributes(AndroidUtils.readIntBE(byMFSPFile, 4));
            // Widening to long before the multiply avoids int overflow. For example, 1,000,000,000
            // s becomes 1,000,000,000,000 ms.
            result.setCreatedTime((long)AndroidUtils.readIntBE(byMFSPFile, 8) * 1000L);
            result.setModifiedTime((long)AndroidUtils.readIntBE(byMFSPFile, 12) * 1000L);
            result.setAccessedTime((long)AndroidUtils.readIntBE(byMFSPFile, 16) * 1000L);
            result.setFileSize(AndroidUtils.readLongBE(byMFSPFile, 20, 4));
            result.setChecksum(AndroidUtils.readLongBE(byMFSPFile, 24, 4));

            return result;
         }
      }
   }
}
