/*
 * Describes a server by name, address, security type, version code and hardware id, and moves it
 * between a binary announcement packet, SharedPreferences and Java serialization. Equality and
 * hashing use only the address, so two records for the same address with different names count as
 * equal. The static PARSER reads saved preferences back through load and decodes packets through
 * parse. Name, hardware id, security type and version code can change after construction, but the
 * address is fixed.
 */
package app.connection;

import android.content.SharedPreferences;

import app.crypto.AndroidUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import kotlin.collections.ArraysKt;

public final class ServerInfo implements Serializable {
    @NotNull
    private final String address;
    @NotNull
    private String name;
    @NotNull
    private String hardwareId;

    private int secureType;
    private int versionCode;

    @Nullable
    private InetAddress cachedAddress;
    public static final ServerInfoParser PARSER = new ServerInfoParser(null);

    @NotNull
    public final String getAddress() {
        return address;
    }

    @NotNull
    public final String getHardwareId() {
        return hardwareId;
    }

    public final void setHardwareId(@NotNull String hardwareId) {
        Intrinsics.checkNotNullParameter(hardwareId, "<set-?>");
        this.hardwareId = hardwareId;
    }

    /**
     * Resolves the address string on each call through InetAddress.getByName, which may do a DNS
     * lookup. A failure such as UnknownHostException propagates unchanged, though the method
     * declares no checked exception.
     */
    @NotNull
    public final InetAddress getInetAddress() {
        try {
            InetAddress byName = InetAddress.getByName(address);
            Intrinsics.checkNotNullExpressionValue(byName, "getByName(this.address)");
            return byName;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @NotNull
    public final String getName() {
        return name;
    }

    public final void setName(@NotNull String name) {
        Intrinsics.checkNotNullParameter(name, "<set-?>");
        this.name = name;
    }

    public final int getSecureType() {
        return secureType;
    }

    public final void setSecureType(int secureType) {
        this.secureType = secureType;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    public final void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public ServerInfo(@NotNull String name,
                      @NotNull String address,
                      int secureType,
                      int versionCode,
                      @NotNull String hardwareID) {
        super();
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(hardwareID, "hardwareID");

        this.name = name;
        this.address = address;
        this.secureType = secureType;
        this.versionCode = versionCode;
        this.hardwareId = hardwareID;
    }

    /**
     * Writes all five fields under the keys that ServerInfoParser.load reads back. Nothing here
     * calls commit or apply on the editor, so the caller must.
     */
    public final void save(@NotNull SharedPreferences.Editor editor) {
        Intrinsics.checkNotNullParameter(editor, "editor");
        editor.putString("server_info_name", name);
        editor.putString("server_info_address", address);
        editor.putInt("server_info_secure_type", secureType);
        editor.putInt("server_info_version_code", versionCode);
        editor.putString("server_info_hardware_id", hardwareId);
    }

    @NotNull
    @Override
    public String toString() {
        return name + "(" + address + ")";
    }

    /**
     * Only the address decides equality, which keeps it consistent with hashCode. For a
     * non-ServerInfo argument the address is compared with null, so the result is false.
     */
    @Override public boolean equals(@Nullable Object other) {
        return Intrinsics.areEqual(address, other instanceof ServerInfo ? ((ServerInfo)other).address : null);
    }

    @Override public int hashCode() {
        return address.hashCode();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw rethrow(e) so the compiler accepts
        // it.
        throw (T) thrown;
    }

    public static final class ServerInfoParser {
        private ServerInfoParser() {
        }

        @Nullable
        public final ServerInfo load(@NotNull SharedPreferences preferences) {
            Intrinsics.checkNotNullParameter(preferences, "preferences");
            // A missing name or address stays null and makes load return null. Missing ints
            // default to 0 and a missing hardware id to an empty string.
            String name = preferences.getString("server_info_name", (String)null);
            String address = preferences.getString("server_info_address", (String)null);
            int secureType = preferences.getInt("server_info_secure_type", 0);
            int versionCode = preferences.getInt("server_info_version_code", 0);
            String hardwareId = preferences.getString("server_info_hardware_id", "");
            // Ensures the hardware id handed to the constructor is never null.
            if (hardwareId == null) {
                hardwareId = "";
            }

            return name != null && address != null ? new ServerInfo(name, address, secureType, versionCode, hardwareId) : null;
        }

        @Nullable
        public final ServerInfo parse(@NotNull byte[] stream, @NotNull String serverAddress) {
            Intrinsics.checkNotNullParameter(stream, "stream");
            Intrinsics.checkNotNullParameter(serverAddress, "serverAddress");
            // A first byte other than 5 gives null without decoding the rest of the packet.
            return stream[0] != 5 ? null : this.parseOrThrow(stream, serverAddress);
        }

        /**
         * The packet is read this way: byte 1 is the security type and byte 2 is the name length n
         * in bytes. The UTF-16LE name follows from byte 3, then an optional big-endian 4-byte
         * version code, then an optional 32-byte US-ASCII hardware id. For n = 10 the name fills
         * bytes 3..12, the version 13..16 and the hardware id 17..48, so a packet of 49 bytes
         * carries every field.
         */
        private ServerInfo parseOrThrow(byte[] stream, String serverAddress) {
            Charset charset = Charset.forName("UTF-16LE");
            // Masking with 0xFF reads the length byte as unsigned, from 0 to 255, so a byte of
            // 0xC8 gives 200 rather than -56.
            int nameLength = stream[2] & 0xFF;
            // A packet too short for its declared name gives null instead of reading past the end.
            if (stream.length < nameLength + 3) {
                return null;
            }
            ByteBuffer byteBuffer =  ByteBuffer.allocate(nameLength);
            byteBuffer.put(stream, 3, nameLength);
            ((Buffer) byteBuffer).flip();
            CharBuffer cb = charset.decode(byteBuffer);
            String name = cb.toString();
            Intrinsics.checkNotNullExpressionValue(name, "cb.toString()");
            int versionCode = 0;
            String hardwareId = "";
            int length = stream.length;
            int versionOffset = nameLength + 3;
            // Shorter packets keep version code 0 and an empty hardware id. The hardware id is
            // read only when the version code is present too.
            if (length >= versionOffset + 4) {
                versionCode = AndroidUtils.readIntBE(stream, versionOffset);
                length = stream.length;
                int hardwareIdPosition = versionOffset + 4;
                int hardwareIdLength = hardwareIdPosition + 32;
                if (length >= hardwareIdLength) {
                    byte[] slice = ArraysKt.copyOfRange(stream, hardwareIdPosition, hardwareIdLength);
                    ByteBuffer hwID = ByteBuffer.wrap(slice);
                    CharBuffer cb2 = Charset.forName("US-ASCII").decode(hwID);
                    hardwareId = cb2.toString();
                    Intrinsics.checkNotNullExpressionValue(hardwareId, "forName(\"US-ASCII\").decode(hwID).toString()");
                }
            }

            // The security type is the raw signed byte 1, so values above 127 become negative
            // ints. The address comes from the caller, not from the packet.
            return new ServerInfo(name, serverAddress, stream[1], versionCode, hardwareId);
        }

        /**
         * The PARSER field calls this constructor with null; the marker is ignored.
         */
        public ServerInfoParser(DefaultConstructorMarker marker) {
            this();
        }
    }
}
