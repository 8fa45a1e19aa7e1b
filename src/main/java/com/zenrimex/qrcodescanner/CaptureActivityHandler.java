package com.zenrimex.qrcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Map;

import app.connection2.ViewIds;
import camera.CameraManager;

/**
 * Runs on the main thread: asks the camera for preview frames, hands them to the decode thread,
 * and passes a decoded result to the activity.
 */
final class CaptureActivityHandler extends Handler {

    private enum State {
        PREVIEW,
        SUCCESS,
        DONE
    }

    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private final CameraManager cameraManager;
    private State state;

    CaptureActivityHandler(CaptureActivity activity,
                           Collection<BarcodeFormat> decodeFormats,
                           Map<DecodeHintType, ?> baseHints,
                           String characterSet,
                           CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        decodeThread = new DecodeThread(activity, decodeFormats, baseHints, characterSet);
        decodeThread.start();
        state = State.SUCCESS;

        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == ViewIds.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == ViewIds.decode_succeeded) {
            state = State.SUCCESS;
            Bundle bundle = message.peekData();
            Bitmap barcode = null;
            float scaleFactor = 1.0f;
            if (bundle != null) {
                barcode = bundle.getParcelable(DecodeThread.BARCODE_BITMAP);
                scaleFactor = bundle.getFloat(DecodeThread.BARCODE_SCALED_FACTOR);
            }
            activity.handleDecode((Result) message.obj, barcode, scaleFactor);
        } else if (message.what == DecodeThread.DECODE_FAILED) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DecodeThread.DECODE);
        }
    }

    void quit() {
        state = State.DONE;
        cameraManager.stopPreview();
        Message.obtain(decodeThread.getHandler(), DecodeThread.QUIT).sendToTarget();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }
        removeMessages(ViewIds.decode_succeeded);
        removeMessages(DecodeThread.DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DecodeThread.DECODE);
        }
    }
}
