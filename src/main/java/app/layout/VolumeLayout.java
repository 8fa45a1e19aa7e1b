package app.layout;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.gamepad.AudioLoopback;

/**
 * The PC volume as a seek bar from 0 to 100 across the middle of the layout. Only user drags are
 * sent, in order on one background thread that all volume bars share, as volume / 100.
 */
public final class VolumeLayout extends RelativeLayout {
    private final AudioLoopback volumeControl = new AudioLoopback();
    private static final ExecutorService volumeExecutor = Executors.newSingleThreadExecutor();

    public VolumeLayout(Context context) {
        super(context);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    volumeExecutor.execute(() -> volumeControl.setVolume(progress / 100.0f));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        addView(seekBar, params);
    }
}
