package com.zenrimex.utilitytools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenrimex.core.ui.datacable.DataCableActivity;
import com.zenrimex.network.ConnectionMaintainService;

import app.connection2.DrawableRes;
import core.RawRes;
import app.connection2.StringIds;
import app.crypto.AndroidUtils;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerConfigurationException;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.Md5PasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public final class FTPServerService extends Service {

    private static boolean running;
    private static FtpServer ftpServer;
    public static final Companion Companion = new Companion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Intent notificationIntent;
        PendingIntent pendingIntent;
        notificationIntent = new Intent(this, DataCableActivity.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        String channelId = ConnectionMaintainService.Companion.getNotificationChannelId(this);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(DrawableRes.ic_drawer)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(getText(StringIds.server_ip))
                .setContentText(getText(StringIds.keep_running_in_background))
                .setContentIntent(pendingIntent)
                .build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        startForeground(1987, notification);
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ftpServer != null) {
            ftpServer.stop();
        }
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while the server runs keeps that server.
        if (ftpServer != null && !ftpServer.isStopped()) {
            return Service.START_STICKY;
        }
        //make sure login info file exists in the app's private storage, which other apps can't read
        String configDirPath = getFilesDir().getAbsolutePath() + "/ftpConfig/";
        File configDir = new File(configDirPath);
        if (!configDir.exists())
            configDir.mkdirs();
        if (!AndroidUtils.copyRawResourceToFile(getApplicationContext(), RawRes.ftp_users, configDirPath + "users.properties")) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        //initialize FTP server
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();

        userManagerFactory.setFile(new File(configDirPath + "users.properties"));
        userManagerFactory.setPasswordEncryptor(new Md5PasswordEncryptor());

        try {
            serverFactory.setUserManager(userManagerFactory.createUserManager());
            factory.setPort(28456);
            serverFactory.addListener("default", factory.createListener());
            ftpServer = serverFactory.createServer();
            if (ftpServer != null) {
                ftpServer.start();
            }
        } catch (FtpServerConfigurationException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (FtpException e) {
            e.printStackTrace();
        }
        return Service.START_STICKY;
    }

    public static boolean isRunning() {
        return running;
    }

    public static final class Companion {
        private Companion() {
        }

        public final boolean isRunning() {
            return running;
        }
    }
}
