/*
 * Holds a server's display name, address string and secure type, built from a discovery datagram
 * by fromStream, restored from SharedPreferences, or made directly. saveToPreference and
 * fromPreference use the same three keys, so a saved server can be read back. The InetAddress is
 * resolved from the address string on first use and kept, unless the InetAddress constructor
 * already supplied it.
 */
package com.zenrimex.classroom.network;

import android.content.SharedPreferences;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class ServerInfo implements Serializable {
    private static final String PREFERENCE_NAME = "server_info_name";
    private static final String PREFERENCE_ADDRESS = "server_info_address";
    private static final String PREFERENCE_SECURE_TYPE = "server_info_secure_type";
    public String name;
    public String address;
    public int secureType;
    private InetAddress inetAddress;

    public ServerInfo(String name, String address, int secureType) {
        this.name = name;
        this.address = address;
        this.secureType = secureType;
    }

    public ServerInfo(String name, InetAddress address, int secureType) {
        this.name = name;
        this.address = address.getHostAddress();
        this.inetAddress = address;
        this.secureType = secureType;
    }

    /**
     * Returns null unless both name and address were saved; secureType falls back to 0.
     */
    public static ServerInfo fromPreference(SharedPreferences sp) {
        String name = sp.getString(PREFERENCE_NAME, null);
        String address = sp.getString(PREFERENCE_ADDRESS, null);
        int secureType = sp.getInt(PREFERENCE_SECURE_TYPE, 0);

        if (name == null || address == null) {
            return null;
        }

        return new ServerInfo(name, address, secureType);
    }

    static ServerInfo fromStream(byte[] data, String address) {
        // Accepts only datagrams of at least 3 bytes starting with 5; byte 1 is the secure type,
        // widened as a signed byte so 0x80 and up become negative, and byte 2 the description
        // length in bytes.
        if (data.length < 3 || data[0] != 0x05) {
            return null;
        }
        int descLength = data[2] & 0xFF;
        // A length beyond the bytes after the header returns null instead of reading past the end.
        if (descLength > data.length - 3) {
            return null;
        }
        Charset charset = Charset.forName("UTF-16LE");
        ByteBuffer buffer = ByteBuffer.allocate(descLength);

        buffer.put(data, 3, descLength);
        ((Buffer) buffer).flip();

        // flip limits the buffer to the copied bytes; example: {5, 1, 4, 'H', 0, 'i', 0} gives
        // "Hi" with secure type 1.
        CharBuffer desc = charset.decode(buffer);
        return new ServerInfo(desc.toString(), address, data[1]);
    }

    public InetAddress getINetAddress() throws UnknownHostException {
        // Resolved once, possibly with a DNS lookup, then reused by later calls.
        if (inetAddress == null) {
            inetAddress = InetAddress.getByName(address);
        }

        return inetAddress;
    }

    public void saveToPreference(SharedPreferences.Editor editor) {

        // Only stages the values; the caller must apply or commit the editor for them to be
        // stored.
        editor.putString(PREFERENCE_NAME, this.name);
        editor.putString(PREFERENCE_ADDRESS, this.address);
        editor.putInt(PREFERENCE_SECURE_TYPE, this.secureType);

    }

    @Override
    public String toString() {
        return name + "(" + address + ")";
    }
}
