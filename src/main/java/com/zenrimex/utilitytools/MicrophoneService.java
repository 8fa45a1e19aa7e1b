package com.zenrimex.utilitytools;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.connection.UdpConnection;
import app.connection2.DrawableRes;
import app.connection2.StringIds;
import app.blackboard.HeartbeatTask;
import app.crypto.AndroidUtils;

import com.zenrimex.network.ConnectionMaintainService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

public final class MicrophoneService extends Service {
    private AudioRecord audioRecord;
    // 音频参数
    private static final int SAMPLE_RATE = 44100;
    private int bufferSize = 2048;
    private final IBinder binder = new LocalBinder();
    private UdpConnection dataSocket;
    private UdpConnection controlSocket;
    private boolean stopRequested;
    private CaptureStateListener captureListener;
    private boolean recording;

    public final boolean isRecording() {
        return this.recording;
    }

    public final void setCaptureListener(CaptureStateListener micCaptureStateListener) {
        this.captureListener = micCaptureStateListener;
    }

    public final void startCapture() {
        // 调用端需要确保已获得 RECORD_AUDIO 权限
        if (this.audioRecord == null) {
            this.bufferSize = AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
            );
            // 检查权限
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // 权限未获取，应由调用端处理并提示用户
                return;
            }
            this.audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.DEFAULT,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    this.bufferSize
            );
        }
        new StartTask(this).execute(new Void[0]);
    }

    public final void stopCapture() {
        new StopTask(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        PendingIntent notifyIntent;
        if (Build.VERSION.SDK_INT >= 23) {
            notifyIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MicrophoneActivity.class), PendingIntent.FLAG_IMMUTABLE);
        } else {
            notifyIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MicrophoneActivity.class), 0);
        }
        String myChannelId = ConnectionMaintainService.Companion.getNotificationChannelId(this);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, myChannelId);
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);

        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(DrawableRes.ic_drawer)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentTitle(getText(StringIds.microphone_server))
                .setContentText(getText(StringIds.keep_running_in_background))
                .setContentIntent(notifyIntent)
                .build();
        notification.flags = (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT);

        startForeground(2018, notification);
        return Service.START_STICKY;
    }

    // 正在采集则停止，否则开始
    public final void toggleCapture() {
        if (this.recording) {
            stopCapture();
        } else {
            startCapture();
        }
    }

    public final class LocalBinder extends Binder {
        //返回Service,供Activity回调
        public final MicrophoneService getService() {
            return MicrophoneService.this;
        }
    }

    private static final class ReadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MicrophoneService> serviceRef;

        public ReadTask(MicrophoneService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MicrophoneService service = this.serviceRef.get();
            if (service == null) {
                return null;
            }
            int bufferSize = service.getBufferSize();
            byte[] readData = new byte[bufferSize];

            while (!MicrophoneService.isStopRequested(service)) {
                AudioRecord audioRecord = MicrophoneService.getAudioRecord(service);
                Integer readBytes = audioRecord == null ? null : audioRecord.read(readData, 0, bufferSize);
                if (readBytes == null) {
                    break;
                }
                UdpConnection controlSocket = MicrophoneService.getControlSocket(service);
                if (controlSocket == null) {
                    break;
                }
                controlSocket.enqueue(readData, readBytes);
            }
            return null;
        }
    }

    private static final class StartTask extends AsyncTask<Void, Void, Boolean> {
        public StartTask(MicrophoneService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            MicrophoneService service = this.getServiceRef().get();
            if (service == null) return false;
            UdpConnection serverMessageSocket = ConnectionMaintainService.Companion.getLocalConnection();
            if (serverMessageSocket == null) {
                return false;
            }
            byte[] startAudioForward = {24, (byte) 0};
            if (!serverMessageSocket.sendToServer(startAudioForward)) {
                return false;
            }
            try {
                UdpConnection dataSocket = new UdpConnection(28454);
                dataSocket.setServer(serverMessageSocket.getServer());

                byte[] configReq = new byte[13];
                // 控制字：配置音频
                configReq[0] = (byte) 5;
                // 采样率
                AndroidUtils.writeIntBE(SAMPLE_RATE, configReq, 1);
                // 缓冲区大小
                AndroidUtils.writeIntBE(service.getBufferSize(), configReq, 5);
                // 声道数
                AndroidUtils.writeIntBE(1, configReq, 9);

                if (dataSocket.sendVerdictToServer(configReq)) {
                    UdpConnection controlSocket = new UdpConnection(28455);
                    controlSocket.setServer(serverMessageSocket.getServer());
                    MicrophoneService.setDataSocket(service, dataSocket);
                    MicrophoneService.setControlSocket(service, controlSocket);
                    if (!service.isRecording()) {
                        AudioRecord audioRecord = MicrophoneService.getAudioRecord(service);
                        if (audioRecord != null) audioRecord.startRecording();
                        MicrophoneService.setRecording(service, true);
                    }
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        public final WeakReference<MicrophoneService> getServiceRef() {
            return this.serviceRef;
        }

        @Override
        protected void onPostExecute( Boolean success) {
            super.onPostExecute(success);
            if (success == null) {
                return;
            }

            boolean succeed = success;

            MicrophoneService service = this.getServiceRef().get();
            if (service == null) return;

            if (succeed) {
                MicrophoneService.setStopRequested(service, false);
                new ReadTask(service).executeOnExecutor(Executors.newCachedThreadPool());
                new HeartbeatTask(new HeartbeatTask.HeartbeatListener() {
                    @Override
                    public void onConnectionLost() {
                        MicrophoneService service = StartTask.this.getServiceRef().get();
                        if (service != null) {
                            service.stopCapture();
                        }
                    }

                    @Override
                    public boolean isConnected() {
                        MicrophoneService service = StartTask.this.getServiceRef().get();
                        return service == null || MicrophoneService.isStopRequested(service);
                    }

                    @Override
                    public Context getContext() {
                        return StartTask.this.getServiceRef().get();
                    }
                }).executeOnExecutor(Executors.newCachedThreadPool());
            }

            CaptureStateListener captureListener = MicrophoneService.getCaptureListener(service);
            if (captureListener != null) captureListener.onStarted(succeed);

        }

        private WeakReference<MicrophoneService> serviceRef;
    }


    private static final class StopTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<MicrophoneService> serviceRef;
        public StopTask(MicrophoneService service) {
            super();
            MicrophoneService.setStopRequested(service, true);
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            MicrophoneService service = this.serviceRef.get();
            if (service == null) {
                return false;
            }
            UdpConnection dataSocket = MicrophoneService.getDataSocket(service);
            if (dataSocket != null) {
                if (service.isRecording()) {
                    byte[] stopVerdict = {3};

                    dataSocket.sendToServer(stopVerdict);
                }
                dataSocket.close();
            }

            UdpConnection controlSocket = MicrophoneService.getControlSocket(service);
            if (controlSocket != null) {
                controlSocket.close();
                MicrophoneService.setControlSocket(service, null);
            }
            return true;
        }

        @Override
        protected void onPostExecute( Boolean result) {
            super.onPostExecute(result);
            MicrophoneService service = this.serviceRef.get();
            if (service == null) return;

            AudioRecord audioRecord = MicrophoneService.getAudioRecord(service);

            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                MicrophoneService.setAudioRecord(service, null);
                MicrophoneService.setRecording(service, false);

                CaptureStateListener listener = MicrophoneService.getCaptureListener(service);
                if (listener != null) listener.onStopped();

                service.stopForeground(true);
                service.stopSelf();
            }
        }
    }

    public interface CaptureStateListener {
        // 尝试开始采集后回调，success 表示是否成功
        void onStarted(boolean success);
        // 停止采集后回调
        void onStopped();
    }

    public static final AudioRecord getAudioRecord(MicrophoneService service) {
        return service.audioRecord;
    }

    public static final CaptureStateListener getCaptureListener(MicrophoneService service) {
        return service.captureListener;
    }

    public static final boolean isStopRequested(MicrophoneService service) {
        return service.stopRequested;
    }

    public static final UdpConnection getDataSocket(MicrophoneService service) {
        return service.dataSocket;
    }

    public static final UdpConnection getControlSocket(MicrophoneService service) {
        return service.controlSocket;
    }

    public static final void setAudioRecord(MicrophoneService service, AudioRecord value) {
        service.audioRecord = value;
    }

    public static final void setRecording(MicrophoneService service, boolean value) {
        service.recording = value;
    }

    public static final void setStopRequested(MicrophoneService service, boolean value) {
        service.stopRequested = value;
    }

    public static final void setDataSocket(MicrophoneService service, UdpConnection value) {
        service.dataSocket = value;
    }

    public static final void setControlSocket(MicrophoneService service, UdpConnection value) {
        service.controlSocket = value;
    }
    public static final class Companion {
        private Companion() {
        }
    }
    static {
        new Companion();
    }

    public final int getBufferSize() {
        return this.bufferSize;
    }
}
