// Stand-in for the WebRTC native library (org.webrtc from io.github.webrtc-sdk:android): its native code can't
// load on the JVM, so only the members the app calls are kept, with the real signatures; nothing is contacted.
// The app only names this type in PeerConnection.Observer; the stand-in never carries media, so none is made.
package org.webrtc;

public class MediaStream {
    private MediaStream() {
    }
}
