/*
 * Screen sharing tab that drives a ScreenProjectorService through a bound connection. The fragment
 * binds when created and when it becomes visible, and unbinds when hidden or destroyed. On
 * connection it installs a state listener and rebuilds the controls. The play/pause button either
 * stops an active projection or asks the system for screen capture consent; after consent,
 * onActivityResult starts projection with the scale taken from the quality preference. Service
 * callbacks switch the button icon and hide the progress bar, which is shown while a start or stop
 * is pending.
 */
package projector.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.presentation.ModeListActivity;
import com.zenrimex.presentation.R;
import com.zenrimex.utilitytools.ScreenProjectorService;

public class ScreenShareFragment extends Fragment {

    /**
     * Fraction of the screen size used for capture, set from the preference in setupControls; it
     * stays 0.5 until a known quality value is read.
     */
    private float captureScale = 0.5f;

    /**
     * Set in onServiceConnected and cleared in unbindProjectorService; the click handler and
     * onActivityResult check it before use.
     */
    private ScreenProjectorService projectorService;
    /**
     * Holds the return value of bindService, so unbindService is called only after a bind.
     */
    private boolean serviceBound;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The listener is installed on each connection, then the controls are rebuilt so the
            // icon matches whether the service is already encoding.
            projectorService = ((ScreenProjectorService.LocalBinder) iBinder).getService();
            projectorService.setStateListener(new ScreenProjectorService.ProjectorStateListener() {
                @Override
                public void onStarted() {

                }

                @Override
                public void onStartResult(boolean succeed) {
                    // On success the service is also started, not only bound, so under Android's
                    // service rules it keeps running after this fragment unbinds until it is
                    // stopped. The view may be gone by this time, hence the null checks.
                    if (succeed) {
                        getContext().startService(new Intent(getContext(), ScreenProjectorService.class));
                        View view = getView();
                        if (view != null) {
                            ImageButton controlBtn = view.findViewById(R.id.control);
                            controlBtn.setImageResource(R.drawable.ic_pause_white_36px);
                        }
                    } else {
                        if (getContext() != null) {
                            Toast.makeText(getContext(), R.string.sharescreen_initfailed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    showProgress(false);
                }

                @Override
                public void onStopped() {
                    View view = getView();
                    if (view != null) {
                        ImageButton controlBtn = view.findViewById(R.id.control);
                        controlBtn.setImageResource(R.drawable.ic_play_circle_outline_white_36px);
                    }
                    showProgress(false);
                }
            });
            View view = getView();
            setupControls(view);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Maps the preference value to captureScale: low gives 0.25, medium 0.5 and high 1.0. Any
     * other string leaves the previous scale, so an unknown value on first run keeps 0.5.
     */
    private void applyQualityPreference(String quality) {
        switch (quality) {
            case "low":
                captureScale = 0.25f;
                break;
            case "medium":
                captureScale = 0.5f;
                break;
            case "high":
                captureScale = 1.0f;
                break;
            default:
                break;
        }
    }

    /**
     * Binds only while no service is held; BIND_AUTO_CREATE creates the service if it is not
     * running. The service object arrives later, in onServiceConnected.
     */
    private void bindProjectorService() {
        Context context = getContext();
        if (context != null) {
            if (projectorService == null) {
                Intent intent = new Intent(getContext(), ScreenProjectorService.class);
                serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Unbinds only when a bind was made. Clearing projectorService allows a later
     * bind.
     */
    private void unbindProjectorService() {
        Context context = getContext();
        if (context != null) {
            if (serviceBound) {
                context.unbindService(serviceConnection);
                serviceBound = false;
                projectorService = null;
            }
        }
    }

    /**
     * Called from onCreateView and again on connection, because the service may not be there when
     * the view is created. Each call replaces the click listener and reads the quality preference
     * again.
     */
    private void setupControls(View view) {
        if (view != null) {
            ImageButton controlBtn = view.findViewById(R.id.control);
            Button videoSettingBtn = view.findViewById(R.id.ss_video_settings);

            controlBtn.setEnabled(true);
            // Shows the pause icon while encoding and the play icon otherwise, including when no
            // service is bound yet.
            if (projectorService != null && projectorService.isEncoding()) {
                controlBtn.setImageResource(R.drawable.ic_pause_white_36px);
            } else {
                controlBtn.setImageResource(R.drawable.ic_play_circle_outline_white_36px);
            }

            controlBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ConnectionMaintainService.Companion.isConnected()) {
                        FragmentActivity parentActivity = getActivity();
                        if (parentActivity != null && parentActivity instanceof ModeListActivity) {
                            ((ModeListActivity) parentActivity).shakeConnectionButton();
                        }
                        showActivityMessage(R.string.lostconnection, 0);
                        return;
                    }
                    // With no bound service the tap does nothing. Stopping shows progress until
                    // onStopped arrives; starting first goes through the system consent screen.
                    if (projectorService != null) {
                        if (projectorService.isEncoding()) {
                            showProgress(true);
                            projectorService.stopProjection();
                        } else {
                            MediaProjectionManager projectionManager = projectorService.getProjectionManager();
                            if (projectionManager != null) {
                                Intent captureIntent = projectionManager.createScreenCaptureIntent();
                                // Request code 1 is handled in onActivityResult
                                startActivityForResult(captureIntent, 1);
                            }
                        }
                    }
                }
            });
            // The stored value is shown as is on the settings button; with nothing saved it reads
            // medium.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            String effectPref = sharedPref.getString("screen_project_effect_list_preference", "medium");
            applyQualityPreference(effectPref);
            videoSettingBtn.setText(getString(R.string.sharescreen_effect) + ": " + effectPref);
        }
    }

    private void showProgress(boolean visible) {
        View view = getView();
        if (view != null) {
            View progress = view.findViewById(R.id.progress_bar);
            // GONE rather than INVISIBLE, so the bar takes no space while hidden.
            progress.setVisibility((visible) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a ModeListActivity host can show the message; otherwise nothing happens.
     */
    private void showActivityMessage(int message, int duration) {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity != null && parentActivity instanceof ModeListActivity) {
            ((ModeListActivity) parentActivity).showSnackbar(message, duration);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindProjectorService();
    }

    /**
     * Pager visibility drives the binding. Becoming visible binds; becoming hidden unbinds and
     * drops the service reference, so a later return binds again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e("ds", "setUserVisibleHint: " + isVisibleToUser);
        if (isVisibleToUser) {
            bindProjectorService();
        } else {
            unbindProjectorService();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the capture consent request from the click handler. A refusal shows a toast.
        // On consent, the result code and data go to the service with the current scale, and
        // progress stays visible until onStartResult.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(getActivity(), R.string.screen_capture_permission_request_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            if (projectorService != null) {
                showProgress(true);
                projectorService.startProjection(captureScale, resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds early so the service may be ready before the tab is shown; bindProjectorService
        // skips the call when a service is already held.
        bindProjectorService();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screenshare, container, false);
        setupControls(view);
        return view;
    }
}
