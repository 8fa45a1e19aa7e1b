package com.zenrimex.utilitytools;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import core.ColorRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.ViewIds;

public final class MicrophoneActivityFragment extends Fragment {
    public static final class Companion {
        private Companion() {
        }
    }

    static {
        new Companion();
    }

    private MicrophoneService micService;
    private ContentLoadingProgressBar progressBar;
    private boolean micServiceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.e("ds", "onServiceConnected: ");
            MicrophoneService service =
                    binder instanceof MicrophoneService.LocalBinder ? ((MicrophoneService.LocalBinder) binder).getService() : null;
            MicrophoneActivityFragment.this.setMicService(service);

            MicrophoneService current = MicrophoneActivityFragment.this.getMicService();
            if (current != null) {
                current.setCaptureListener(new MicrophoneService.CaptureStateListener() {
                    @Override
                    public void onStopped() {
                        Log.e("ds", "onStopped: ");
                        View root = MicrophoneActivityFragment.this.getView();
                        Object action = root == null ? null : root.findViewById(ViewIds.action_microphone);
                        ImageView icon = action instanceof ImageView ? (ImageView) action : null;
                        if (icon != null)
                            icon.clearColorFilter();

                        ContentLoadingProgressBar progress = MicrophoneActivityFragment.this.getProgressBar();
                        if (progress != null) progress.hide();
                    }

                    @Override
                    public void onStarted(boolean success) {
                        Log.e("ds", "onStarted: " + success);
                        View root = MicrophoneActivityFragment.this.getView();
                        if (root == null) {
                            return;
                        }

                        Context ctx = MicrophoneActivityFragment.this.getContext();
                        if (ctx == null) {
                            return;
                        }

                        if (success) {
                            Object action = root.findViewById(ViewIds.action_microphone);
                            ImageView icon = action instanceof ImageView ? (ImageView) action : null;
                            if (icon != null)
                                icon.setColorFilter(ContextCompat.getColor(ctx, ColorRes.accent));

                            // 启动前台 Service
                            ctx.startService(new Intent(ctx, MicrophoneService.class));
                        } else {
                            MicrophoneActivityFragment.this.showMessage(StringIds.audio_source_error, Snackbar.LENGTH_LONG);
                        }

                        ContentLoadingProgressBar progress = MicrophoneActivityFragment.this.getProgressBar();
                        if (progress != null) progress.hide();
                    }
                });
            }

            View view = MicrophoneActivityFragment.this.getView();
            if (view != null)
                MicrophoneActivityFragment.this.updateMicIconTint(view);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("ds", "onServiceDisconnected: ");
            MicrophoneActivityFragment.this.setMicService(null);
        }
    };

    private final void requestMicPermission(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

                alertDialogBuilder
                        .setTitle(StringIds.micro_permission_title)
                        .setMessage(StringIds.micro_permission_content)
                        .setPositiveButton(StringIds.ok,
                                (dialog, which) -> onPermissionRationaleConfirmed(MicrophoneActivityFragment.this, dialog, which))
                        .create()
                        .show();
            } else {
                this.requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO
                }, 1);
            }
        }
    }

    private static final void onPermissionRationaleConfirmed(MicrophoneActivityFragment fragment, DialogInterface dialog, int which) {
        fragment.requestPermissions(new String[]{
                Manifest.permission.RECORD_AUDIO
        }, 1);
    }

    private final void bindMicService() {
        Context ctx = getContext();
        if (ctx != null)
            this.micServiceBound = ctx.bindService(new Intent(getContext(), MicrophoneService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private final void unbindMicService() {
        if (this.micServiceBound) {
            Context ctx = getContext();
            if (ctx != null) {
                ctx.unbindService(serviceConnection);
                this.micServiceBound = false;
            }
        }
    }

    private static final void onMicButtonClick(MicrophoneActivityFragment fragment, View it) {
        FragmentActivity host = fragment.getActivity();
        if (host == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(host, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            MicrophoneService service = fragment.getMicService();
            if (service != null) {
                service.toggleCapture();

                ContentLoadingProgressBar progress = fragment.getProgressBar();
                if (progress != null) progress.show();
            }
        } else {
            fragment.requestMicPermission(host);
        }
    }

    private final void updateMicIconTint(View view) {
        boolean isRecording = this.micService != null && this.micService.isRecording();
        if (isRecording) {
            Context ctx = getContext();
            if (ctx != null) {
                Object action = view.findViewById(ViewIds.action_microphone);
                ImageView icon = action instanceof ImageView ? (ImageView) action : null;
                if (icon != null)
                    icon.setColorFilter(ContextCompat.getColor(ctx, ColorRes.accent));
            }
        } else {
            Object action = view.findViewById(ViewIds.action_microphone);
            ImageView icon = action instanceof ImageView ? (ImageView) action : null;
            if (icon != null)
                icon.clearColorFilter();
        }
    }

    private final void showMessage(int messageRes, int duration) {
        FragmentActivity context = getActivity();
        MicrophoneActivity activity = null;
        if (context instanceof MicrophoneActivity) {
            activity = (MicrophoneActivity) context;
        }
        if (activity != null){
            activity.showSnackbar(messageRes, duration);
        }
    }

    public final MicrophoneService getMicService() {
        return this.micService;
    }

    public final ContentLoadingProgressBar getProgressBar() {
        return this.progressBar;
    }

    public final void setMicService(MicrophoneService micService) {
        this.micService = micService;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindMicService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_microphone, container, false);
        View.OnClickListener onClickListener = (it) -> onMicButtonClick(MicrophoneActivityFragment.this, it);

        view.findViewById(ViewIds.action_microphone).setOnClickListener(onClickListener);
        this.progressBar = (ContentLoadingProgressBar)view.findViewById(ViewIds.progress_bar);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindMicService();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MicrophoneService service = this.micService;
                if (service != null) {
                    service.toggleCapture();
                    ContentLoadingProgressBar progress = getProgressBar();
                    if (progress != null) progress.show();
                }
            } else {
                showMessage(StringIds.request_permission_fail, Snackbar.LENGTH_LONG);
            }
        }
    }

}
