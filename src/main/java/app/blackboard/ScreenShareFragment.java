/*
 * Lets the user start and stop screen projection through ScreenProjectorService. onCreate binds
 * the service, and once it connects the fragment installs a state listener and refreshes the
 * button and effect label. A click either stops a running projection or asks the system for
 * screen-capture consent, which onActivityResult stores before starting the service. When the
 * service reports onStarted, the stored result code, Intent and imageRatio go to startProjection.
 * onDestroy unbinds.
 */
package app.blackboard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import app.connection2.AdManager;
import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.ViewIds;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.utilitytools.ScreenProjectorService;

import kotlin.jvm.internal.DefaultConstructorMarker;

import main.MainActivity;

public final class ScreenShareFragment extends Fragment {
    /**
     * Matched in onActivityResult to tell the screen-capture consent result apart from other
     * activity results.
     */
    private static final int REQUEST_CODE_SCREEN_CAPTURE = 1;
    /**
     * Scale passed to startProjection; applyEffectPreference sets it to 1.0, 0.5, 0.25 or a stored
     * custom value, and it stays 1.0 until a preference is applied.
     */
    private float imageRatio = 1.0f;
    /**
     * Non-null only between a connection whose binder is a ScreenProjectorService.LocalBinder and
     * a disconnect; while null, clicks that pass the connection check do nothing.
     */
    private ScreenProjectorService projectorService;
    /**
     * Consent Intent saved by onActivityResult and read by onStarted; while it is null, onStarted
     * starts no projection.
     */
    private Intent resultData;
    private int resultCode;
    /**
     * True from the bindService call until unbindService runs, so each bind is undone at most
     * once.
     */
    private boolean serviceBound;

    static {
        new Companion(null);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ScreenProjectorService.LocalBinder binder;
            ScreenShareFragment screenShareFragment = ScreenShareFragment.this;

            ScreenProjectorService screenProjectorService = null;
            // Any other binder type leaves projectorService null, so no state listener is
            // installed, though the controls are still refreshed below.
            if (service instanceof ScreenProjectorService.LocalBinder) {
                binder = (ScreenProjectorService.LocalBinder) service;
            } else {
                binder = null;
            }
            if (binder != null) {
                screenProjectorService = binder.getService();
            }
            screenShareFragment.projectorService = screenProjectorService;
            ScreenProjectorService screenProjectorService2 = ScreenShareFragment.this.projectorService;
            if (screenProjectorService2 != null) {
                screenProjectorService2.setStateListener(new ScreenProjectorService.ProjectorStateListener() {

                    @Override
                    public void onStartResult(boolean success) {
                        View rootView;
                        ImageButton projectorButton;
                        Context context = ScreenShareFragment.this.getContext();
                        // Nothing changes, not even the preview, when getContext() returns null.
                        if (context == null) {
                            return;
                        }
                        // Success swaps the button to the stop icon and failure shows a toast; in
                        // both cases the preview that onActivityResult showed is hidden again.
                        if (success) {
                            rootView = ScreenShareFragment.this.getView();
                            if (rootView != null && (projectorButton = (ImageButton) rootView.findViewById(ViewIds.projectorButton)) != null) {
                                projectorButton.setImageResource(DrawableRes.ic_stop);
                            }
                        }
                        else {
                            Toast.makeText(context, StringIds.projectorStartFailed, Toast.LENGTH_SHORT).show();
                        }
                        ScreenShareFragment.this.setPreviewVisible(false);
                    }

                    @Override
                    public void onStopped() {
                        ImageButton projectorButton;
                        View rootView = ScreenShareFragment.this.getView();
                        if (rootView != null && (projectorButton = (ImageButton) rootView.findViewById(ViewIds.projectorButton)) != null) {
                            projectorButton.setImageResource(DrawableRes.ic_start);
                        }
                        ScreenShareFragment.this.setPreviewVisible(false);
                    }

                    @Override
                    public void onStarted() {
                        ScreenProjectorService screenProjectorService;
                        Intent data = ScreenShareFragment.this.resultData;
                        if (data != null) {
                            ScreenShareFragment fragment = ScreenShareFragment.this;
                            screenProjectorService = fragment.projectorService;
                            if (screenProjectorService != null) {
                                screenProjectorService.startProjection(fragment.imageRatio, fragment.resultCode, data);
                            }
                        }
                    }
                });
            }
            // Refreshing now lets the icon reflect isEncoding of the connected service;
            // bindControls returns at once if the view has not been created yet.
            View view = ScreenShareFragment.this.getView();
            ScreenShareFragment.this.bindControls(view);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, clicks that pass the connection check are ignored until the service
            // connects again.
            ScreenShareFragment.this.projectorService = null;
        }
    };

    public ScreenShareFragment() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Maps the stored effect choice to imageRatio, for example "medium" gives 0.5 and "low" gives
     * 0.25. "customize" reads screenshare_effect_imgratio only when AdManager.isCustomizeUnlocked
     * allows it and otherwise falls back to 1.0; an unknown string leaves imageRatio as it was.
     */
    private void applyEffectPreference(SharedPreferences sharedPreferences, String value) {
        float factor;
        switch (value) {
            case "high":
                factor = 1.0f;
                this.imageRatio = factor;
                return;
            case "medium":
                factor = 0.5f;
                this.imageRatio = factor;
                return;
            case "low":
                factor = 0.25f;
                this.imageRatio = factor;
                return;
            case "customize":
                if (AdManager.isCustomizeUnlocked(this.getContext())) {
                    factor = sharedPreferences.getFloat("screenshare_effect_imgratio", 1.0f);
                    this.imageRatio = factor;
                    return;
                }
                factor = 1.0f;
                this.imageRatio = factor;
                return;
            default:
                break;
        }

    }

    private void bindProjectorService() {
        Context it = this.getContext();
        // Without a context no bind is made and serviceBound stays false, so
        // unbindProjectorService later does nothing.
        if (it == null) {
            return;
        }
        Intent intent = new Intent(it, ScreenProjectorService.class);
        // Binding creates the service if it is not running.
        this.serviceBound = true;
        it.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindProjectorService() {
        Context it;
        // Unbinds whenever a bind was made, whether or not onServiceConnected has run.
        if (!this.serviceBound) {
            return;
        }
        // With no context the flag stays true and this unbind is skipped.
        if ((it = this.getContext()) == null) {
            return;
        }
        this.serviceBound = false;
        it.unbindService(serviceConnection);
    }

    /**
     * The layout must hold both projectorButton and projectorStatus, since their lookups are used
     * without null checks. The effect preference is re-read on every call, so a stored "low" sets
     * imageRatio to 0.25 and the label to the effect string followed by ": low".
     */
    private void bindControls(View view) {
        if (view == null) {
            return;
        }
        ImageButton button = view.findViewById(ViewIds.projectorButton);
        Button label = view.findViewById(ViewIds.projectorStatus);
        button.setEnabled(true);
        ScreenProjectorService service = projectorService;
        // 1 only when a service is connected and encoding, which selects the stop icon; otherwise
        // the start icon is used.
        int imageResource = ((service != null) && service != null) && (service.isEncoding() == true) ? 1 : 0;
        if (imageResource != 0) {
            imageResource = DrawableRes.ic_stop;
        } else {
            imageResource = DrawableRes.ic_start;
        }
        button.setImageResource(imageResource);
        button.setOnClickListener(view_ -> onProjectorButtonClick(this, view_));

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String value = sp.getString("screenshare_effect_list_preference", "high");
        applyEffectPreference(sp, value);
        label.setText(getString(StringIds.effectLabel)+ ": "+ value);

    }

    /**
     * Without an active connection, a MainActivity host shakes a view and nothing else happens.
     * With a connected service, a running projection is stopped and otherwise the system consent
     * screen is launched; with no service the click is ignored.
     */
    private static final void onProjectorButtonClick(ScreenShareFragment fragment, View it) {
        if (!ConnectionMaintainService.Companion.isConnectionActive()) {
            androidx.fragment.app.FragmentActivity activity = fragment.getActivity();
            MainActivity mainActivity = null;
            if ((activity instanceof MainActivity)) {
                mainActivity = (MainActivity) activity;
            }
            if (mainActivity != null) {
                mainActivity.shakeView();
            }
            return;
        }

        ScreenProjectorService service = fragment.projectorService;
        if (service != null) {
            if (service.isEncoding()) {
                fragment.setPreviewVisible(true);
                service.stopProjection();
            }
            else {
                MediaProjectionManager manager = service.getProjectionManager();
                if (manager != null) {
                    Intent intent = manager.createScreenCaptureIntent();
                    // The user's answer arrives in onActivityResult under
                    // REQUEST_CODE_SCREEN_CAPTURE; a null manager means no request is made.
                    fragment.startActivityForResult(intent, REQUEST_CODE_SCREEN_CAPTURE);
                }
            }
        }
    }

    /**
     * Does nothing when the view or the container is missing; hiding uses GONE, so the container
     * takes no layout space.
     */
    private void setPreviewVisible(boolean visible) {
        View previewContainer;
        View rootView = this.getView();
        if (rootView == null) {
            previewContainer = null;
        }
        else {
            previewContainer = rootView.findViewById(ViewIds.previewContainer);
        }
        if (previewContainer == null) {
            return;
        }
        previewContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bind in onCreate, so the binding spans the fragment's lifetime rather
        // than its view's.
        this.unbindProjectorService();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
        // Any result other than Activity.RESULT_OK shows the denial toast and stores nothing.
        if (requestCode == REQUEST_CODE_SCREEN_CAPTURE) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this.getActivity(), StringIds.captureDenied, Toast.LENGTH_SHORT).show();
                return;
            } else {
                // The consent is stored before the service is started because onStarted reads it
                // to begin the projection.
                this.setPreviewVisible(true);
                this.resultCode = resultCode;
                this.resultData = data;

                Intent intent = new Intent(this.getContext(), ScreenProjectorService.class);
                // From Android O (API 26) the service is launched with startForegroundService, and
                // older versions use startService; a null context skips the start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Context context = this.getContext();
                    if (context != null) {
                        context.startForegroundService(intent);
                    }
                }
                else {
                    Context context = this.getContext();
                    if (context != null) {
                        context.startService(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.bindProjectorService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; if the
        // service is not connected yet, projectorService is null and the start icon shows until
        // onServiceConnected calls bindControls again.
        View view = inflater.inflate(LayoutIds.screenShareLayout, container, false);
        this.bindControls(view);
        return view;

    }
}
