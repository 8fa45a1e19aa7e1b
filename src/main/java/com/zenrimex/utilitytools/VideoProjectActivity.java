/*
 * Controls a running projection and shows its progress. In onCreate a ProjectorStatusReceiver is
 * registered for "com.zenrimex.Videoprojector" broadcasts; it updates the seek bar and time labels
 * from the UpdateDuration and UpdatePTS extras and closes the screen on SessionFinished. The seek
 * bar and the pause/play and windowed buttons send two-byte commands over the service's shared
 * connection on new threads. The stop button stops the service through an AsyncTask, the volume
 * buttons use a KeyComboSender, and onDestroy unregisters the receiver.
 */
package com.zenrimex.utilitytools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;
import app.crypto.AndroidUtils;
import app.gamepad.KeyComboSender;
import base.StyleRes;

public class VideoProjectActivity extends AppCompatActivity {

    /**
     * Inner class so it can write the activity's views and duration directly; each extra is
     * checked separately because one intent may carry several of them.
     */
    public class ProjectorStatusReceiver extends BroadcastReceiver {
        Context context = null;
        ProjectorStatusReceiver receiver;

        public ProjectorStatusReceiver(Context context) {
            this.context = context;
            this.receiver = this;
        }

        public void registerAction(String action) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(action);
            // Registered on the given context, which is why onDestroy unregisters it from the same
            // activity.
            context.registerReceiver(receiver, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 marks an extra that is absent from this broadcast.
            int duration = intent.getIntExtra("UpdateDuration", -1);
            if (duration != -1) {
                VideoProjectActivity.this.duration = duration;
                durationText.setText(DateUtils.formatElapsedTime(duration));
            }
            float current = intent.getFloatExtra("UpdatePTS", -1);
            if (current != -1) {
                // Progress is the position as a percentage of the duration: 30 s of 120 s gives
                // 25.
                seekBar.setProgress((int) (current / VideoProjectActivity.this.duration * 100));
                timeText.setText(DateUtils.formatElapsedTime((int) current));
            }

            int sessionFinished = intent.getIntExtra("SessionFinished", -1);
            if (sessionFinished != -1) {
                VideoProjectActivity.this.finish();
            }
        }
    }

    private SeekBar seekBar;
    private TextView durationText;
    private TextView timeText;
    private int duration = 0;
    private VideoProjectActivity.ProjectorStatusReceiver receiver;
    /**
     * Sends volume key presses, and each press is paired with a release in the listeners below.
     */
    private KeyComboSender volumeController = new KeyComboSender();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window.
        setTheme(StyleRes.NoActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_video_projector);
        receiver = new ProjectorStatusReceiver(this);
        receiver.registerAction("com.zenrimex.Videoprojector");
        seekBar = (SeekBar) findViewById(ViewIds.seek_bar);
        // seek bar change listener sends the position chosen by the user to the projector
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Only user drags send a seek; progress set by the receiver arrives with fromUser
                // false, so it is not echoed back to the projector.
                if (VideoProjectorService.getConnection() != null && fromUser) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Bytes 0–1 are 0 and 1, and bytes 2–5 hold the progress big-endian,
                            // so progress 25 becomes 0,0,0,25.
                            byte[] dat = new byte[6];
                            dat[0] = 0;
                            dat[1] = 1;
                            AndroidUtils.writeIntBE(progress, dat, 2);
                            VideoProjectorService.getConnection().send(dat);
                        }
                    }).start();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        timeText = (TextView) findViewById(ViewIds.time);
        durationText = (TextView) findViewById(ViewIds.duration);
        ((ImageView) findViewById(ViewIds.video_preview)).setImageDrawable(VideoProjectorService.getIcon());
        TextView title = (TextView) findViewById(ViewIds.title);
        // The title is the text after the last '/' of the URL; with no '/', index is -1 and the
        // whole URL is shown.
        int index = VideoProjectorService.getFtpUrl().lastIndexOf('/');
        title.setText(VideoProjectorService.getFtpUrl().substring(index + 1));
        final ImageButton pause_play = (ImageButton) findViewById(ViewIds.pause_play);
        pause_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoProjectorService.getConnection() != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Command bytes 0,2 for the pause/play button, sent off the main
                            // thread.
                            final byte[] dat = {0, 2};
                            VideoProjectorService.getConnection().send(dat);
                        }
                    }).start();
                }
            }
        });
        final ImageButton stop = (ImageButton) findViewById(ViewIds.windowed);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoProjectorService.getConnection() != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Command bytes 0,3 for this button.
                            final byte[] dat = {0, 3};
                            VideoProjectorService.getConnection().send(dat);
                        }
                    }).start();
                }
            }
        });
        final ImageButton force_stop = (ImageButton) findViewById(ViewIds.stop);
        force_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping the service triggers its onDestroy cleanup, and the task then finishes
                // this screen in onPostExecute.
                new StopServiceTask().execute();
            }
        });
        ((ImageButton) findViewById(ViewIds.mute)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeController.pressMute();
            }
        });
        ((ImageButton) findViewById(ViewIds.volume_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeController.setVolumeUp(true);
                volumeController.setVolumeUp(false);

            }
        });
        ((ImageButton) findViewById(ViewIds.volume_down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeController.setVolumeDown(true);
                volumeController.setVolumeDown(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerAction in onCreate so the receiver does not outlive the activity.
        unregisterReceiver(receiver);
    }

    private class StopServiceTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The returned value is ignored by onStopped, which only finishes the activity.
         */
        protected Boolean stopProjectorService(Void... params) {
            Intent intent = new Intent(VideoProjectActivity.this, VideoProjectorService.class);
            stopService(intent);
            return null;
        }

        protected void onStopped(Boolean result) {
            super.onPostExecute(result);
            VideoProjectActivity.this.finish();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return stopProjectorService(params);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            onStopped(aBoolean);
        }

    }
}
