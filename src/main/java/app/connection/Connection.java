/*
 * Defines a byte-level connection that can be written to, read into ranges or fully, read as a
 * UTF-16 string, checked for liveness and closed. A nested listener reports each server that is
 * found.
 */
package app.connection;

import org.jetbrains.annotations.NotNull;

import java.io.IOException;

public interface Connection {

    Boolean close();

    Boolean write(@NotNull byte[] data);

    int readRange(@NotNull byte[] data, int offset, int length) throws IOException;

    int readInto(@NotNull byte[] data) throws IOException;

    void readFully(@NotNull byte[] data, int size) throws IOException;

    String readUtf16String() throws IOException;

    interface ServerListener {
        void onServerFound(ServerInfo serverInfo);
    }

    boolean isConnected();

}
