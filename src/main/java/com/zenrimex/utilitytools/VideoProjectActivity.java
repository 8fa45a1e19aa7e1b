package com.zenrimex.presentation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrimex.classroom.input.VolumeController;
import com.zenrimex.classroom.util.ByteUtils;

import java.io.IOException;

public class VideoProjectActivity extends AppCompatActivity {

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
            context.registerReceiver(receiver, intentFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int duration = intent.getIntExtra("UpdateDuration", -1);
            if (duration != -1) {
                VideoProjectActivity.this.duration = duration;
                durationText.setText(ByteUtils.formatTime(duration));
            }
            float current = intent.getFloatExtra("UpdatePTS", -1);
            if (current != -1) {
                seekBar.setProgress((int) (current / VideoProjectActivity.this.duration * 100));
                timeText.setText(ByteUtils.formatTime((int) current));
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
    private VolumeController volumeController = new VolumeController();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoprojector);
        receiver = new ProjectorStatusReceiver(this);
        receiver.registerAction("com.zenrimex.Videoprojector");
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        // seek bar change listener sends the position chosen by the user to the projector
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if (VideoProjectorService.udpConnection != null && fromUser) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            byte[] dat = new byte[6];
                            dat[0] = 0;
                            dat[1] = 1;
                            ByteUtils.writeInt(progress, dat, 2);
                            try {
                                VideoProjectorService.udpConnection.send(dat);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        timeText = (TextView) findViewById(R.id.time);
        durationText = (TextView) findViewById(R.id.duration);
        ((ImageView) findViewById(R.id.video_preview)).setImageDrawable(VideoProjectorService.getThumbnail());
        TextView title = (TextView) findViewById(R.id.title);
        int index = VideoProjectorService.ftpUrl.lastIndexOf('/');
        title.setText(VideoProjectorService.ftpUrl.substring(index + 1));
        final ImageButton pause_play = (ImageButton) findViewById(R.id.pause_play);
        pause_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoProjectorService.udpConnection != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final byte[] dat = {0, 2};
                            try {
                                VideoProjectorService.udpConnection.send(dat);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        final ImageButton stop = (ImageButton) findViewById(R.id.windowed);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoProjectorService.udpConnection != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final byte[] dat = {0, 3};
                            try {
                                VideoProjectorService.udpConnection.send(dat);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        });
        final ImageButton force_stop = (ImageButton) findViewById(R.id.stop);
        force_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StopServiceTask().execute();
            }
        });
        ((ImageButton) findViewById(R.id.mute)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeController.toggleMute();
            }
        });
        ((ImageButton) findViewById(R.id.volume_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeController.volumeUp(true);
                volumeController.volumeUp(false);

            }
        });
        ((ImageButton) findViewById(R.id.volume_down)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeController.volumeDown(true);
                volumeController.volumeDown(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    private class StopServiceTask extends AsyncTask<Void, Void, Boolean> {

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
