// Stand-in for the WebRTC native library (org.webrtc from io.github.webrtc-sdk:android): its native code can't
// load on the JVM, so only the members the app calls are kept, with the real signatures; nothing is contacted.
package org.webrtc;

public class MediaConstraints {
    public MediaConstraints() {
    }
}
