/*
 * Runs an embedded Apache FtpServer as a sticky Android service. On a start with no running
 * server, it copies the bundled users.properties raw resource into an ftpConfig folder under the
 * app's private files directory. It then builds a properties-backed user manager from that copy
 * and listens on port 28456. The server handle is static, so later start requests and onDestroy
 * all act on the same instance.
 */
package com.zenrimex.classroom.utilitytools;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenrimex.classroom.core.R;
import com.zenrimex.classroom.util.ByteUtils;

import java.io.File;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;

public class FTPServerService extends Service {

    /**
     * Static, so it outlives the Service object and every onStartCommand and onDestroy in the
     * process sees the same server.
     */
    private static FtpServer ftpServer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // A start while the server runs keeps that server.
        if (ftpServer != null && !ftpServer.isStopped())
            return START_STICKY;

        String path = getFilesDir().getAbsolutePath() + "/ftpConfig/";

        //create the directory if it doesn't already exist
        File configPath = new File(path);
        if (!configPath.exists())
            configPath.mkdirs();


        // The user manager below reads this path, so the copy must finish before setFile and
        // createUserManager run.
        ByteUtils.copyRawResource(getApplicationContext(), R.raw.users, path + "users.properties");



        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        PropertiesUserManagerFactory manager = new PropertiesUserManagerFactory();
        manager.setFile(new File(path + "users.properties"));
        serverFactory.setUserManager(manager.createUserManager());
        factory.setPort(28456);
        serverFactory.addListener("default", factory.createListener());
        ftpServer = serverFactory.createServer();

        try {
            // A failed start is only printed; the service still reports START_STICKY, and
            // ftpServer keeps the unstarted instance.
            ftpServer.start();
        } catch (FtpException e) {
            e.printStackTrace();
        }


        // START_STICKY asks Android to recreate the service after the process is killed, which
        // runs onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ftpServer != null)
            ftpServer.stop();
    }
}
