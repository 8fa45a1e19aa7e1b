package com.zenrimex.utilitytools;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.connection.ServerInfo;
import app.connection.SocketConnection;
import app.connection.UdpConnection;

import com.zenrimex.network.ConnectionMaintainService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import app.connection2.DrawableRes;
import app.connection2.StringIds;

/**
 * Foreground service that mirrors the screen through a virtual display into an AVC encoder.
 * Encoded output goes to the server over a SocketConnection on port 28455. Start and stop opcodes
 * go over a UdpConnection created with 28454.
 */
public final class ScreenProjectorService extends Service {

    public static final Companion Companion = new Companion(null);
    /**
     * Static, so Companion.isRunning answers for any instance. Set true only after a successful
     * start and false at every stop.
     */
    private static boolean projecting;
    private Surface inputSurface;
    private MediaCodec codec;
    private ProjectorStateListener stateListener;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private UdpConnection socket;
    private VirtualDisplay virtualDisplay;
    private Intent resultData;
    private int resultCode;
    /**
     * Multiplies the display metrics. 1 keeps full resolution.
     */
    private float screenRatio = 1f;

    private SocketConnection client;

    /**
     * Defaults until the first setUpMediaProjection overwrites them.
     */
    private int width = 360;
    private int height = 640;
    private int densityDpi = 480;

    private final LocalBinder binder = new LocalBinder();

    private final ConfigChangeReceiver receiver = new ConfigChangeReceiver();

    /**
     * Guards sendList. The encoder callback appends and notifies; SendThread waits, writes and
     * clears.
     */
    private final Object sendLock = new Object();
    private final ArrayList<byte[]> sendList = new ArrayList<>();

    // Scales 10 Mbps at 1920x1080 by the pixel count
    private final int computeBitrate(int w, int h) {
        int standardBitrate = 10_000_000;
        int standardWidth = 1920;
        int standardHeight = 1080;
        int standardPixels = standardWidth * standardHeight;
        // Example: 1280x720 is 921,600 pixels, and 921,600 / 2,073,600 × 10,000,000 ≈ 4,444,444
        // bps.
        double pixels = w * h;
        return (int) (pixels / standardPixels * standardBitrate);
    }

    /**
     * Drains encoded frames to the client. Holds the service weakly and exits at once if it is
     * already gone. Loops until a write throws IOException or the thread is interrupted.
     */
    public static final class SendThread extends Thread {

        private WeakReference<ScreenProjectorService> serviceRef;

        public SendThread(ScreenProjectorService screenProjectorService) {
            super();
            Intrinsics.checkNotNullParameter(screenProjectorService, "service");
            serviceRef = new WeakReference<>(screenProjectorService);
        }


        @Override
        public void run() {
            ScreenProjectorService service = serviceRef.get();
            if (service == null) return;
            try {
                while (true) {
                    synchronized (service.sendLock) {
                        // This thread holds the lock except while waiting, so the encoder callback
                        // can only add and notify while it waits. As a result, no notify is lost
                        // once the loop runs, and the callback blocks while writes are in
                        // progress.
                        service.sendLock.wait();
                        // write
                        for (int i = 0; i < service.sendList.size(); i++) {
                            SocketConnection client = service.getClient();
                            // Frames are dropped while there is no client.
                            if (client != null) {
                                client.write(service.sendList.get(i));
                            }
                        }

                        service.sendList.clear();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.e("udp", "send thread quit: ");
        }
    }

    /**
     * The display that feeds the encoder surface is released before the codec stops. An
     * IllegalStateException in any step skips the steps after it.
     */
    private final void releaseProjection() {
        try {
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }

            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }


    /**
     * Rounds down to even, e.g. 1079 → 1078. AVC encoders generally need even dimensions.
     */
    private final int alignToEven(int value) {
        return value - (value % 2);
    }

    /**
     * Returns false with no grant, when the manager yields no projection, or on
     * IllegalStateException. An IOException from creating the encoder propagates.
     */
    private final boolean setUpMediaProjection(int resultCode, Intent resultData) throws IOException {
        if (resultData == null) {
            return false;
        }
        try {
            MediaProjection projection = projectionManager == null ? null : projectionManager.getMediaProjection(resultCode, resultData);
            if (projection == null) {
                return false;
            }
            this.mediaProjection = projection;

            // Example: 1080x2340 at ratio 0.5 gives 540x1170, and density 440 gives 220.
            this.width = alignToEven((int) (getResources().getDisplayMetrics().widthPixels * screenRatio));
            this.height = alignToEven((int) (getResources().getDisplayMetrics().heightPixels * screenRatio));
            this.densityDpi = alignToEven((int) (getResources().getDisplayMetrics().densityDpi * screenRatio));
            int bitrate = computeBitrate(width, height);
            Log.e("ScreenProjection", "setUpMediaProjection: screenRatio = " + screenRatio + ", width = " + width + ", height = " + height + ", density = " + densityDpi);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
            Intrinsics.checkNotNullExpressionValue(format, "createVideoFormat(\n     \u2026ctionHeight\n            )");
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
            // A key frame every second lets a receiver start decoding within about a second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // The callback must be set before configure; this puts the codec in asynchronous mode.
            this.codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    Intrinsics.checkNotNullParameter(codec, "codec");
                    Log.e("ScreenProjection", Intrinsics.stringPlus("onInputBufferAvailable: ", codec));
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    Intrinsics.checkNotNullParameter(codec, "codec");
                    Intrinsics.checkNotNullParameter(info, "info");
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    if (outputBuffer != null) {
                        // Copies exactly info.size bytes starting at info.offset, so the frame no
                        // longer depends on the codec-owned buffer once it is released below.
                        outputBuffer.limit(info.offset + info.size);
                        outputBuffer.position(info.offset);
                        byte[] data = new byte[info.size];
                        outputBuffer.get(data, 0, data.length);
                        synchronized (sendLock) {
                            sendList.add(data);
                            sendLock.notify();
                        }
                    }
                    // Released even when outputBuffer is null, so the codec keeps getting output
                    // buffers back.
                    codec.releaseOutputBuffer(index, false);
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    Intrinsics.checkNotNullParameter(codec, "codec");
                    Intrinsics.checkNotNullParameter(e, "e");
                    Log.e("ScreenProjection", Intrinsics.stringPlus("onError: ", e));
                    // stopProjection runs asynchronously, so the codec is released here directly
                    // as well.
                    stopProjection();
                    MediaCodec currentCodec = ScreenProjectorService.this.codec;
                    if (currentCodec != null) {
                        currentCodec.release();
                    }
                    ScreenProjectorService.this.codec = null;
                    Toast.makeText(ScreenProjectorService.this, e.getDiagnosticInfo(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    Intrinsics.checkNotNullParameter(codec, "codec");
                    Intrinsics.checkNotNullParameter(format, "format");
                    Log.e("ScreenProjection", Intrinsics.stringPlus("onOutputFormatChanged: ", format));
                }

            });
            if (codec != null) {
                codec.configure(format, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
            }
            // MediaCodec requires the input surface to be created after configure and before
            // start.
            inputSurface = codec != null ? codec.createInputSurface() : null;
            if (codec != null) {
                codec.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        Log.d("ScreenProjection", "setUpMediaProjection: success");
        return true;
    }

    /**
     * Closes the sockets off the main thread, then releases the projection and stops the service
     * on the main thread.
     */
    private static final class StopProjectionTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<ScreenProjectorService> serviceRef;
        public StopProjectionTask(ScreenProjectorService service) {
            super();
            Intrinsics.checkNotNullParameter(service, "service");
            serviceRef = new WeakReference<>(service);
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            Log.e("ScreenProjection", "doInBackground: StopScreenProjectorAsyncTask ");
            ScreenProjectorService service = serviceRef.get();
            if (service == null) {
                return false;
            }
            // Returning false here does not skip onPostExecute, which ignores the result and still
            // tears everything down.
            if (service.socket == null) return false;

            if (Companion.isRunning()) {
                // The stop opcode is sent only if a start had succeeded.
                byte[] opBytes = {3};
                service.socket.sendToServer(opBytes);
            }
            service.socket.close();
            if (service.getClient() != null) {
                service.getClient().close();
                service.setClient(null);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ScreenProjectorService service = serviceRef.get();
            if (service == null) return;
            service.releaseProjection();
            if (service.stateListener != null) {
                service.stateListener.onStopped();
            }
            // The receiver is registered only on a successful start, so it is unregistered only in
            // that case. Unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            if (Companion.isRunning()) {
                service.unregisterReceiver(service.receiver);
            }
            Companion.setRunning(false);
            service.stopForeground(true);
            service.stopSelf();
        }
    }

    private final boolean createVirtualDisplay() {
        // AUTO_MIRROR shows the default display's content while nothing else is presented on this
        // display.
        virtualDisplay = mediaProjection == null ? null : mediaProjection.createVirtualDisplay("ExampleProjectorDisplay", width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, null, null);
        return virtualDisplay != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Object systemService = getSystemService(MEDIA_PROJECTION_SERVICE);
        this.projectionManager = systemService instanceof MediaProjectionManager ? (MediaProjectionManager) systemService : null;
    }


    public interface ProjectorStateListener{
        public void onStartResult(boolean success);
        public void onStopped();
        public void onStarted();
    }
    /**
     * Start order: notify both servers, set up encoder and display, connect the client, start
     * SendThread. Any false result makes onPostExecute call stopProjection.
     */
    private static final class StartProjectionTask extends AsyncTask<Void, Void, Boolean> {


        private WeakReference<ScreenProjectorService> serviceRef;
        public StartProjectionTask(ScreenProjectorService service) {
            super();
            Intrinsics.checkNotNullParameter(service, "service");
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            UdpConnection mainServer = ConnectionMaintainService.Companion.getLocalConnection();
            if (mainServer == null) return false;
            ScreenProjectorService service = serviceRef.get();
            if (service == null) {
                return false;
            }

            if (service.socket == null) return false;

            // The same array is reused: 24 goes to the main connection, then the first byte
            // becomes 2 for this service's socket.
            byte[] opBytes = {24, 0};
            if (!mainServer.sendToServer(opBytes)) return false;
            opBytes[0] = 2;
            if (!service.socket.sendToServer(opBytes)) return false;

            if (service.resultCode == Activity.RESULT_CANCELED || service.resultData == null) {
                return false;
            }

            try {
                if (service.setUpMediaProjection(service.resultCode, service.resultData)) {
                    if (!service.createVirtualDisplay()) {
                        return false;
                    }
                } else {
                    service.stopProjection();
                    return false;
                }

                UdpConnection connection = ConnectionMaintainService.Companion.getLocalConnection();
                ServerInfo info = connection == null ? null : connection.getServer();
                InetAddress inetAddress = info == null ? null : info.getInetAddress();
                if (inetAddress == null) {
                    return false;
                }
                // Up to 5 connect attempts, 1 s apart. If all fail, the client stays null,
                // SendThread still starts with frames dropped, and the result is still true.
                for (int i = 0; i < 5; i++) {
                    try {
                        service.setClient(new SocketConnection(inetAddress, 28455));
                        break;
                    } catch (ConnectException ce) {
                        ce.printStackTrace();
                        Thread.sleep(1000);
                    }
                }
                new SendThread(service).start();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (InterruptedException e) {
                // propagate unchecked, without wrapping
                throw rethrow(e);
            }
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            ScreenProjectorService service = serviceRef.get();
            if (service == null) return;
            if (service.stateListener != null) {
                service.stateListener.onStartResult(result);
            }
            // Config changes are watched only while running, so the display can be rebuilt at the
            // new screen size.
            if (result) {
                Companion.setRunning(true);
                service.registerReceiver(service.receiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
            } else {
                service.stopProjection();
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MultiProjectorActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MultiProjectorActivity.class),
                    0);
        }
        String channelId = ConnectionMaintainService.Companion.getNotificationChannelId(this);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder.setCategory("service");
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(DrawableRes.notificationIcon)
                .setPriority(-2)
                .setContentTitle(getText(StringIds.notificationTitle))
                .setContentText(getText(StringIds.notificationText))
                .setContentIntent(pendingIntent).build();
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Foreground state keeps capture running while no activity is visible.
        startForeground(2017, notification);

        if (this.stateListener != null) {
            this.stateListener.onStarted();
        }
        return START_STICKY;
    }


    public final MediaProjectionManager getProjectionManager() {
        return projectionManager;
    }

    public final SocketConnection getClient() {
        return client;
    }

    public final boolean isEncoding() {
        return this.codec != null;
    }

    public final void setStateListener(ProjectorStateListener projectorStateListener) {
        Intrinsics.checkNotNullParameter(projectorStateListener, "projectorStateListener");
        this.stateListener = projectorStateListener;
    }

    public final void setClient(SocketConnection socketConnection) {
        this.client = socketConnection;
    }

    /**
     * If the UdpConnection cannot be created, socket keeps its earlier value, which may be null;
     * StartProjectionTask then returns false when it is null.
     */
    public final void startProjection(float ratio, int resultCode, Intent resultData) {
        Intrinsics.checkNotNullParameter(resultData, "resultData");
        try {
            this.socket = new UdpConnection(28454);
            UdpConnection mainServer = ConnectionMaintainService.Companion.getLocalConnection();
            this.socket.setServer(mainServer == null ? null : mainServer.getServer());
        } catch (SocketException e) {
            e.printStackTrace();
        }
        this.resultCode = resultCode;
        this.resultData = resultData;
        this.screenRatio = ratio;
        // Every call uses a new cached thread pool.
        new StartProjectionTask(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    public final void stopProjection() {
        new StopProjectionTask(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    public static boolean isRunning() {
        return projecting;
    }

    public static final class Companion {

        private Companion() {
        }

        public final boolean isRunning() {
            return projecting;
        }

        public final void setRunning(boolean running) {
            projecting = running;
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final class ConfigChangeReceiver extends BroadcastReceiver {

        public ConfigChangeReceiver() {
            super();
            Intrinsics.checkNotNullParameter(ScreenProjectorService.this, "this$0");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            String action = intent.getAction();
            if (action == null) return;
            // String-switch form: hashCode first, then equals. Only CONFIGURATION_CHANGED is
            // handled.
            switch (action.hashCode()) {
                case 158859398:
                    if (action.equals("android.intent.action.CONFIGURATION_CHANGED")) {
                        // Rebuilds the encoder and display at the new screen size using the stored
                        // resultCode and resultData. Any failure stops the projection.
                        releaseProjection();

                        try {
                            if (setUpMediaProjection(resultCode, resultData)) {
                                if (!createVirtualDisplay()) {
                                    stopProjection();
                                }
                            } else {
                                stopProjection();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopProjection();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Hands the service instance to callers in the same process.
     */
    public final class LocalBinder extends Binder {

        public LocalBinder() {
            super();
            Intrinsics.checkNotNullParameter(ScreenProjectorService.this, "this$0");
        }

        public final ScreenProjectorService getService() {
            return ScreenProjectorService.this;
        }
    }
}
