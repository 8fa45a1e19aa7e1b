package com.zenrimex.qrcodescanner;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.connection2.ViewIds;

/**
 * Decodes preview frames on its own thread and answers the activity's handler with
 * decode_succeeded (the Result, plus a thumbnail of the frame) or DECODE_FAILED.
 */
final class DecodeThread extends Thread {

    static final int DECODE = 1;
    static final int DECODE_FAILED = 2;
    static final int QUIT = 3;
    static final String BARCODE_BITMAP = "barcode_bitmap";
    static final String BARCODE_SCALED_FACTOR = "barcode_scaled_factor";

    private final CaptureActivity activity;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();
    private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
    private Handler handler;

    DecodeThread(CaptureActivity activity,
                 Collection<BarcodeFormat> decodeFormats,
                 Map<DecodeHintType, ?> baseHints,
                 String characterSet) {
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        if (decodeFormats == null || decodeFormats.isEmpty()) {
            decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        multiFormatReader.setHints(hints);
    }

    Handler getHandler() {
        try {
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // continue
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == DECODE) {
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                } else if (message.what == QUIT) {
                    Looper.myLooper().quit();
                }
            }
        };
        handlerInitLatch.countDown();
        Looper.loop();
    }

    private void decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        Result rawResult = null;
        try {
            rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
            // not found in this frame
        } finally {
            multiFormatReader.reset();
        }

        Handler activityHandler = activity.getHandler();
        if (activityHandler == null) {
            return;
        }
        if (rawResult != null) {
            Message message = Message.obtain(activityHandler, ViewIds.decode_succeeded, rawResult);
            int[] pixels = source.renderThumbnail();
            int thumbWidth = source.getThumbnailWidth();
            int thumbHeight = source.getThumbnailHeight();
            Bitmap bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, thumbWidth, 0, 0, thumbWidth, thumbHeight);
            Bundle bundle = new Bundle();
            bundle.putParcelable(BARCODE_BITMAP, bitmap);
            bundle.putFloat(BARCODE_SCALED_FACTOR, (float) thumbWidth / source.getWidth());
            message.setData(bundle);
            message.sendToTarget();
        } else {
            Message.obtain(activityHandler, DECODE_FAILED).sendToTarget();
        }
    }
}
