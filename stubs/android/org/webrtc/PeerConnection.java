// Stand-in for the WebRTC native library (org.webrtc from io.github.webrtc-sdk:android): its native code can't
// load on the JVM, so only the members the app calls are kept, with the real signatures.
// No STUN/TURN server is used and nothing leaves loopback. Each connection binds a UDP socket on 127.0.0.1; its
// offers and answers are small plain SDP texts naming its data channels (a=label:) and that socket
// (a=candidate: ... 127.0.0.1 PORT typ host), and setLocalDescription also hands that candidate to onIceCandidate.
// Once a local and a remote description are set and the remote side has named a loopback address (in its SDP or
// through addIceCandidate), the connection sends "H" datagrams there until the peer answers "A" (or sends its own
// "H"); then its channels are OPEN. Datagrams: "H" hello, "A" hello answered, "B" bye (the peer closed),
// "D" binary(1) labelLen(1) label(ASCII) payload: one data channel message.
package org.webrtc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        private IceServer() {
        }

        public static Builder builder(String uri) {
            return new Builder();
        }

        public static class Builder {
            private Builder() {
            }

            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private static final long CONNECT_TIMEOUT_MS = 10_000, HELLO_INTERVAL_MS = 100;

    private final Observer observer;
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final DatagramSocket socket;
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private InetSocketAddress remoteAddress;
    private boolean connecting;

    PeerConnection(Observer observer) {
        this.observer = observer;
        try {
            socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread t = new Thread(this::receiveLoop, "webrtc-network");
        t.setDaemon(true);
        t.start();
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label, this);
        dataChannels.add(channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        synchronized (this) {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        synchronized (this) {
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER)) {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.name().toLowerCase() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = sdp;
        }
        signal(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0, candidate()));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        maybeConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        synchronized (this) {
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.name().toLowerCase() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
            for (String line : sdp.description.split("\r?\n")) if (remoteAddress == null) remoteAddress = address(line);
        }
        signal(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    // Accepted once a remote description is set, as in the real library; a loopback host candidate is the
    // address the connection reaches the peer at, when the remote description named none.
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (remoteDescription == null || connectionState == PeerConnectionState.CLOSED) return false;
            if (remoteAddress == null) remoteAddress = address(candidate.sdp);
        }
        maybeConnect();
        return true;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    public void close() {
        List<DataChannel> channels;
        InetSocketAddress peer;
        synchronized (this) {
            if (connectionState == PeerConnectionState.CLOSED) return;
            peer = connectionState == PeerConnectionState.CONNECTED ? remoteAddress : null;
            connectionState = PeerConnectionState.CLOSED;
            channels = new ArrayList<>(dataChannels);
        }
        if (peer != null) send(peer, new byte[]{'B'});
        socket.close();
        for (DataChannel channel : channels) channel.close();
        signal(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
    }

    boolean sendMessage(String label, byte[] payload, boolean binary) {
        InetSocketAddress peer;
        synchronized (this) {
            if (connectionState != PeerConnectionState.CONNECTED) return false;
            peer = remoteAddress;
        }
        byte[] l = label.getBytes(StandardCharsets.US_ASCII);
        byte[] d = new byte[3 + l.length + payload.length];
        d[0] = 'D';
        d[1] = (byte) (binary ? 1 : 0);
        d[2] = (byte) l.length;
        System.arraycopy(l, 0, d, 3, l.length);
        System.arraycopy(payload, 0, d, 3 + l.length, payload.length);
        return send(peer, d);
    }

    private boolean send(InetSocketAddress to, byte[] d) {
        try {
            socket.send(new DatagramPacket(d, d.length, to));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void maybeConnect() {
        synchronized (this) {
            if (connecting || localDescription == null || remoteDescription == null || remoteAddress == null
                    || connectionState != PeerConnectionState.NEW) return;
            connecting = true;
            connectionState = PeerConnectionState.CONNECTING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
            while (System.currentTimeMillis() < end) {
                InetSocketAddress peer;
                synchronized (this) {
                    if (connectionState != PeerConnectionState.CONNECTING) return;
                    peer = remoteAddress;
                }
                send(peer, new byte[]{'H'});
                try {
                    Thread.sleep(HELLO_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            synchronized (this) {
                if (connectionState != PeerConnectionState.CONNECTING) return;
                connectionState = PeerConnectionState.FAILED;
            }
            observer.onIceConnectionChange(IceConnectionState.FAILED);
        }, "webrtc-connect");
        t.setDaemon(true);
        t.start();
    }

    private void receiveLoop() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (IOException e) {
                continue;
            }
            byte[] d = Arrays.copyOf(p.getData(), p.getLength());
            synchronized (this) {
                if (d.length == 0 || remoteDescription == null || !p.getSocketAddress().equals(remoteAddress)) continue;
            }
            if (d[0] == 'H') {
                send((InetSocketAddress) p.getSocketAddress(), new byte[]{'A'});
                opened();
            } else if (d[0] == 'A') {
                opened();
            } else if (d[0] == 'B') {
                List<DataChannel> channels;
                synchronized (this) {
                    if (connectionState != PeerConnectionState.CONNECTED) continue;
                    connectionState = PeerConnectionState.DISCONNECTED;
                    channels = new ArrayList<>(dataChannels);
                }
                observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                for (DataChannel channel : channels) channel.close();
            } else if (d[0] == 'D' && d.length >= 3 && d.length >= 3 + (d[2] & 0xFF)) {
                String label = new String(d, 3, d[2] & 0xFF, StandardCharsets.US_ASCII);
                DataChannel target = null;
                synchronized (this) {
                    for (DataChannel channel : dataChannels) if (channel.label.equals(label)) target = channel;
                }
                if (target != null) target.receive(Arrays.copyOfRange(d, 3 + (d[2] & 0xFF), d.length), d[1] != 0);
            }
        }
    }

    // The channels the remote description names and this side didn't create are announced with onDataChannel.
    private void opened() {
        List<DataChannel> created = new ArrayList<>();
        List<DataChannel> channels;
        synchronized (this) {
            if (connectionState != PeerConnectionState.CONNECTING && connectionState != PeerConnectionState.NEW) return;
            connectionState = PeerConnectionState.CONNECTED;
            for (String line : remoteDescription.description.split("\r?\n")) {
                if (!line.startsWith("a=label:")) continue;
                String label = line.substring(8).trim();
                boolean known = false;
                for (DataChannel channel : dataChannels) known |= channel.label.equals(label);
                if (!known) created.add(new DataChannel(label, this));
            }
            dataChannels.addAll(created);
            channels = new ArrayList<>(dataChannels);
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        for (DataChannel channel : created) observer.onDataChannel(channel);
        for (DataChannel channel : channels) channel.setState(DataChannel.State.OPEN);
    }

    private void signal(SignalingState state) {
        synchronized (this) {
            signalingState = state;
        }
        observer.onSignalingChange(state);
    }

    private String candidate() {
        return "candidate:1 1 udp 2130706431 " + socket.getLocalAddress().getHostAddress() + " " + socket.getLocalPort() + " typ host";
    }

    // A host candidate line ("[a=]candidate:foundation component udp priority ADDRESS PORT typ host") on loopback.
    private static InetSocketAddress address(String line) {
        String s = line.trim();
        if (s.startsWith("a=")) s = s.substring(2);
        if (!s.startsWith("candidate:")) return null;
        String[] f = s.split(" ");
        if (f.length < 6) return null;
        try {
            InetAddress a = InetAddress.getByName(f[4]);
            return a.isLoopbackAddress() ? new InetSocketAddress(a, Integer.parseInt(f[5])) : null;
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    private synchronized String sdp() {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sb.append("m=application ").append(socket.getLocalPort())
                .append(" UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 ").append(socket.getLocalAddress().getHostAddress())
                .append("\r\na=mid:0\r\na=sctp-port:5000\r\na=").append(candidate()).append("\r\n");
        for (DataChannel channel : dataChannels) sb.append("a=label:").append(channel.label).append("\r\n");
        return sb.toString();
    }
}
