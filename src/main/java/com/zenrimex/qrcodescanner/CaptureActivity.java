/*
 * Runs a camera scan screen that returns a host string to its caller as the host_info extra with
 * RESULT_OK; the string is either decoded from a code or typed into an IP dialog. The Back key
 * returns RESULT_CANCELED instead. onCreate wires up the IP dialog and registers for surface
 * callbacks. onResume checks the camera permission and, if it is granted, initialize() builds a
 * new CameraManager; the camera opens at once when the surface already exists, or later from
 * surfaceCreated. initCamera2 creates the CaptureActivityHandler once the driver opens, and
 * onPause quits that handler and closes the camera, so each resume repeats the setup.
 */
package com.zenrimex.qrcodescanner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.zenrimex.ui.IPEditor;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import camera.CameraManager;

import app.connection2.AdManager;
import core.ColorRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import core.StyleRes;
import app.connection2.ThirdResIds;
import app.connection2.ViewIds;

import androidx.appcompat.app.AppCompatActivity;

import result.ResultHandler;
import result.ResultHandlerFactory;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

public final class CaptureActivity extends AppCompatActivity
        implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity.class.getSimpleName();
    private CameraManager cameraManager;
    /**
     * Null whenever the camera is not running: created in initCamera2 and cleared in initialize
     * and onPause, so every use checks it first.
     */
    private CaptureActivityHandler handler;
    /**
     * Holds a result that sendResult could not deliver yet.
     */
    private Result lastResult;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether initialize opens the
     * camera itself or leaves that to surfaceCreated.
     */
    private boolean hasSurface;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private AmbientLightManager ambientLightManager;
    private TextView statusView;
    /**
     * Passed as they stand to the CaptureActivityHandler constructor; initialize resets the
     * formats and character set to null.
     */
    private Collection<com.google.zxing.BarcodeFormat> decodeFormats;
    private Map<com.google.zxing.DecodeHintType, ?> decodeHints;
    private String characterSet;

    /**
     * Limits the request made without a rationale to once per activity instance.
     */
    private boolean permissionRequested = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Window window = getWindow();
        // Keeps the screen on while the preview runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(LayoutIds.activity_capture);

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        ambientLightManager = new AmbientLightManager(this);

        findViewById(ViewIds.input_ip_button).setOnClickListener(new View.OnClickListener() {

            // Only a valid address closes the dialog and finishes with the typed text as
            // host_info; otherwise a toast appears and the dialog stays open for correction.
            private void onConfirm(final IPEditor ipEditor,
                                   final Dialog dialog, View v) {
                if (ipEditor.isValid()) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("host_info", ipEditor.getIpText());
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    Toast.makeText(CaptureActivity.this, StringIds.invalid_ip,
                            Toast.LENGTH_SHORT).show();
                }
            }

            private static void onCancel(final Dialog dialog, View v) {
                dialog.dismiss();
            }

            @Override
            public void onClick(View view) {
                // A new dialog and editor are built on each button press.
                final Dialog dialog = new Dialog(CaptureActivity.this, StyleRes.dialog_theme);
                LayoutInflater inflater = (LayoutInflater) CaptureActivity.this
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent because dialog.setContentView attaches it below.
                final View v_content = inflater.inflate(LayoutIds.dialog_input_ip, null);
                IPEditor ipEditor = (IPEditor) v_content.findViewById(ViewIds.ip_editor);
                // When the editor gains focus, the dialog window is told to keep the soft keyboard
                // visible.
                ipEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        Log.e("input_ip_dialog", "onFocusChange: " + b);
                        if (b)
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
                v_content.findViewById(ViewIds.confirm_button).setOnClickListener(v -> onConfirm(ipEditor, dialog, v));
                v_content.findViewById(ViewIds.cancel_button).setOnClickListener(v -> onCancel(dialog, v));

                dialog.setContentView(v_content);
                dialog.show();
            }
        });

        // With false, defaults are applied only if they were never applied before, so values the
        // user changed are kept.
        PreferenceManager.setDefaultValues(this, ThirdResIds.preferences, false);

        SurfaceView surfaceView = (SurfaceView) findViewById(ViewIds.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // Registers for surface callbacks so surfaceCreated can open the camera.
        surfaceHolder.addCallback(this);
    }

    /**
     * 初始化相机
     */
    private void initialize() {
        // Must run only after camera permission is granted. It creates a new CameraManager and
        // nulls the handler so initCamera2 builds a fresh one. statusView is assigned here, before
        // resetStatusView uses it.
        Log.e(TAG, "init: ");
        cameraManager = new CameraManager(getApplication());
        statusView = (TextView) findViewById(ViewIds.status_view);
        handler = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // preferences_orientation (default true) locks the current orientation; when it is false,
        // landscape follows the sensor.
        if (prefs.getBoolean("preferences_orientation", true)) {
            setRequestedOrientation(getCurrentScreenOrientation());
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        resetStatusView();
        beepManager.update();
        ambientLightManager.start(cameraManager);
        inactivityTimer.onResume();

        // NONE lets handleDecode apply the bulk-mode check.
        status = DecodeStatus.NONE;
        decodeFormats = null;
        characterSet = null;

        SurfaceView surfaceView = (SurfaceView) findViewById(ViewIds.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            Log.e(TAG, "initCamera: ");
            initCamera2(surfaceHolder);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: ");

        // onPause removes the callback only when no surface exists, and it is re-added here under
        // the same condition.
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(ViewIds.preview_view);
            surfaceView.getHolder().addCallback(this);
        }

        // Without permission nothing is initialized here; a request or rationale dialog is shown,
        // and setup waits for a later onResume.
        if (ensureCameraPermission()) {
            initialize();
        }
    }

    /**
     * 发送解码结果
     *
     * @param result 二维码数据
     */
    private void sendResult(Result result) {
        // With a handler, the new result (or the stored one if null is passed) is sent as a
        // decode_succeeded message and lastResult is then cleared. With no handler, the given
        // result is only stored. initCamera2 calls this with null to replay a stored result once
        // the handler exists.
        if (handler != null) {
            if (result != null) {
                lastResult = result;
            }
            if (lastResult != null) {
                Message message = Message.obtain(handler, ViewIds.decode_succeeded, lastResult);
                handler.sendMessage(message);
            }
            // Setting result to null makes the final assignment empty lastResult after a send, so
            // a stored result is delivered at most once.
            result = null;
        }
        lastResult = result;
    }

    @Override
    protected void onPause() {
        // The handler is quit and nulled before the camera driver is closed.
        if (handler != null) {
            handler.quit();
            handler = null;
        }
        inactivityTimer.onPause();
        ambientLightManager.stop();
        beepManager.close();
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
        if (!hasSurface) {
            SurfaceView surfaceView = (SurfaceView) findViewById(ViewIds.preview_view);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches both requestPermissions calls; a grant does nothing here, and a
        // denial only shows a toast.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
                Toast.makeText(this, StringIds.camera_permission_denied, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Scales both points by scaleFactor; if either point is missing, nothing is drawn.
     */
    private static void drawResultLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b,
                                       float scaleFactor) {
        if (a != null && b != null) {
            canvas.drawLine(scaleFactor * a.getX(), scaleFactor * a.getY(), scaleFactor
                    * b.getX(), scaleFactor * b.getY(), paint);
        }
    }

    /**
     * Draws on the barcode bitmap itself. Two points give a 4px line, four points of a UPC-A or
     * EAN-13 code give two lines, and anything else gives 10px dots. With scaleFactor 2, a point
     * at (10, 5) is drawn at (20, 10).
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor,
                                  Result rawResult) {
        ResultPoint[] points = rawResult.getResultPoints();
        if (points != null && points.length > 0) {
            Canvas canvas = new Canvas(barcode);
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(ColorRes.result_points));
            if (points.length == 2) {
                paint.setStrokeWidth(4.0f);
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
            } else if (points.length == 4
                    && (rawResult.getBarcodeFormat() == com.google.zxing.BarcodeFormat.UPC_A || rawResult.getBarcodeFormat() == com.google.zxing.BarcodeFormat.EAN_13)) {

                // The stroke width stays at Paint's default in this branch.
                drawResultLine(canvas, paint, points[0], points[1], scaleFactor);
                drawResultLine(canvas, paint, points[2], points[3], scaleFactor);
            } else {
                paint.setStrokeWidth(10.0f);
                for (ResultPoint point : points) {
                    if (point != null) {
                        canvas.drawPoint(scaleFactor * point.getX(), scaleFactor
                                * point.getY(), paint);
                    }
                }
            }
        }
    }

    /**
     * Turns the display rotation plus the configured orientation into a fixed orientation to lock.
     * Landscape at rotation 0 or 90 gives LANDSCAPE, and other landscape rotations give
     * REVERSE_LANDSCAPE. Portrait at 0 or 270 gives PORTRAIT, and any other rotation gives
     * REVERSE_PORTRAIT.
     */
    private int getCurrentScreenOrientation() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        }
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }


    /**
     * barcode is non-null only for a live scan, which plays a beep and marks the result points.
     * With status NONE and bulk mode on, a live scan shows only a toast and restarts the preview
     * after 1000 ms. In every other NONE or ZXING_LINK case the activity finishes with the decoded
     * contents.
     */
    public void handleDecode(Result rawResult, Bitmap barcode,
                             float scaleFactor) {
        inactivityTimer.onActivity();
        ResultHandler resultHandler = ResultHandlerFactory.create(
                this, rawResult);

        boolean fromLiveScan = barcode != null;
        if (fromLiveScan) {
            beepManager.playBeep();
            drawResultPoints(barcode, scaleFactor, rawResult);
        }
        switch (status) {
            case NONE:
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(this);
                if (fromLiveScan && prefs.getBoolean("preferences_bulk_mode", false)) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(StringIds.bulk_mode_scanned)
                                    + " (" + rawResult.getText() + ')', Toast.LENGTH_SHORT).show();
                    restartPreviewAfterDelay(1000);
                    break;
                }
                // outside bulk mode the result is handled like ZXING_LINK
            case ZXING_LINK:
                handleDecodeInternally(resultHandler);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the contents under the same host_info key the IP dialog uses, with RESULT_OK, then
     * finishes.
     */
    private void handleDecodeInternally(ResultHandler resultHandler) {
        CharSequence input = resultHandler.getContents();
        statusView.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.putExtra("host_info", input);
        Log.e(TAG, "handleDecodeInternally: " + input);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Set to NONE in initialize; handleDecode switches on it.
     */
    private DecodeStatus status;

    /**
     * 重启预览
     *
     * @param delayMS time to sleep before restarting the preview
     */
    public void restartPreviewAfterDelay(long delayMS) {
        // With no handler, meaning the camera is not running, no restart is queued, but the status
        // text is still reset.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(ViewIds.restart_preview, delayMS);
        }
        resetStatusView();
    }

    /**
     * 初始化相机。
     *
     * @param surfaceHolder 展示照相机的 SurfaceHolder
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        // Returns early if the camera is already open, so calls from both initialize and
        // surfaceCreated do not open it twice.
        if (cameraManager.isOpen()) {
            Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            // An existing handler is kept; because initialize nulls it, each resume gets a new
            // one.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, decodeFormats,
                        decodeHints, characterSet, cameraManager);
            }
            // Replays any result stored before the handler existed.
            sendResult(null);
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
            showCameraErrorDialog();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializing camera", e);
            showCameraErrorDialog();
        }
    }

    private void resetStatusView() {
        // Depends on statusView, which initialize assigns before calling this.
        statusView.setText(StringIds.scan_hint);
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The volume keys switch the torch off and on instead of changing volume, and they are
        // consumed even when no CameraManager exists yet. The camera and focus keys are consumed
        // with no action.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (cameraManager != null) {
                    cameraManager.setTorch(false);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                if (cameraManager != null) {
                    cameraManager.setTorch(true);
                }
                return true;

            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "surfaceCreated: ");
        if (holder == null) {
            Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Opens the camera here only if permission is already granted. Otherwise hasSurface is
        // still set to true, so a later initialize opens the camera directly.
        if (!hasSurface) {
            hasSurface = true;
            if (androidx.core.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initCamera2(holder);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "surfaceDestroyed: ");
        // Makes the next initialize wait for surfaceCreated instead of opening the camera itself.
        hasSurface = false;
    }

    public Handler getHandler() {
        return handler;
    }

    CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * 显示扫码错误对话框
     *
     */
    private void showCameraErrorDialog() {
        // The dialog is titled with the app name from AdManager; the OK button and cancelling each
        // use a DecodeHandler built with this activity.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AdManager ADPOP = AdManager.INSTANCE;
        final String ref = ADPOP.getAppName(this);

        builder.setTitle(ref);
        builder.setMessage(getString(StringIds.camera_error));
        builder.setPositiveButton(StringIds.ok, new DecodeHandler(this));
        builder.setOnCancelListener(new DecodeHandler(this));
        builder.show();
    }

    /**
     * 确保有权限打开照相机
     *
     * @return True if the permission is granted.
     */
    private boolean ensureCameraPermission() {
        // Returns true only when permission is already granted. Otherwise it starts the permission
        // flow and returns false, and the outcome arrives in onRequestPermissionsResult.
        final int ct = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (ct != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    ActivityCompat.requestPermissions(CaptureActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                }
            };

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // If a permission rationale is needed, show it.
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(StringIds.camera_permission_title);
                builder.setMessage(StringIds.camera_permission_rationale);
                builder.setPositiveButton(StringIds.ok, listener);
                final AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                // Ask only once without a rationale.
                if (!permissionRequested) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, 0);

                    permissionRequested = true;
                }
            }
            return false;

        }
        return true;
    }

}
