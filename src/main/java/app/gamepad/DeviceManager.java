/*
 * Builds byte requests for registering devices and for reading or setting two profile flags, sends
 * them over the link that ConnectionMaintainService reports as current, and parses the reply.
 * Devices are first collected with addDevice into the shared devices list; applyDevices or
 * addSelfAndApply then sends that whole list, so registration needs that order. Bluetooth and UDP
 * requests write and then read a fixed-size reply. RTC requests register a callback, send on the
 * bus channel and block up to one second on a private lock until the callback notifies it. Each
 * request method throws IOException when no connection is active and makes at most five attempts.
 */
package app.gamepad;

import android.util.Log;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;
import com.zenrimex.network.PeerConnectionClient;

import app.connection.BluetoothChannel;
import app.connection.UdpConnection;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import kotlin.Pair;

import kotlin.collections.ArraysKt;

import java.io.IOException;
import java.util.ArrayList;

public final class DeviceManager {
    /**
     * Pending registrations, kept free of repeated (deviceType, playerId) pairs by addDevice and
     * sent in insertion order by applyDevices. Sending does not empty it; only clearDevices does.
     */
    private ArrayList<DeviceMeta> devices = new ArrayList<>();

    /**
     * Immutable pair of device type and player id, compared field by field. hashCode is deviceType
     * * 31 + playerId, so type 3 with player 0 hashes to 93.
     */
    public static final class DeviceMeta {
        private final byte deviceType;
        private final byte playerId;
        public DeviceMeta(byte deviceType, byte playerId) {
            this.deviceType = deviceType;
            this.playerId = playerId;
        }

        public final byte getDeviceType() {
            return deviceType;
        }

        public final byte getPlayerId() {
            return playerId;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DeviceMeta)) {
                return false;
            }
            DeviceMeta deviceMeta = (DeviceMeta) other;
            return deviceType == deviceMeta.deviceType && playerId == deviceMeta.playerId;
        }

        @Override
        public int hashCode() {
            return (deviceType * 31) + playerId;
        }

        @Override
        public String toString() {
            return "DeviceMeta(deviceType=" + deviceType + ", playerID=" + playerId + ")";
        }
    }

    /**
     * A linear scan rejects a device whose type and player id both match an existing entry: it
     * returns false and leaves the list unchanged. Otherwise the device is appended and the method
     * returns true. This is the same test as DeviceMeta.equals, written out field by field.
     */
    public final boolean addDevice(DeviceMeta device) {
        Intrinsics.checkNotNullParameter(device, "device");
        for (DeviceMeta existingDevice : devices) {
            if (existingDevice.getDeviceType() == device.getDeviceType() && existingDevice.getPlayerId() == device.getPlayerId()) {
                return false;
            }
        }
        devices.add(device);
        return true;
    }

    public final void clearDevices() {
        devices.clear();
    }

    /**
     * The connection is checked before anything is added, so a disconnected call leaves the list
     * untouched. If the type 3, player 0 entry is already present, addDevice's false is ignored
     * and the list is still sent. The result is whatever applyDevices returns.
     */
    public final boolean addSelfAndApply() throws IOException {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            throw new IOException("Network disconnected");
        }
        addDevice(new DeviceMeta((byte) 3, (byte) 0));
        return applyDevices();
    }

    /**
     * Sends the two-byte request 49, 2 and returns the five bytes that follow the leading 2 of a
     * six-byte reply. Null comes back when the current mode's link object is missing, after five
     * unmatched replies or an unknown mode, or when an RTC wait ends with no matching reply.
     */
    public final byte[] getPluggedInDevices() throws IOException {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            throw new IOException("Network disconnected");
        }
        int i = 0;
        while (i < 5) {
            byte[] request = {49, 2};
            // The mode is read again on each attempt, so a mode switch between passes takes
            // effect. A mode other than the three handled here falls through to the retry count.
            ConnectionType connectionType = ConnectionMaintainService.Companion.getConnectionMode().getValue();
            if (connectionType == ConnectionType.BLUETOOTH) {
                BluetoothChannel bluetoothConnection = ConnectionMaintainService.Companion.getBluetoothConnection();
                // A missing link object ends the call with null at once instead of using up a
                // retry.
                if (bluetoothConnection == null) {
                    return null;
                }
                bluetoothConnection.write(request);
                byte[] response = new byte[6]; // Allocate buffer for receiving response
                int bytesRead = bluetoothConnection.readInto(response);
                // A short read, or a reply with another leading byte, is dropped; the loop then
                // sends the request again.
                if (bytesRead == response.length && response[0] == 2) {
                    Log.e("", "getPluggedInDevices udp, " + ((int) response[0]) + ", " + ((int) response[1]) + ", " + ((int) response[2]) + ", " + ((int) response[3]) + ", " + ((int) response[4]) + ", " + ((int) response[5]));
                    // copyOfRange(response, 1, 6) drops the marker byte: the reply [2, a, b, c, d,
                    // e] gives [a, b, c, d, e].
                    return ArraysKt.copyOfRange(response, 1, 6);
                }
            } else if (connectionType == ConnectionType.UDP) {
                UdpConnection localConnection = ConnectionMaintainService.Companion.getLocalConnection();
                if (localConnection == null) {
                    return null;
                }
                localConnection.write(request);
                byte[] response = new byte[5 + 1];
                int receiveDirect = localConnection.receiveDirect(response);
                if (receiveDirect == response.length && response[0] == 2) {
                    Log.e("", "getPluggedInDevices udp, " + ((int) response[0]) + ", " + ((int) response[1]) + ", " + ((int) response[2]) + ", " + ((int) response[3]) + ", " + ((int) response[4]) + ", " + ((int) response[5]));
                    return ArraysKt.copyOfRange(response, 1, response.length);
                }
            } else if (connectionType == ConnectionType.RTC) {
                PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                if (primarySession == null) {
                    return null;
                }
                // The callback fills result and notifies lock from the listener's side. It is
                // added before the send so that a fast reply reaches it.
                Object lock = new Object();
                ObjectRef<byte[]> result = new ObjectRef<>();
                PluggedInCallback pluggedInCallback = new PluggedInCallback(result, lock);
                primarySession.addListener(pluggedInCallback);
                // On the RTC channel the same request goes out with its first byte set to 5
                // instead of 49.
                request[0] = 5;
                primarySession.sendToMBusChannel(ArraysKt.plus(new byte[0], request));
                // The wait ends on notifyAll from the callback or after 1000 ms; an interrupt is
                // printed and handled like a timeout. result is read afterwards either way, so a
                // reply stored before the wait began is still returned once the second has passed.
                synchronized (lock) {
                    try {
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The listener is removed on every RTC path. If no matching message arrived,
                // result.element is still null, and null is returned without a further attempt.
                primarySession.removeListener(pluggedInCallback);
                return result.element;
            }
            i++;
            Log.e("", Intrinsics.stringPlus("getPluggedInDevices retry, ", Integer.valueOf(i)));
        }
        Log.e("", "getPluggedInDevices null");
        return null;
    }

    /**
     * Sends 49, 1, the pair count, then the first and second byte of each pair, zero-padded to 256
     * bytes. For example, (3,0),(2,1) gives 49, 1, 2, 3, 0, 2, 1. The reply is handled as in
     * getPluggedInDevices. The devices parameter shadows the field, so the pending list is neither
     * read nor changed.
     */
    public final byte[] removePluggedInDevice(Pair<Byte, Byte>[] devices) throws IOException {
        Intrinsics.checkNotNullParameter(devices, "devices");
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            throw new IOException("Network disconnected");
        }
        int i = 0;
        while (i < 5) {
            byte[] request = new byte[256];
            // The header positions work out to 1 for the command byte, 2 for the count and 3 for
            // the first pair.
            int commandPos = 1;
            request[0] = 49;
            int countPos = commandPos + 1;
            request[commandPos] = 1;
            int dataStart = countPos + 1;
            request[countPos] = (byte) devices.length;
            int offset = 0;
            // Each pair takes two bytes from index 3 onward, so at most 126 pairs fit (3 + 2 * 126
            // = 255). More pairs would index past 255 and throw ArrayIndexOutOfBoundsException.
            for (Pair<Byte, Byte> pair : devices) {
                int nextOffset = offset + 1;
                request[dataStart + offset] = (byte) pair.getFirst().intValue();
                offset += 2;
                request[dataStart + nextOffset] = (byte) pair.getSecond().intValue();
            }
            ConnectionType connectionType = ConnectionMaintainService.Companion.getConnectionMode().getValue();
            if (connectionType == ConnectionType.BLUETOOTH) {
                BluetoothChannel bluetoothConnection = ConnectionMaintainService.Companion.getBluetoothConnection();
                if (bluetoothConnection == null) {
                    return null;
                }
                bluetoothConnection.write(request);
                byte[] response = new byte[6];
                int bytesRead = bluetoothConnection.readInto(response);
                if (bytesRead == response.length && response[0] == 2) {
                    return ArraysKt.copyOfRange(response, 1, response.length);
                }
            } else if (connectionType == ConnectionType.UDP) {
                UdpConnection localConnection = ConnectionMaintainService.Companion.getLocalConnection();
                if (localConnection == null) {
                    return null;
                }
                localConnection.write(request);
                byte[] response = new byte[5 + 1];
                int receiveDirect = localConnection.receiveDirect(response);
                if (receiveDirect == response.length && response[0] == 2) {
                    Log.e("", "getPluggedInDevices udp, " + ((int) response[0]) + ", " + ((int) response[1]) + ", " + ((int) response[2]) + ", " + ((int) response[3]) + ", " + ((int) response[4]) + ", " + ((int) response[5]));
                    return ArraysKt.copyOfRange(response, 1, response.length);
                }
            } else if (connectionType == ConnectionType.RTC) {
                PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                if (primarySession == null) {
                    return null;
                }
                Object lock = new Object();
                ObjectRef<byte[]> result = new ObjectRef<>();
                // The RTC reply is taken by PluggedInCallback, which accepts any six-byte message
                // that starts with 2.
                PluggedInCallback pluggedInCallback = new PluggedInCallback(result, lock);
                primarySession.addListener(pluggedInCallback);
                request[0] = 5;
                primarySession.sendToMBusChannel(ArraysKt.plus(new byte[0], request));
                synchronized (lock) {
                    try {
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                primarySession.removeListener(pluggedInCallback);
                return result.element;
            }
            i++;
            Log.e("", Intrinsics.stringPlus("removePluggedInDevice retry, ", Integer.valueOf(i)));
        }
        return null;
    }

    /**
     * Sends 49, 0, the count, then each pending device's type and player id in list order,
     * zero-padded to 256 bytes; for example, [(3,0)] gives 49, 0, 1, 3, 0. An empty list returns
     * false without sending. On any of the three links the first send returns true, or false when
     * that link's object is missing. An unknown mode is retried five times and then gives false.
     */
    public final boolean applyDevices() throws IOException {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            throw new IOException("Network disconnected");
        }
        byte[] response;
        if (devices.size() <= 0) {
            return false;
        }
        int i = 0;
        while (i < 5) {
            byte[] request = new byte[256];
            request[0] = 49;
            request[1] = 0;
            // Like removePluggedInDevice, the buffer holds at most 126 entries, and the cast keeps
            // only the low eight bits of the size.
            request[2] = (byte) devices.size();
            int offset = 3;
            for (DeviceMeta deviceMeta : devices) {
                request[offset] = deviceMeta.getDeviceType();
                offset++;
                request[offset] = deviceMeta.getPlayerId();
                offset++;
            }
            ConnectionType connectionType = ConnectionMaintainService.Companion.getConnectionMode().getValue();
            if (connectionType == ConnectionType.BLUETOOTH) {
                BluetoothChannel bluetoothConnection = ConnectionMaintainService.Companion.getBluetoothConnection();
                if (bluetoothConnection == null) {
                    return false;
                }
                bluetoothConnection.write(request);
                // The reply is read into a 256-byte buffer only to consume it. The count read and
                // the bytes themselves are not checked before true is returned.
                response = new byte[request.length];
                bluetoothConnection.readInto(response);
                return true;
            } else if (connectionType == ConnectionType.UDP) {
                UdpConnection localConnection = ConnectionMaintainService.Companion.getLocalConnection();
                if (localConnection == null) {
                    return false;
                }
                localConnection.write(request);
                response = new byte[request.length];
                localConnection.receiveDirect(response);
                return true;
            } else if (connectionType == ConnectionType.RTC) {
                PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                if (primarySession == null) {
                    return false;
                }
                Object lock = new Object();
                // WaitSignalCallback wakes the wait on any incoming message, so true is returned
                // after the first message of any kind or after one second.
                WaitSignalCallback waitSignalCallback = new WaitSignalCallback(lock);
                primarySession.addListener(waitSignalCallback);
                request[0] = 5;
                primarySession.sendToMBusChannel(ArraysKt.plus(new byte[0], request));
                synchronized (lock) {
                    try {
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                primarySession.removeListener(waitSignalCallback);
                return true;
            }
            i++;
            Log.e("", Intrinsics.stringPlus("applyDevices retry, ", Integer.valueOf(i)));
        }
        return false;
    }

    /**
     * Reads the two profile flags from a three-byte reply that starts with 3. Bytes 1 and 2 become
     * booleans, nonzero meaning true, so [3, 0, 5] gives [false, true]. The failure cases match
     * getPluggedInDevices.
     */
    public final boolean[] getProfile() throws IOException {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            throw new IOException("Network disconnected");
        }
        int i = 0;
        while (i < 5) {
            // The request is an empty array on every attempt and on every link, including the RTC
            // bus message.
            byte[] request = new byte[0];
            ConnectionType connectionType = ConnectionMaintainService.Companion.getConnectionMode().getValue();
            if (connectionType == ConnectionType.BLUETOOTH) {
                BluetoothChannel bluetoothConnection = ConnectionMaintainService.Companion.getBluetoothConnection();
                if (bluetoothConnection == null) {
                    return null;
                }
                bluetoothConnection.write(request);
                byte[] response = new byte[3]; // Allocate buffer for receiving response
                int bytesRead = bluetoothConnection.readInto(response);
                if (bytesRead == response.length && response[0] == 3) {
                    boolean[] profile = new boolean[2];
                    profile[0] = response[1] != 0;
                    profile[1] = response[2] != 0;
                    Log.e("", "getProfile udp, " + profile[0] + ",  " + profile[1]);
                    return profile;
                }
            } else if (connectionType == ConnectionType.UDP) {
                UdpConnection localConnection = ConnectionMaintainService.Companion.getLocalConnection();
                if (localConnection == null) {
                    return null;
                }
                localConnection.write(request);
                byte[] response = new byte[3]; // Allocate buffer for receiving response
                int bytesRead = localConnection.receiveDirect(response);
                Log.e("", "getProfile, " + bytesRead + ", " + response[0]);
                if (bytesRead == response.length && response[0] == 3) {
                    boolean[] profile = new boolean[2];
                    profile[0] = response[1] != 0;
                    profile[1] = response[2] != 0;
                    Log.e("", "getProfile udp, " + profile[0] + ",  " + profile[1]);
                    return profile;
                }
            } else if (connectionType == ConnectionType.RTC) {
                PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                if (primarySession == null) {
                    return null;
                }
                Object lock = new Object();
                boolean[] profile = new boolean[2];
                // ProfileCallback writes straight into this profile array and sets received, which
                // tells a real reply apart from the initial false, false.
                ProfileCallback profileCallback = new ProfileCallback(profile, lock);
                primarySession.addListener(profileCallback);
                primarySession.sendToMBusChannel(ArraysKt.plus(new byte[0], new byte[0]));
                synchronized (lock) {
                    try {
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                primarySession.removeListener(profileCallback);
                // No reply within the wait is a failure, as the other RTC requests report it.
                return profileCallback.received ? profile : null;
            }
            i++;
            Log.e("", Intrinsics.stringPlus("getProfile retry, ", Integer.valueOf(i)));
        }
        Log.e("", "getProfile null");
        return null;
    }

    /**
     * Sends 49, 3, 1 and then each flag as 1 or 0, so true, false gives 49, 3, 1, 1, 0. Returns
     * byte 1 of a two-byte reply whose first byte is 4, widened with its sign, so 0xFF comes back
     * as -1. On RTC the first byte becomes 5 as in the other requests.
     */
    public final Integer updateProfile(boolean firstFlag, boolean secondFlag) throws IOException {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            throw new IOException("Network disconnected");
        }
        int i = 0;
        while (i < 5) {
            byte[] request = new byte[5];
            request[0] = 49;
            request[1] = 3;
            request[2] = 1;
            request[3] = firstFlag ? (byte) 1 : (byte) 0;
            request[4] = secondFlag ? (byte) 1 : (byte) 0;
            ConnectionType connectionType = ConnectionMaintainService.Companion.getConnectionMode().getValue();
            if (connectionType == ConnectionType.BLUETOOTH) {
                BluetoothChannel bluetoothConnection = ConnectionMaintainService.Companion.getBluetoothConnection();
                if (bluetoothConnection == null) {
                    return null;
                }
                bluetoothConnection.write(request);
                byte[] response = new byte[2]; // Allocate buffer for receiving response
                int bytesRead = bluetoothConnection.readInto(response);
                if (bytesRead == response.length && response[0] == 4) {
                    return Integer.valueOf(response[1]);
                }
            } else if (connectionType == ConnectionType.UDP) {
                UdpConnection localConnection = ConnectionMaintainService.Companion.getLocalConnection();
                if (localConnection == null) {
                    return null;
                }
                localConnection.write(request);
                byte[] response = new byte[2]; // Allocate buffer for receiving response
                int bytesRead = localConnection.receiveDirect(response);
                if (bytesRead == response.length && response[0] == 4) {
                    return Integer.valueOf(response[1]);
                }
            } else if (connectionType == ConnectionType.RTC) {
                PeerConnectionClient primarySession = ConnectionMaintainService.Companion.getPrimarySession();
                if (primarySession == null) {
                    return null;
                }
                Object lock = new Object();
                ObjectRef<Integer> result = new ObjectRef<>();
                // UpdateProfileCallback stores the same sign-extended byte, so both paths return
                // equal values for the same reply; null remains when no matching reply arrived.
                UpdateProfileCallback updateProfileCallback = new UpdateProfileCallback(result, lock);
                primarySession.addListener(updateProfileCallback);
                request[0] = 5;
                primarySession.sendToMBusChannel(ArraysKt.plus(new byte[0], request));
                synchronized (lock) {
                    try {
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                primarySession.removeListener(updateProfileCallback);
                return result.element;
            }
            i++;
            Log.e("", Intrinsics.stringPlus("updateProfile retry, ", Integer.valueOf(i)));
        }
        return null;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
