/*
 * Implements Connection over one TCP socket, opened in the constructor with a ten-second connect
 * timeout. Every write flushes at once. readFully builds on readRange and loops until the
 * requested count arrives, and the typed readers decode fixed-size fields through it. Ints and
 * longs are big-endian while floats are little-endian. Strings are framed as a big-endian int byte
 * length followed by the encoded bytes, on both the read and the write side.
 */
package app.connection;

import app.crypto.AndroidUtils;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

public final class SocketConnection implements Connection {

    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    /**
     * Closes output, input and socket in that order. An IOException from any of them stops the
     * later closes and is only printed. The result is always null.
     */
    public Boolean close() {
        try {
            this.output.close();
            this.input.close();
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception from the stream, including IOException, is rethrown unchanged, though none is
     * declared. Success returns true.
     */
    public Boolean write(@NotNull byte[] data) {
        try {
            Intrinsics.checkNotNullParameter(data, "data");

            this.output.write(data);
            this.output.flush();
            return true;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * The third argument goes to InputStream.read as a length counted from start. The result is
     * the number of bytes read, or -1 at end of stream.
     */
    public int readRange(@NotNull byte[] data, int start, int end) throws IOException {
        Intrinsics.checkNotNullParameter(data, "data");
        int count = this.input.read(data, start, end);
        return count;
    }

    public int readInto(@NotNull byte[] data) throws IOException {
        Intrinsics.checkNotNullParameter(data, "data");
        return this.input.read(data);
    }

    public void readFully(@NotNull byte[] data, int maxSize) throws IOException {
        Intrinsics.checkNotNullParameter(data, "data");
        int cursor = 0;
        // The loop is needed because one read may return fewer bytes than asked. With maxSize 4
        // and reads of 3 then 1, the cursor goes 0, 3, 4. End of stream before maxSize bytes
        // throws EOFException, and maxSize 0 returns at once.
        while (cursor < maxSize) {
            int count = readRange(data, cursor, maxSize - cursor);
            if (count < 0) {
                throw new EOFException();
            }
            cursor += count;
        }
    }

    public String readUtf16String() throws IOException {
        // The prefix counts bytes, not characters.
        int array_length = readInt();
        if (array_length < 0) {
            throw new IOException("Invalid string length: " + array_length);
        }
        // Reads in chunks of at most 8192 bytes, so a large declared length does not allocate its
        // full size up front. For 10000 bytes the reads ask for 8192 then 1808. A length of 0
        // skips the loop and returns an empty string.
        byte[] chunk = new byte[Math.min(array_length, 8192)];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
        int remaining = array_length;
        while (remaining > 0) {
            int count = readRange(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, count);
            remaining -= count;
        }
        byte[] data = buffer.toByteArray();
        Charset charset = Charset.forName("UTF-16LE");
        Intrinsics.checkNotNullExpressionValue(charset, "Charset.forName(charsetName)");
        return new String(data, charset);
    }

    public final byte readByte() throws IOException {
        byte[] data = new byte[1];
        readFully(data, 1);
        return data[0];
    }

    public final float readFloat() throws IOException {
        byte[] data = new byte[4];
        readFully(data, 4);
        // Unlike readInt and readLong, this field is decoded little-endian.
        return AndroidUtils.readFloatLE(data, 0);
    }

    public int readInt() throws IOException {
        byte[] data = new byte[4];
        readFully(data, 4);
        return AndroidUtils.readIntBE(data, 0);
    }

    public boolean isConnected() {
        // True only while the socket has connected and has not been closed locally. A peer that
        // has dropped is not detected here.
        return !this.socket.isClosed() && this.socket.isConnected();
    }

    public final long readLong() throws IOException {
        byte[] data = new byte[8];
        readFully(data, 8);
        return AndroidUtils.readLongBE(data, 0, 8);
    }

    /**
     * Writes the first size bytes and flushes. The result is always null.
     */
    public final Boolean writeBytes(@NotNull byte[] data, int size) throws IOException {
        Intrinsics.checkNotNullParameter(data, "data");
        this.output.write(data, 0, size);
        this.output.flush();
        return null;
    }

    public Boolean writeRange(@NotNull byte[] data, int start, int end) throws IOException {
        Intrinsics.checkNotNullParameter(data, "data");
        this.output.write(data, start, end);
        this.output.flush();
        return null;
    }

    public final Boolean writeInt(int number) {
        byte[] num = new byte[4];
        // Encodes the int as four big-endian bytes, the order readInt expects.
        AndroidUtils.writeIntBE(number, num, 0);
        return this.write(num);
    }

    public final Boolean writeString(String str) throws UnsupportedEncodingException {
        Intrinsics.checkNotNullParameter(str, "str");

        byte[] strRaw = AndroidUtils.encodeUtf16WithBom(str);
        // The prefix is the encoded byte count, matching the byte-length prefix that
        // readUtf16String reads.
        this.writeInt(strRaw.length);
        Intrinsics.checkNotNullExpressionValue(strRaw, "strRaw");
        this.write(strRaw);
        return true;
    }

    public SocketConnection(@NotNull InetAddress inetAddress,
                            int port) throws IOException {
        super();
        Intrinsics.checkNotNullParameter(inetAddress, "inetAddress");
        Socket newSocket = new Socket();
        // The connect attempt waits at most 10000 ms before throwing.
        newSocket.connect(new InetSocketAddress(inetAddress, port), 10000);
        newSocket.setReuseAddress(true);
        this.socket = newSocket;
        InputStream inputStream = socket.getInputStream();
        Intrinsics.checkNotNullExpressionValue(inputStream, "this.socket.getInputStream()");
        this.input = inputStream;
        OutputStream outputStream = this.socket.getOutputStream();
        Intrinsics.checkNotNullExpressionValue(outputStream, "this.socket.getOutputStream()");
        this.output = outputStream;
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
