package com.zenrimex.network;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.pc.PcStandIn;

/**
 * The signalling server that sets up the RTC link to an account's PC (a server outside the project, not rebuilt): a
 * wss:// endpoint on loopback, whose certificate the JVM is told to trust, that acknowledges each message and hands
 * the offer to the PC stand-in and its answer back.
 */
public final class SignallingStandIn implements Closeable {
    private final MockWebServer server = new MockWebServer();

    public SignallingStandIn(PcStandIn pc) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("signalling", certificate.certificate());
        File store = File.createTempFile("signalling", ".p12");
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "signalling".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "signalling");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                try {
                    JSONObject message = new JSONObject(text);
                    if (message.has("rtcMsgId")) socket.send(new JSONObject().put("receivedMsg", message.getInt("rtcMsgId")).toString());
                    if ("offer".equals(message.optString("type")))
                        socket.send(new JSONObject().put("type", "answer").put("sdp", pc.rtcAnswer(message.getString("sdp"))).toString());
                } catch (JSONException e) {
                    socket.close(1003, e.getMessage());
                }
            }
        }));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** Host and port, as the account's host list gives them. */
    public String address() {
        return "127.0.0.1:" + server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
