// Stand-in for the WebRTC native library (org.webrtc from io.github.webrtc-sdk:android): its native code can't
// load on the JVM, so only the members the app calls are kept, with the real signatures; nothing is contacted.
// No STUN/TURN server is used and the connection pairs with nothing: offers and answers are small plain SDP texts
// naming the data channels, descriptions are stored, no ICE candidate is gathered and no channel ever opens.
package org.webrtc;

import java.util.ArrayList;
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

    private final Observer observer;
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private PeerConnectionState connectionState = PeerConnectionState.NEW;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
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
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        boolean offer = sdp.type == SessionDescription.Type.OFFER;
        synchronized (this) {
            if (signalingState != (offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER)) {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.name().toLowerCase() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = sdp;
        }
        signal(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
    }

    // Accepted once a remote description is set, as in the real library; no connectivity check is run.
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        return remoteDescription != null && connectionState != PeerConnectionState.CLOSED;
    }

    public synchronized PeerConnectionState connectionState() {
        return connectionState;
    }

    public void close() {
        List<DataChannel> channels;
        synchronized (this) {
            if (connectionState == PeerConnectionState.CLOSED) return;
            connectionState = PeerConnectionState.CLOSED;
            channels = new ArrayList<>(dataChannels);
        }
        for (DataChannel channel : channels) channel.close();
        signal(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    public void dispose() {
        close();
    }

    private void signal(SignalingState state) {
        synchronized (this) {
            signalingState = state;
        }
        observer.onSignalingChange(state);
    }

    private synchronized String sdp() {
        StringBuilder sb = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        if (!dataChannels.isEmpty()) sb.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sctp-port:5000\r\n");
        for (DataChannel channel : dataChannels) sb.append("a=label:").append(channel.label).append("\r\n");
        return sb.toString();
    }
}
