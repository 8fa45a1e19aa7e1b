package com.zenrimex.utilitytools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zenrimex.network.ConnectionMaintainService;

import app.R;
import app.blackboard.HeartbeatTask;
import app.connection.ServerInfo;
import app.connection.UdpConnection;
import app.crypto.AndroidUtils;
import app.dialogs.WeakRefHandler;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Foreground service that serves files over FTP on port 28456 and sends the file URL to the server
 * over UDP port 28454. After that it runs a heartbeat and a receive thread until the session ends.
 */
public final class VideoProjectorService extends Service {

    public static final Companion Companion = new Companion();

    public static String getFtpUrl() {
        return ftpUrl;
    }

    public static Drawable getIcon() {
        return icon;
    }

    public static boolean isStopping(VideoProjectorService service) {
        return service.stopping;
    }

    public static UdpConnection getConnection() {
        return connection;
    }

    public static String getLogTag() {
        return logTag;
    }

    private static final String logTag = "VideoProjection";
    private final ProjectorHandler handler = new ProjectorHandler(this);
    private static boolean running = false;
    private static UdpConnection connection;
    private static String ftpUrl = "";
    private static FtpServer ftpServer;
    private static Drawable icon;
    /**
     * Created once per process load. The FTP admin user and the URL built below both use it, so
     * they match while the process lives.
     */
    private static final String ftpPassword = newFtpPassword();

    private boolean stopping = false;

    /**
     * Turns 16 random bytes into 32 lowercase hex characters.
     */
    private static String newFtpPassword() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static boolean isRunning() {
        return running;
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getFtpUrl() {
            return VideoProjectorService.getFtpUrl();
        }

        public final UdpConnection getConnection() {
            return VideoProjectorService.getConnection();
        }

        public final Drawable getIcon() {
            return VideoProjectorService.getIcon();
        }

        public final boolean isRunning() {
            return VideoProjectorService.isRunning();
        }

        public final void setFtpUrl(String s) {
            VideoProjectorService.setFtpUrl(s);
        }

        public final void setConnection(UdpConnection udpConnection) {
            VideoProjectorService.setConnection(udpConnection);
        }

        public final void setFtpUrlForPath(String filePath) {
            StringBuilder sb = new StringBuilder();
            sb.append("ftp://admin:");
            sb.append(ftpPassword);
            sb.append("@");
            UdpConnection udpConnection = ConnectionMaintainService.Companion.getLocalConnection();
            sb.append(udpConnection == null ? null : udpConnection.getLocalIp());
            sb.append(":");
            sb.append(28456);
            sb.append(filePath);
            setFtpUrl(sb.toString());
        }

        public final void setIcon(Drawable icon) {
            VideoProjectorService.setIcon(icon);
        }
    }

    public static void setFtpUrl(String s) {
        ftpUrl = s;
    }

    public static void setFtpUrlForPath(String filePath) {
        Companion.setFtpUrlForPath(filePath);
    }

    public static void setIcon(Drawable icon) {
        VideoProjectorService.icon = icon;
    }

    public static void setConnection(UdpConnection connection) {
        VideoProjectorService.connection = connection;
    }

    public static void finishSession(VideoProjectorService service) {
        service.stopSession();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent notificationIntent = new Intent(this, VideoProjectActivity.class);
        PendingIntent pendingIntent = null;
        // FLAG_IMMUTABLE is only passed from API 23 on.
        if (Build.VERSION.SDK_INT >= 23)
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        else
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        String notificationChannelId = ConnectionMaintainService.Companion.getNotificationChannelId(this);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        notificationBuilder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.drawable.ic_tv_24dp)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(getText(R.string.title_activity_video_project))
                .setContentText(getText(R.string.d_service_description))
                .setContentIntent(pendingIntent)
                .build();
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The service runs in the foreground with notification id 1988 for its whole life.
        startForeground(1988, notification);
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so HeartbeatTask, through shouldStop, stops along with the service.
        synchronized (this) {
            stopping = true;
        }
        // Byte 3 tells the server the session has ended. It is sent before the connection is
        // closed.
        byte[] byteData = {3};
        if (connection != null) connection.write(byteData);
        if (ftpServer != null) ftpServer.stop();
        if (connection != null) connection.close();
        connection = null;
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        File externalFilesDir = getExternalFilesDir(null);
        String configPath = (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : null) + "/Zenrimex/ftpConfig/";

        //user configs
        File f = new File(configPath);
        if (!f.exists()) {
            f.mkdirs();
        }

        // users.properties is copied again on every start, then the admin password below
        // overwrites the stored one.
        if (!AndroidUtils.copyRawResourceToFile(this, R.raw.users, configPath + "users.properties")) {
            stopSession();
            return Service.START_NOT_STICKY;
        }

        FtpServerFactory serverFactory = new FtpServerFactory(); //创建server
        ListenerFactory listenerFactory = new ListenerFactory(); //创建listener
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        File userConfigFile = new File(configPath + "users.properties");
        userManagerFactory.setFile(userConfigFile);
        UserManager userManager = userManagerFactory.createUserManager();
        try {
            User admin = userManager.getUserByName("admin");
            // The password is only updated if the properties file defines an admin user.
            if (admin != null) {
                BaseUser user = new BaseUser(admin);
                user.setPassword(ftpPassword);
                userManager.save(user);
            }
        } catch (FtpException e) {
            e.printStackTrace();
        }
        serverFactory.setUserManager(userManager);

        // This port must match the one in the URL built by setFtpUrlForPath.
        listenerFactory.setPort(28456);//配置FTP服务端口
        serverFactory.addListener("default", listenerFactory.createListener());//添加listener

        if (ftpServer != null) ftpServer.stop();
        ftpServer = serverFactory.createServer(); //创建ftpservice
        try {
            if (ftpServer != null) ftpServer.start();  //启动ftpservice
        } catch (FtpException e) {
            e.printStackTrace();
            stopSession();
            return Service.START_NOT_STICKY;
        }

        // Network setup runs on a new, already started, non-daemon thread, off the main thread.
        ThreadsKt.thread(true,
                false,
                null, null, -1,
                new Function0<Unit>() {
                    @Override
                    public Unit invoke() {
                        UdpConnection localConnection = ConnectionMaintainService.Companion.getLocalConnection();
                        ServerInfo serverInfo = (localConnection == null ? null : localConnection.getServer());

                        // With no known server, nothing is sent and no threads are started.
                        if (serverInfo == null) return Unit.INSTANCE;
                        try {
                            UdpConnection created = new UdpConnection(28454);
                            synchronized (VideoProjectorService.this) {
                                if (stopping) {
                                    created.close();
                                    return Unit.INSTANCE;
                                }
                                connection = created;
                            }
                        } catch (Exception e) {
                            // the constructor may throw SocketException without declaring it
                            if (!(e instanceof SocketException)) throw (RuntimeException) e;
                            e.printStackTrace();
                            stopSession();
                            return Unit.INSTANCE;
                        }

                        UdpConnection udpConnection = Companion.getConnection();
                        if (udpConnection != null) {
                            udpConnection.setServer(serverInfo);
                        }

                        UdpConnection udpConnection1 = Companion.getConnection();
                        if (udpConnection1 != null) {
                            udpConnection1.setReceiveTimeout(0);
                        }
                        try {
                            byte[] strBytes = AndroidUtils.encodeUtf16WithBom(Companion.getFtpUrl());
                            // Packet layout: bytes 0–1 are zero, bytes 2–5 hold the string length
                            // big-endian, and the UTF-16 bytes with BOM start at byte 6. For
                            // example, a 40-byte string gives a 46-byte packet whose length field
                            // is 00 00 00 28.
                            byte[] pData = new byte[6 + strBytes.length];
                            pData[0] = 0;
                            pData[1] = 0;
                            AndroidUtils.writeIntBE(strBytes.length, pData, 2);
                            System.arraycopy(strBytes, 0, pData, 6, strBytes.length);
                            UdpConnection udpConnection2 = Companion.getConnection();
                            if (udpConnection2 != null) {
                                udpConnection2.sendToServer(pData);
                            }
                            new HeartbeatTask(new ProjectorCallback(VideoProjectorService.this))
                                    .executeOnExecutor(Executors.newCachedThreadPool());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The receive thread starts even if sending the URL failed.
                        new ProjectorReceiveThread(VideoProjectorService.this).start();
                        return Unit.INSTANCE;
                    }
                }
        );
        return Service.START_STICKY;
    }

    /**
     * Broadcasts SessionFinished, stops the service, then asks the handler to show the FTP error
     * toast.
     */
    private void stopSession() {
        Intent i = new Intent("com.zenrimex.Videoprojector");
        i.putExtra("SessionFinished", 0);
        sendBroadcast(i);
        stopSelf();

        Message m = new Message();
        m.what = 0;
        handler.sendMessage(m);
    }

    /**
     * Holds the service weakly, so a message that arrives after the service is gone is dropped.
     */
    private static final class ProjectorHandler extends WeakRefHandler<VideoProjectorService> {
        public ProjectorHandler(VideoProjectorService videoProjectorService) {
            super(videoProjectorService);
        }

        @Override
        public void handleMessage(Message msg_) {
            VideoProjectorService videoProjectorService = getReference();
            if (videoProjectorService == null) return;
            if (msg_.what == 0) Toast.makeText(videoProjectorService, R.string.ftp_error, Toast.LENGTH_LONG).show();
        }
    }
}
