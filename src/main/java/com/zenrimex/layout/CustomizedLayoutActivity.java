/*
 * Displays a full-screen control layout whose on-screen buttons can be driven by hardware keys,
 * and imports a layout or widget file handed over by a VIEW intent. onCreate either imports the
 * file at the intent's URI, rejecting it if its folder or SHA-1 matches a stored or bundled one
 * before copying and loading it, or reads a cache path and orientation from the extras. It then
 * sets the orientation and binds the view. dispatchKeyEvent routes key events to the view's
 * physical-button list. onResume hides the system bars through two chained posts on one Handler.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.preference.PreferenceManager;

import com.zenrimex.controls.ResourceFile;

import base.ActionBarHost;

import kotlin.jvm.internal.Intrinsics;

import app.gamepad.BaseInput;

import app.layout.LayoutWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;

import app.crypto.FileUtils;

import app.joystick.LayoutStore;
import app.joystick.PhysicalButton;
import app.joystick.RatioControlView;

import app.connection2.LayoutIds;
import app.connection2.StringIds;
import res.StyleRes;

import app.binding.RatioLayoutBinding;

public final class CustomizedLayoutActivity extends ActionBarHost {

    /**
     * First stage of the hide: it only queues the second stage, so bars are hidden about 400 ms
     * after scheduleDelayedHide (100 ms plus 300 ms).
     */
    private final Runnable hideRunnable = () -> {

        postHideUi();
    };
    /**
     * Assigned only at the end of onCreate, so it stays null when onCreate returns early after an
     * import failure or duplicate.
     */
    private RatioLayoutBinding binding;
    /**
     * The no-argument constructor binds to the looper of the thread that builds the activity, so
     * the runnables run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Immersive-sticky mode keeps the bars hidden; a swipe shows them only briefly, and they hide
     * again by themselves.
     */
    private final Runnable hideSystemUiRunnable = () -> {
        binding.ratioLayout.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    };

    private void postHideUi() {
        handler.postDelayed(hideSystemUiRunnable, 300);

    }

    public final void scheduleDelayedHide() {
        Log.e("ds","delayedHide");
        // Removing the pending first stage first means repeated calls restart the 100 ms timer
        // instead of stacking hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 100);
    }

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Linear search: the first button in list order whose key code matches wins, so a
        // duplicate key code further down is never reached.
        Iterable<PhysicalButton> physicalButtons = binding.ratioLayout.getMPhysicalButtonList();
        Iterator<PhysicalButton> iterator = physicalButtons.iterator();

        PhysicalButton it;
        do {
            if (!iterator.hasNext()) {
                it = null;
                break;
            }

            it = iterator.next();
            if (it.getKeyCode() == event.getKeyCode()) {
                break;
            }
        } while (true);
        List<BaseInput> inputs = null;
        if (it != null) {
            switch (event.getAction()) {
                // Other actions fall through to
                // default dispatch.
                case KeyEvent.ACTION_DOWN:
                    inputs = it.getDownInputs();
                    break;
                case KeyEvent.ACTION_UP:
                    inputs = it.getUpInputs();
                    break;
                default:
                    break;
            }
            // A matched button with no input list for this action, or a null list, still falls
            // back to normal dispatch; returning true consumes the event.
            if (inputs != null) {
                it.sendInputs(inputs);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String layoutCachePath;
        String orientation;
        // The theme is set before super.onCreate so it applies when the window is created.
        this.setTheme(StyleRes.DarkTheme);
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String action = this.getIntent().getAction();
        Uri uri = this.getIntent().getData();
        Uri data = this.getIntent().getData();
        String path = data == null ? null : data.getPath();

        // Import mode needs a VIEW action and a URI with a path; anything else takes the extras
        // branch.
        if (action != null && uri != null && path != null && Intrinsics.areEqual(action, Intent.ACTION_VIEW)) {
            File file = new File(path);
            String fileName = FileUtils.instance.getFileName(CustomizedLayoutActivity.this, uri);
            boolean isWidget = Intrinsics.areEqual(fileName, "mwl");
            if (Intrinsics.areEqual(fileName, "mlo") || isWidget) {
                // A file opened from inside the layout directory is treated as already imported.
                if (Intrinsics.areEqual(LayoutStore.INSTANCE.getLayoutDir(this).getPath(), file.getParent())) {
                    Toast.makeText(this, StringIds.layout_already_exists, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                InputStream inputStream;
                // A stream that cannot be opened here reaches the import_failed toast used by the
                // other failures.
                try {
                    inputStream = this.getContentResolver().openInputStream(uri);
                } catch (FileNotFoundException | SecurityException e) {
                    e.printStackTrace();
                    Toast.makeText(this, StringIds.import_failed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                //calc sha1 first to check if it is already added
                try {
                // A null stream skips both duplicate checks and goes straight to import.
                if (inputStream != null) {
                    String sha1 = FileUtils.instance.sha1Of(inputStream, isWidget);
                    List<String> list_layout_sha1 = LayoutStore.INSTANCE.listLayoutHashes(this, isWidget);

                    // Only whether a match exists matters; the index is compared against -1 alone.
                    int indexUser = -1;
                    for (int i = 0, k = list_layout_sha1.size(); i < k; ++i) {
                        if (Intrinsics.areEqual(list_layout_sha1.get(i), sha1)) {
                            indexUser = i;
                            break;
                        }
                    }
                    if (indexUser != -1) {
                        Toast.makeText(this, StringIds.layout_already_exists, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }

                    // Bundled hashes are checked against the list for the same kind, widgets or
                    // layouts, as the user check above.
                    List<String> list_layout_sha1_assets = isWidget ? LayoutStore.INSTANCE.listAssetWidgetHashes(this) : LayoutStore.INSTANCE.listAssetLayoutHashes(this);

                    int indexAsset = -1;
                    for (int i = 0, k = list_layout_sha1_assets.size(); i < k; ++i) {
                        if (Intrinsics.areEqual(list_layout_sha1_assets.get(i), sha1)) {
                            indexAsset = i;
                            break;
                        }
                    }
                    if (indexAsset != -1) {
                        Toast.makeText(this, StringIds.layout_already_exists, Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }
                } catch (IOException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Toast.makeText(this, StringIds.import_failed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                try {
                    // Its result is discarded; an exception here aborts before anything is written
                    // to the layout directory.
                    LayoutStore.INSTANCE.loadLayout(this, null, null, uri, isWidget);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, StringIds.import_failed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                try {
                    String baseName = FileUtils.instance.getBaseName(file);
                    String layoutPath = LayoutStore.INSTANCE.getLayoutPath(this);
                    // The extension passed to uniqueFileName matches the kind of file, so widgets
                    // and layouts keep their own suffix.
                    String targetName = layoutPath + (isWidget ? FileUtils.instance.uniqueFileName(layoutPath, baseName, "mwl") : FileUtils.instance.uniqueFileName(layoutPath, baseName, "mlo"));

                    // A fresh stream is opened for the copy instead of reusing the one given to
                    // the hash. If it is null, nothing is written, but the target is still loaded.
                    InputStream copyStream = this.getContentResolver().openInputStream(uri);
                    if (copyStream != null) {
                        FileUtils.instance.writeStreamToFile(copyStream, targetName);
                    }
                    ResourceFile resourceFile = LayoutStore.INSTANCE.loadLayout(this, new File(targetName), null, null, isWidget);
                    // If resourceFile is null, Java string concatenation appends the text null, so
                    // the path is never null here.
                    layoutCachePath = LayoutStore.INSTANCE.getLayoutPath(this) + (resourceFile == null ? null : resourceFile.getSha1());
                    // A null platform does not equal landscape, so the screen is set to portrait.
                    orientation = resourceFile == null ? null : resourceFile.getPlatform();
                    if (!isWidget && resourceFile != null) {
                        String it = resourceFile.getSha1();
                        if (it != null) {
                            // Only layouts, not widgets, register their SHA-1 with LayoutWorker.
                            LayoutWorker.Companion.addLocalName(it);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, StringIds.import_failed, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Toast.makeText(this, StringIds.import_success, Toast.LENGTH_LONG).show();
                // Widgets close right after a successful import; layouts go on to display the
                // imported file.
                if (isWidget)
                    finish();
            } else {
                Toast.makeText(this, StringIds.import_failed, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else {
            Bundle extras = this.getIntent().getExtras();
            // With no extras, the empty orientation gives portrait. With extras but no orientation
            // key, the default of landscape applies.
            if (extras == null) {
                layoutCachePath = null;
                orientation = "";
            } else {
                layoutCachePath = extras.getString("layout_cache_path", null);
                orientation = extras.getString("orientation", "landscape");
            }
        }

        // Vibration defaults to on when the preference has never been set.
        boolean vib = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_vibrate", true);
        RatioControlView.Companion.initVibration(this, vib);
        if (Intrinsics.areEqual(orientation, "landscape")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The content view is inflated after the orientation request, so the layout view is
        // created under the requested orientation.
        ViewDataBinding binding = DataBindingUtil.setContentView(this, LayoutIds.activity_customized_layout);
        if (layoutCachePath != null) {
            try {
                ((RatioLayoutBinding) binding).ratioLayout.setLayoutCachePath(layoutCachePath);
            } catch (Exception e) {
                // finish is called without returning, so the binding field below is still assigned
                // for the closing activity.
                e.printStackTrace();
                Toast.makeText(this, this.getText(StringIds.import_failed) + "(" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        this.binding = (RatioLayoutBinding) binding;
    }

    @Override
    protected void onDestroy() {
        // The cache is cleared asynchronously before the superclass teardown.
        FileUtils.instance.clearCacheAsync(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground hides the bars again, since leaving and resuming can show
        // them.
        scheduleDelayedHide();
    }



}
