/*
 * Runs a foreground service that shares a video over an embedded FTP server on port 28456 and
 * drives a remote projector over UDP. onStartCommand starts the FTP server from a users.properties
 * file copied out of a raw resource. It then opens a UDP socket on port 28454 on a worker thread,
 * sends the URL held in the static ftpUrl (which setFtpUrl must fill first), and starts a
 * heartbeat task on port 28457 plus a thread that turns projector replies into
 * "com.zenrimex.Videoprojector" broadcasts. The statics udpConnection, ftpServer and thumbnail are
 * shared across instances, and onDestroy releases them after setting stopRequested so the
 * heartbeat loop ends.
 */
package com.zenrimex.presentation;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.zenrimex.classroom.network.ConnectionMaintainService;
import com.zenrimex.classroom.network.NetworkUDP;
import com.zenrimex.classroom.ui.WeakReferenceHandler;
import com.zenrimex.classroom.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class VideoProjectorService extends Service {
    /**
     * Public and static so other classes can send control messages; it stays null until the worker
     * thread in onStartCommand creates it, and is reset to null by onDestroy.
     */
    public static NetworkUDP udpConnection = null;
    private static FtpServer ftpServer = null;
    private static Drawable thumbnail;
    /**
     * Read by the worker thread in onStartCommand, so it must be set before the service starts; a
     * null value makes getBytes throw a NullPointerException.
     */
    public static String ftpUrl;
    /**
     * Lets worker threads post UI work, such as the finished toast for msg.what 0, instead of
     * touching the UI themselves.
     */
    private final VideoProjectorService.ServiceHandler handler = new VideoProjectorService.ServiceHandler(this);
    /**
     * Written only by onDestroy and polled by the heartbeat loop as its exit condition.
     */
    private boolean stopRequested = false;

    public VideoProjectorService() {
    }

    public static Drawable getThumbnail() {
        return thumbnail;
    }

    public static void setFtpUrl(Context context, String videoPath) {
        // The host is the device's local IP and the port matches the listener set up in
        // onStartCommand; videoPath is appended as is, so it needs a leading '/' to form a valid
        // path.
        ftpUrl = "ftp://admin:admin@" + ByteUtils.getLocalIp(context) + ":28456" + videoPath;
    }

    public static void setThumbnail(Drawable thumbnail) {
        VideoProjectorService.thumbnail = thumbnail;
    }

    /**
     * Reached from the receiver thread and from the heartbeat's onPostExecute: the broadcast
     * closes the activity, stopSelf leads to onDestroy cleanup, and message 0 shows the toast
     * through the handler.
     */
    private void notifySessionFinished() {
        Intent sendIntent = new Intent("com.zenrimex.Videoprojector");
        sendIntent.putExtra("SessionFinished", 0);
        sendBroadcast(sendIntent);
        stopSelf();
        Message msg = new Message();
        msg.what = 0;
        handler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getText(R.string.videoproject_notify))
                .setContentText(getText(R.string.tap_open));
        Intent intent = new Intent(this, VideoProjectActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentIntent(pendingIntent);

        // Foreground id 1988 keeps the service alive during projection, and tapping the
        // notification reopens VideoProjectActivity.
        startForeground(1988, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so the heartbeat loop stops on its next check.
        stopRequested = true;
        try {
            // This one-byte message 3 goes to the projector before cleanUp below releases the
            // socket, so the order matters.
            byte []dat = {3};
            if (udpConnection != null) {
                udpConnection.send(dat);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ftpServer != null) {
            ftpServer.stop();
        }
        if (udpConnection != null) {
            udpConnection.cleanUp();
            // Cleared so callers that null-check the shared connection stop sending.
            udpConnection = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start command while the server runs returns early, so no second server or UDP
        // session is created.
        if (ftpServer != null && !ftpServer.isStopped()) {
            return START_STICKY;
        }
        String ftpRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Zenrimex/ftpConfig/";
        File ftpConfigDir = new File(ftpRoot);
        if (!ftpConfigDir.exists()) {
            ftpConfigDir.mkdirs();
        }
        String ftpConfigFile = ftpRoot + "users.properties";
        // The bundled user list overwrites the config file on each start, so the user manager
        // always reads the packaged accounts.
        ByteUtils.copyRawFile(this, R.raw.users, ftpConfigFile);
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        userManagerFactory.setFile(new File(ftpConfigFile));
        serverFactory.setUserManager(userManagerFactory.createUserManager());
        // This must stay in sync with the port written into the URL by setFtpUrl.
        factory.setPort(28456);
        serverFactory.addListener("default", factory.createListener());
        ftpServer = serverFactory.createServer();
        try {
            ftpServer.start();
        } catch (FtpException e) {
            e.printStackTrace();
            // If the FTP server cannot start, the service stops itself and asks the system not to
            // restart it.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Socket work runs off the main thread because Android rejects network calls on it.
        Thread videoConfig = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    udpConnection = new NetworkUDP(VideoProjectorService.this, 28454);
                } catch (SocketException e) {
                    e.printStackTrace();
                    stopSelf();
                    return;
                }
                // Reuses the projector address already found by ConnectionMaintainService's Wi-Fi
                // link.
                udpConnection.connectedServer = ConnectionMaintainService.m_wifi_udp.connectedServer;
                udpConnection.setRecvTimeout(0);

                try {
                    // Layout is bytes 0–1 set to 0, bytes 2–5 holding the payload length, then the
                    // URL. Java's "UTF-16" adds a 2-byte byte order mark, so a 40-character URL
                    // gives 82 bytes of payload and an 88-byte message with 82 in bytes 2–5.
                    byte[] path = ftpUrl.getBytes("UTF-16");
                    byte[] dat = new byte[6 + path.length];
                    dat[0] = 0;
                    dat[1] = 0;
                    ByteUtils.writeInt(path.length, dat, 2);
                    System.arraycopy(path, 0, dat, 6, path.length);
                    udpConnection.sendSurely(dat);
                    // The heartbeat starts only if the URL was sent without an IOException, and
                    // each start creates a new cached thread pool for it.
                    new HeartbeatTask().executeOnExecutor(Executors.newCachedThreadPool());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This thread keeps reading replies until a non-timeout IOException occurs; it
                // still starts even if the URL send failed.
                new Thread() {
                    @Override
                    public void run() {
                        byte[] recvRaw = new byte[1024];
                        // One Intent is reused for every position broadcast, and its extras are
                        // overwritten each time.
                        Intent intent = new Intent("com.zenrimex.Videoprojector");
                        udpConnection.setRecvTimeout(0);
                        while (true) {
                            try {
                                udpConnection.receiveAsClient(recvRaw);
                                // The first byte selects the reply type, and any type other than 4
                                // or 2 is ignored.
                                switch (recvRaw[0]) {
                                    case 4:
                                        Log.e("VideoProjection", "recv: PROJECTORACK_SESSIONFINISHED");
                                        // The loop keeps reading after this, until the socket
                                        // raises a non-timeout error.
                                        notifySessionFinished();
                                        break;
                                    case 2:
                                        Log.e("VideoProjection", "recv: PROJECTORACK_PTS");
                                        // Bytes 1–4 hold the position as a float and bytes 5–8 the
                                        // duration as an int, and the activity formats both as
                                        // seconds.
                                        float time = ByteUtils.readFloat(recvRaw, 1);
                                        intent.putExtra("UpdatePTS", time);
                                        int duration = ByteUtils.readInt(recvRaw, 1 + 4);
                                        intent.putExtra("UpdateDuration", duration);
                                        sendBroadcast(intent);
                                        break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Timeouts just retry, while any other I/O error ends the thread.
                                if (!(e instanceof SocketTimeoutException)) {
                                    break;
                                }
                            }
                        }
                    }
                }.start();
            }
        });
        videoConfig.start();
        return START_STICKY;
    }

    /**
     * The service is held weakly, and messages arriving after it has been collected are dropped.
     */
    private static class ServiceHandler extends WeakReferenceHandler<VideoProjectorService> {

        ServiceHandler(VideoProjectorService videoProjectorService) {
            super(videoProjectorService);
        }

        @Override
        public void handleMessage(Message msg) {
            final VideoProjectorService service = getReference();
            if (service != null) {
                switch (msg.what) {
                    case 0:
                        Toast.makeText(service, R.string.projector_finished, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    }

    /**
     * Runs a keep-alive on its own socket on port 28457 and reports through onPostExecute whether
     * the link was lost; udp is kept as a field so it can be released there.
     */
    private class HeartbeatTask extends AsyncTask<Void, Void, Boolean> {
        long lastHeartbeat;
        NetworkUDP udp;

        // returns true when the projector stopped answering, false when the service was stopped
        protected Boolean runHeartbeat(Void... params) {
            // A socket failure returns false, so onPostExecute only cleans up and shows no loss
            // toast.
            try {
                udp = new NetworkUDP(VideoProjectorService.this, 28457);
                udp.connectedServer = ConnectionMaintainService.m_wifi_udp.connectedServer;
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }

            byte[] heartbeat = {(byte) 0xff};
            byte[] recv = new byte[1];
            lastHeartbeat = System.currentTimeMillis();
            boolean connectionLost = false;

            while (!stopRequested) {
                try {
                    // A ping goes out only once more than 1000 ms have passed since the last 0xff
                    // reply; with a reply at t=0, an iteration at t=500 sends nothing and one at
                    // t=1200 sends.
                    if (System.currentTimeMillis() - lastHeartbeat > 1000) {
                        udp.send(heartbeat);
                    }
                    udp.receiveAsClient(recv);
                    if (recv[0] == (byte) 0xff) {
                        lastHeartbeat = System.currentTimeMillis();
                        Log.e("VideoProjection", "doInBackground: received heart beat");
                    }
                } catch (IOException e) {
                    if (e instanceof SocketTimeoutException) {
                        // Only timeouts count toward the 10000 ms limit; with the last reply at
                        // t=0, a timeout at t=10500 ends the loop with true. Other I/O errors are
                        // logged and the loop continues.
                        if (System.currentTimeMillis() - lastHeartbeat > 10000) {
                            connectionLost = true;
                            break;
                        }
                    }
                    e.printStackTrace();
                }
            }
            Log.e("VideoProjection", "HeartBeatAsyncTask doInBackground: exit ");
            return connectionLost;
        }

        protected void onHeartbeatFinished(Boolean result) {
            super.onPostExecute(result);
            Log.e("VideoProjection", "HeartBeatAsyncTask onPostExecute " + result);
            // A lost connection shows a toast and ends the session, and the heartbeat socket is
            // released in either case.
            if (result) {
                Toast.makeText(VideoProjectorService.this, R.string.lostconnection, Toast.LENGTH_SHORT).show();
                notifySessionFinished();
            }
            if (udp != null) {
                udp.cleanUp();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // AsyncTask runs this on a background thread and onPostExecute on the main thread, and
            // both delegate to the named methods above.
            return runHeartbeat(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onHeartbeatFinished(aBoolean);
        }

    }
}
