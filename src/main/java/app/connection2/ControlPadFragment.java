/*
 * Drives the bottom control bar: five buttons open the more dialog, toggle the soft keyboard,
 * toggle the gyro mouse, toggle fullscreen and capture a photo, and a horizontal list shows
 * widgets read from the TouchPadFragment found for this fragment. The keyboard, gyro and camera
 * actions first check ConnectionMaintainService; with no active connection they only shake the
 * main view and broadcast a need-connection action. The camera path runs checkCameraPermission,
 * possibly a rationale dialog and a request with code 5, then startCameraCapture, which sets
 * photoPath through createImageFile before launching the camera with code 2. onActivityResult then
 * broadcasts a media scan and hands photoPath to PhotoUploadTask, which reports through the
 * loading bar and MainActivity snackbars.
 */
package app.connection2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenrimex.controls.ResourceFile;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;

import main.MainActivity;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.connection.ServerInfo;
import app.connection.SocketConnection;
import app.connection.UdpConnection;

import p6.SensorControl;
import p6.SensorHelper;

import app.joystick.LayoutStore;

import app.binding.ButtonListBaseBinding;

/**
 * Bottom control bar. The button field names don't match their actions: playButton opens the
 * "more" dialog, backButton toggles the soft keyboard, deleteButton toggles the gyro mouse,
 * moreButton toggles fullscreen and editButton takes a photo to upload. The horizontal list shows
 * the widgets of the TouchPadFragment that TouchPadFragment.Companion.find returns for
 * this fragment.
 */
public final class ControlPadFragment extends Fragment {
    /**
     * Gives the lookup and factory helpers; the marker constructor only delegates to the private
     * one.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Created in onCreate with gyroListener, so it is null only before onCreate has run; the gyro
     * button starts and stops it, and onPause stops it.
     */
    @Nullable
    private SensorHelper sensorHelper;
    /**
     * Receives the gyroscope readings once sensorHelper is started and turns them into mouse
     * movement.
     */
    private final GyroListener gyroListener = new GyroListener();

    /**
     * Absolute path of the file the camera writes into. createImageFile sets it,
     * onSaveInstanceState and onCreate carry it across recreation under the photo_path key, and
     * onActivityResult reads it for the scan and the upload.
     */
    @Nullable
    private String photoPath;

    /**
     * Set at the end of onCreateView; the adapter's click handler reaches the item list through it
     * and does nothing while it is null.
     */
    @Nullable
    private ButtonListBaseBinding binding;

    /**
     * Replaced with a new adapter on each onCreateView; the list is given it through getAdapter.
     */
    @Nullable
    private ControlAdapter adapter;

    /* ---------------- Static helpers ---------------- */

    private static void dispatchEvent(ControlPadFragment fragment, int stringEventId, int intArg) {
        // Lets the static click handlers and the static upload task show a snackbar through the
        // fragment's MainActivity.
        fragment.sendEvent(stringEventId, intArg);
    }

    /* ---------------- Fragment overrides ---------------- */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once per fragment instance, so the running state of the gyro belongs to this
        // fragment and survives view recreation.
        this.sensorHelper = new SensorHelper(getActivity(), this.gyroListener);
        // Restores the path written before the camera launched, so that onActivityResult, which
        // may reach a recreated fragment, still knows which file to scan and upload.
        if (savedInstanceState != null) {
            this.photoPath = savedInstanceState.getString("photo_path");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves photoPath under the same key onCreate reads back.
        outState.putString("photo_path", this.photoPath);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // Inflated without attaching to the container, since the fragment manager attaches the
        // returned root itself.
        ButtonListBaseBinding fresh = ButtonListBaseBinding.inflate(inflater, container, false);
        // Lets data-binding expressions in the layout observe LiveData with this fragment's
        // lifecycle.
        fresh.setLifecycleOwner(this);

        // Buttons
        fresh.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                showMoreDialog(ControlPadFragment.this, view);
            }
        });

        fresh.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                toggleKeyboard(ControlPadFragment.this, view);
            }
        });

        fresh.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // toggleButtonColor starts or stops the gyro mouse and tints this button to show
                // whether it runs.
                toggleButtonColor(ControlPadFragment.this, view);
            }
        });

        fresh.moreButton.setOnClickListener(new View.OnClickListener() {
            // Tracks the fullscreen state the activity last reported; it decides which icon the
            // next click sets.
            private boolean toggled;

            @Override
            public void onClick(View view) {
                VectorDrawableCompat vectorDrawableCompat;
                ImageButton button;
                // The icon is switched before the activity is asked. If the host is not
                // MainActivity or returns null, the icon has still changed while toggled keeps its
                // old value.
                if (!this.toggled) {
                    vectorDrawableCompat = VectorDrawableCompat.create(
                            ControlPadFragment.this.getResources(),
                            DrawableRes.fullscreen_active,
                            null
                    );
                    // A missing drawable or context ends the click here, before fullscreen is
                    // toggled.
                    if (vectorDrawableCompat == null) {
                        return;
                    }
                    Context context = ControlPadFragment.this.getContext();
                    if (context == null) {
                        return;
                    }
                    // Tints the active icon with the highlight colour to mark fullscreen as on.
                    vectorDrawableCompat.setColorFilter(
                            ContextCompat.getColor(context, ColorRes.highlight),
                            PorterDuff.Mode.MULTIPLY
                    );
                    ImageButton activeButton;
                    if (view instanceof ImageButton) {
                        activeButton = (ImageButton) view;
                    } else {
                        activeButton = null;
                    }

                    if (activeButton != null) {
                        activeButton.setImageDrawable(vectorDrawableCompat);
                    }
                } else {
                    // The inactive icon is set with no colour filter; no null check is made on
                    // this drawable.
                    vectorDrawableCompat = VectorDrawableCompat.create(
                            ControlPadFragment.this.getResources(),
                            DrawableRes.fullscreen_inactive,
                            null
                    );
                    if (view instanceof ImageButton) {
                        button = (ImageButton) view;
                    } else {
                        button = null;
                    }

                    if (button != null) {
                        button.setImageDrawable(vectorDrawableCompat);
                    }
                }

                FragmentActivity activity = ControlPadFragment.this.getActivity();
                Boolean fullscreen = null;
                MainActivity mainActivity;
                if (activity instanceof MainActivity) {
                    mainActivity = (MainActivity) activity;
                } else {
                    mainActivity = null;
                }

                if (mainActivity != null) {
                    fullscreen = mainActivity.toggleFullscreen();
                }

                // Only a reported state updates toggled; a non-MainActivity host leaves the flag
                // as it was.
                if (fullscreen == null) {
                    return;
                }

                // Keeps the activity's answer so the next click picks the icon that matches the
                // real state.
                this.toggled = fullscreen;
            }
        });

        fresh.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onCameraClick(ControlPadFragment.this, view);
            }
        });

        // Observing with the view lifecycle owner drops the observer when the view is destroyed,
        // so a recreated view does not collect duplicate callbacks. The emitted mode itself is not
        // used; each change makes updateCameraVisibility query the local connection.
        ConnectionMaintainService.Companion.getConnectionMode().observe(
                this.getViewLifecycleOwner(),
                new Observer<ConnectionType>() {
                    @Override
                    public final void onChanged(ConnectionType connectionType) {
                        updateCameraVisibility(fresh, connectionType);
                    }
                });

        // The list is not reversed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity(), LinearLayoutManager.HORIZONTAL, false);
        fresh.itemList.setLayoutManager(layoutManager);

        // Its item count and rows are read from the TouchPadFragment on every call, so the list
        // keeps no copy of the widgets.
        this.adapter = new ControlPadFragment.ControlAdapter();
        fresh.itemList.setAdapter(this.getAdapter());

        // Stored only after the listeners and list are set up.
        this.binding = fresh;
        return fresh.getRoot();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Context context = this.getContext();
        // Request code 2 matches startCameraCapture. photoPath was
        // set by createImageFile before the camera was launched. The media scan is broadcast
        // before the upload task starts.
        if (context != null && resultCode == Activity.RESULT_OK && requestCode == 2) {
            // The scan broadcast uses photoPath before the upload task reads the same path.
            this.scanMediaFile(context);
            // The task holds the fragment only weakly, so a fragment destroyed during the upload
            // is not kept alive and its UI updates are skipped.
            ControlPadFragment.PhotoUploadTask uploadTask = new ControlPadFragment.PhotoUploadTask(this);
            uploadTask.execute(this.photoPath);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SensorControl sensor = this.sensorHelper;
        // The gyro is stopped whenever the fragment pauses, and the button tint is cleared so the
        // icon matches the stopped sensor; nothing in this method starts it again.
        if (sensor != null && sensor.isRunning()) {
            sensor.stop();
            View rootView = getView();
            ImageButton gyroButton;
            if (rootView == null) {
                gyroButton = null;
            } else {
                // Looked up by id because onPause has no click view; deleteButton is the gyro
                // toggle.
                View buttonView = rootView.findViewById(ViewIds.deleteButton);
                if (buttonView instanceof ImageButton) {
                    gyroButton = (ImageButton) buttonView;
                } else {
                    gyroButton = null;
                }
            }

            if (gyroButton != null) {
                gyroButton.clearColorFilter();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts true and turns false only for an empty grantResults, which guards the
        // grantResults[0] read below.
        boolean hasResults = true;
        // Code 5 matches both permission requests. An empty grantResults counts as a denial.
        if (requestCode == 5) {
            Context context = this.getContext();
            if (context != null) {
                if (grantResults.length == 0) {
                    hasResults = false;
                }

                if (!hasResults || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    dispatchEvent(this, StringRes.camera_permission_denied, 0);
                    return;
                }

                // The permission was just granted, so the camera starts without another
                // checkCameraPermission call.
                this.startCameraCapture(context);
            }
        }
    }

    /* ---------------- Public accessors ---------------- */

    @Nullable
    public final ButtonListBaseBinding getBinding() {
        // Null until onCreateView has run.
        return this.binding;
    }

    @Nullable
    public final ControlPadFragment.ControlAdapter getAdapter() {
        return this.adapter;
    }

    public final void setAdapter(@Nullable ControlPadFragment.ControlAdapter adapter) {
        // Replacing the adapter here does not attach it to the list; only onCreateView does that.
        this.adapter = adapter;
    }

    /* ---------------- Private helpers ---------------- */

    private final void startCameraCapture(Context context) {
        // Only an IOException from createImageFile is caught; it is logged and no camera starts.
        try {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            // Returns before any file is created when no activity handles the capture intent.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                return;
            }
            // createImageFile sets photoPath as a side effect, and onActivityResult depends on
            // that value.
            File f = this.createImageFile(context);
            Intent intent2 = intent;
            // The camera writes the full image into this
            // file. The authority has to match the one declared for the FileProvider, or
            // getUriForFile throws.
            intent2.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                            context,
                            Intrinsics.stringPlus(context.getApplicationInfo().packageName, ".fileProvider"),
                            f
                    )
            );
            // Code 2 is the value onActivityResult checks before scanning and uploading.
            this.startActivityForResult(intent, 2);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final void scanMediaFile(Context context) {
        // Does nothing when no photo path is known.
        if (this.photoPath != null) {
            // Asks the media scanner to index the captured file; Uri.fromFile turns the absolute
            // path into a file URI.
            Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            Uri fileUri = Uri.fromFile(new File(this.photoPath));
            Intent scanIntent = mediaScanIntent;
            scanIntent.setData(fileUri);
            Context context2 = context;
            Intent broadcastIntent = scanIntent;
            context2.sendBroadcast(broadcastIntent);
        }
    }

    private final boolean checkCameraPermission(Context context) {
        boolean granted;
        // A result other than 0, the granted value, starts the request flow and returns false; the
        // camera then starts later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") != 0) {
            boolean showRationale;
            // True when the user has denied before without blocking further prompts; then a dialog
            // explains first and its OK button sends the request.
            if (this.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                showRationale = true;
            } else {
                showRationale = false;
            }

            if (showRationale) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(StringRes.camera_permission_title)
                        .setMessage(StringRes.camera_permission_rationale)
                        .setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                onRationaleConfirmed(ControlPadFragment.this, dialog, which);
                            }
                        });
                AlertDialog dialog = builder.create();

                dialog.show();
            } else {
                // Code 5 is the value onRequestPermissionsResult checks.
                this.requestPermissions(new String[]{"android.permission.CAMERA"}, 5);
            }

            granted = false;
        } else {
            // Already granted, so the caller starts the camera at once.
            granted = true;
        }

        return granted;
    }

    // Click handlers

    private static void onCameraClick(ControlPadFragment fragment, View view) {
        // Without an active connection the click only shakes the view and broadcasts the
        // need-connection action; the camera never opens.
        boolean connectionActive = ConnectionMaintainService.Companion.isConnectionActive();
        if (!connectionActive) {
            FragmentActivity activity = fragment.getActivity();
            MainActivity mainActivity;
            if (activity instanceof MainActivity) {
                mainActivity = (MainActivity) activity;
            } else {
                mainActivity = null;
            }

            if (mainActivity != null) {
                mainActivity.shakeView();
            }

            Context context = fragment.getContext();
            if (context != null) {
                context.sendBroadcast(new Intent("com.zenrimex.showNeedConnectionMsg"));
            }
            return;
        }

        // The camera also needs the local UDP link, which the upload uses; without it a snackbar
        // asks for a LAN connection.
        UdpConnection connection = ConnectionMaintainService.Companion.getLocalConnection();
        boolean connected = connection != null && connection.isConnected();

        if (connected) {
            Context ctx = fragment.getContext();
            if (ctx != null) {
                Context callbackCtx = ctx;
                // The camera starts here only if the permission is already held; otherwise
                // checkCameraPermission has begun a request or a rationale dialog.
                if (fragment.checkCameraPermission(callbackCtx)) {
                    fragment.startCameraCapture(callbackCtx);
                }
            }
        } else {
            FragmentActivity activity = fragment.getActivity();
            MainActivity main;
            if (activity instanceof MainActivity) {
                main = (MainActivity) activity;
            } else {
                main = null;
            }

            if (main != null) {
                main.showSnackbar(StringRes.lan_connection_required, 0);
            }
        }
    }

    private static void showMoreDialog(ControlPadFragment fragment, View view) {
        // Shows the more dialog on the activity's fragment manager under a fixed tag; a detached
        // fragment does nothing.
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            FragmentManager manager = activity.getSupportFragmentManager();
            if (manager != null) {
                TouchPadMoreFragment.Companion.newInstance().show(manager, "layout_more_fragment");
            }
        }
    }

    private static void toggleKeyboard(ControlPadFragment fragment, View view) {
        // Same connection gate as the camera and gyro actions.
        boolean connectionActive = ConnectionMaintainService.Companion.isConnectionActive();
        if (!connectionActive) {
            Object currentActivity = fragment.getActivity();
            MainActivity mainActivity;
            if (currentActivity instanceof MainActivity) {
                mainActivity = (MainActivity) currentActivity;
            } else {
                mainActivity = null;
            }

            if (mainActivity != null) {
                mainActivity.shakeView();
            }

            Context context = fragment.getContext();
            if (context != null) {
                Context ctx = context;
                Intent intent = new Intent("com.zenrimex.showNeedConnectionMsg");
                ctx.sendBroadcast(intent);
            }
        } else {
            Activity activity = fragment.getActivity();
            Object service;
            if (activity == null) {
                service = null;
            } else {
                // input_method is the input method service name; any other result leaves imm null.
                service = activity.getSystemService("input_method");
            }

            InputMethodManager imm;
            if (service instanceof InputMethodManager) {
                imm = (InputMethodManager) service;
            } else {
                imm = null;
            }

            Activity focusActivity = fragment.getActivity();
            if (focusActivity != null) {
                // Focuses the activity's keyboard_input view first so typed keys go to it.
                View container = focusActivity.findViewById(id.keyboard_input);
                if (container != null) {
                    container.requestFocus();
                }
            }

            if (imm != null) {
                Activity tokenActivity = fragment.getActivity();
                IBinder windowToken;
                if (tokenActivity == null) {
                    windowToken = null;
                } else {
                    View inputView = tokenActivity.findViewById(id.keyboard_input);
                    if (inputView == null) {
                        windowToken = null;
                    } else {
                        windowToken = inputView.getWindowToken();
                    }
                }

                // Shows the soft keyboard if hidden and hides it if shown, with default flags; the
                // token is null when the activity or the view is missing.
                imm.toggleSoftInputFromWindow(windowToken, 0, 0);
            }
        }
    }

    private static void toggleButtonColor(ControlPadFragment fragment, View view) {
        boolean connectionActive = ConnectionMaintainService.Companion.isConnectionActive();
        if (!connectionActive) {
            FragmentActivity activity = fragment.getActivity();
            MainActivity mainActivity;
            if (activity instanceof MainActivity) {
                mainActivity = (MainActivity) activity;
            } else {
                mainActivity = null;
            }

            if (mainActivity != null) {
                mainActivity.shakeView();
            }

            Context context = fragment.getContext();
            if (context != null) {
                context.sendBroadcast(new Intent("com.zenrimex.showNeedConnectionMsg"));
            }
        } else {
            // A running sensor is stopped and the tint cleared; a stopped one is started and
            // tinted with the highlight colour; if start returns false a snackbar reports the
            // gyroscope as unavailable.
            SensorControl sensor = fragment.sensorHelper;
            if (sensor != null) {
                if (sensor.isRunning()) {
                    sensor.stop();
                    ImageButton imageButton;
                    if (view instanceof ImageButton) {
                        imageButton = (ImageButton) view;
                    } else {
                        imageButton = null;
                    }

                    if (imageButton != null) {
                        imageButton.clearColorFilter();
                    }
                } else if (sensor.start()) {
                    Context context = fragment.getContext();
                    if (context != null) {
                        ImageButton imageButton;
                        if (view instanceof ImageButton) {
                            imageButton = (ImageButton) view;
                        } else {
                            imageButton = null;
                        }

                        if (imageButton != null) {
                            imageButton.setColorFilter(ContextCompat.getColor(context, ColorRes.highlight));
                        }
                    }
                } else {
                    dispatchEvent(fragment, StringRes.gyroscope_unavailable, 0);
                }
            }
        }
    }

    // Shows the camera button only while the local connection is up
    private static void updateCameraVisibility(ButtonListBaseBinding binding, ConnectionType connectionType) {
        // The connectionType argument is not read; the local connection is queried directly on
        // each call.
        UdpConnection connection = ConnectionMaintainService.Companion.getLocalConnection();
        boolean connected = connection != null && connection.isConnected();
        ImageButton cameraButton = binding.editButton;
        if (connected) {
            // The hidden button is GONE, so it takes no space in the
            // bar.
            cameraButton.setVisibility(View.VISIBLE);
        } else {
            cameraButton.setVisibility(View.GONE);
        }
    }

    private final void sendEvent(int stringId, int intValue) {
        // Does nothing if the host is not MainActivity, including after detach when getActivity
        // returns null.
        FragmentActivity activity = this.getActivity();
        MainActivity mainActivity;
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        } else {
            mainActivity = null;
        }

        if (mainActivity != null) {
            mainActivity.showSnackbar(stringId, intValue);
        }
    }

    private static final void onRationaleConfirmed(ControlPadFragment fragment, DialogInterface dialog, int which) {
        // Sends the same code 5 request once the rationale is confirmed; the dialog has only a
        // positive button, so which is not checked.
        fragment.requestPermissions(new String[]{"android.permission.CAMERA"}, 5);
    }

    private final File createImageFile(Context context) throws IOException {
        // The prefix is JPEG_ plus the local time in yyyyMMdd_HHmmss form plus an underscore;
        // createTempFile then adds a generated part and the .jpg suffix, so two shots in the same
        // second still get distinct files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = Intrinsics.stringPlus("JPEG_", timeStamp);
        imageFileName = Intrinsics.stringPlus(imageFileName, "_");
        // getExternalFilesDir returns null when external storage is unavailable, and
        // createTempFile then uses the default temporary directory.
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Recorded before returning, so the path is already saved when the camera activity is
        // launched.
        this.photoPath = image.getAbsolutePath();
        return image;
    }

    /* ---------------- Companion ---------------- */

    public static final class Companion {
        private Companion() {}

        @Nullable
        public final ControlPadFragment findInstance(@NonNull Fragment fragment) {
            try {
                // Finds the bar by the tag tp_tb_frg in the activity's fragment manager;
                // requireActivity throws IllegalStateException when detached, which is logged and
                // turned into null.
                Fragment found = fragment.requireActivity().getSupportFragmentManager().findFragmentByTag("tp_tb_frg");
                ControlPadFragment result;
                if (found instanceof ControlPadFragment) {
                    result = (ControlPadFragment) found;
                } else {
                    result = null;
                }

                return result;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return null;
            }
        }

        @NonNull
        public final ControlPadFragment newInstance() {
            return new ControlPadFragment();
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }

    public final class ControlAdapter extends RecyclerView.Adapter<ControlAdapter.ControlViewHolder> implements View.OnClickListener {
        /**
         * -1 means no selection; it mirrors selectedItem and names the row to redraw when the
         * selection moves.
         */
        private int selectedPosition = -1;

        /**
         * Compared with areEqual against each bound widget to pick the highlight; clicking the
         * same widget again clears it.
         */
        @Nullable
        private ResourceFile selectedItem;

        @NonNull
        @Override
        public ControlViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View cell = LayoutInflater.from(parent.getContext()).inflate(layout.widget_list_item, parent, false);
            // The adapter handles all row clicks and finds the row from the clicked view's adapter
            // position.
            cell.setOnClickListener(this);
            return new ControlViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            // Looked up on every call, so the count follows the current widget list; it is 0 when
            // the fragment or the list is missing.
            TouchPadFragment fragment = TouchPadFragment.Companion.find(ControlPadFragment.this);
            if (fragment != null) {
                List<ResourceFile> widgets = fragment.getWidgets();
                if (widgets != null) {
                    count = widgets.size();
                }
            }
            return count;
        }

        @Override
        public void onBindViewHolder(@NonNull ControlAdapter.ControlViewHolder holder, int position) {
            TouchPadFragment fragment =
                    TouchPadFragment.Companion.find(ControlPadFragment.this);
            if (fragment != null) {
                Context context = getContext();
                if (context != null) {
                    List<ResourceFile> widgets = fragment.getWidgets();
                    // Reads the widget from the same list that getItemCount sizes.
                    ResourceFile resourceFragment = widgets != null ? widgets.get(position) : null;
                    if (resourceFragment != null) {
                        // highlight selected
                        ResourceFile selected = selectedItem;
                        // areEqual accepts a null selection, so with nothing selected every row
                        // takes the normal colours.
                        if (Intrinsics.areEqual(resourceFragment, selected)) {
                            holder.getIconView().setColorFilter(ContextCompat.getColor(context, ColorRes.highlight), PorterDuff.Mode.MULTIPLY);
                            holder.getNameView().setTextColor(ContextCompat.getColor(context, ColorRes.highlight));
                        } else {
                            holder.getNameView().setTextColor(ContextCompat.getColor(context, ColorRes.text_normal));
                            holder.getIconView().clearColorFilter();
                        }

                        // Any failure while loading the icon or label is logged and leaves the row
                        // as bound so far; a null sha1 leaves icon and label unchanged.
                        try {
                            String sha1 = resourceFragment.getSha1();
                            if (sha1 != null) {
                                // The sha1 is the key of the stored layout icon; when none is
                                // found the default widget icon is shown.
                                Bitmap icon = LayoutStore.INSTANCE.findLayoutIcon(context, sha1);
                                if (icon == null) {
                                    holder.getIconView().setImageResource(DrawableRes.default_widget_icon);
                                } else {
                                    holder.getIconView().setImageBitmap(icon);
                                }

                                // The widget's version string is shown as the row label.
                                holder.getNameView().setText(resourceFragment.getVersion());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(@NonNull final View v) {
            final TouchPadFragment fragment =
                    TouchPadFragment.Companion.find(ControlPadFragment.this);
            if (fragment != null) {
                ButtonListBaseBinding binding = ControlPadFragment.this.getBinding();
                if (binding != null) {
                    RecyclerView itemList = binding.itemList;
                    if (itemList != null) {
                        int position = itemList.getChildAdapterPosition(v);

                        // NO_POSITION is returned for a view no longer
                        // bound to an adapter position. Such clicks are ignored.
                        if (position != RecyclerView.NO_POSITION) {
                            List<ResourceFile> widgets = fragment.getWidgets();
                            ResourceFile selectedResourceF = widgets != null ? widgets.get(position) : null;
                            if (selectedResourceF != null) {
                                int oldSelectedPosition = this.selectedPosition;

                                // Redraws the previously selected row first so its highlight is
                                // removed.
                                if (oldSelectedPosition != -1) {
                                    notifyItemChanged(oldSelectedPosition);
                                }

                                ResourceFile current = this.selectedItem;
                                // Clicking the selected widget hides the widget container and
                                // clears the selection; any other widget is shown and becomes the
                                // selection.
                                if (Intrinsics.areEqual(selectedResourceF, current)) {
                                    fragment.hideWidgetContainer();
                                    this.selectedItem = null;
                                    this.selectedPosition = -1;
                                } else {
                                    fragment.showWidgetContainer(selectedResourceF);
                                    selectedItem = selectedResourceF;
                                    selectedPosition = position;
                                }

                                // Redraws the new selection. Example: with row 2 selected, a click
                                // on row 5 redraws rows 2 and 5; a second click on row 5 clears
                                // the selection, so only the first notify runs, for row 5.
                                int position3 = this.selectedPosition;
                                if (position3 != -1) {
                                    notifyItemChanged(position3);
                                }
                            }
                        }
                    }
                }
            }
        }

        public final class ControlViewHolder extends RecyclerView.ViewHolder {
            @NonNull
            private ImageView iconView;
            @NonNull
            private TextView nameView;

            public ControlViewHolder(@NonNull View itemView) {
                super(itemView);
                // The casts expect widget_list_item to hold an ImageView widget_icon and a
                // TextView widget_name.
                View findViewById = itemView.findViewById(id.widget_icon);
                this.iconView = (ImageView) findViewById;
                View nameTextView = itemView.findViewById(id.widget_name);
                this.nameView = (TextView) nameTextView;
            }

            @NonNull
            public final ImageView getIconView() {
                return this.iconView;
            }

            @NonNull
            public final TextView getNameView() {
                return this.nameView;
            }
        }

    }

    /**
     * Takes the photo path, publishes the fraction sent, and returns whether the whole file was
     * written.
     */
    public static final class PhotoUploadTask extends AsyncTask<String, Double, Boolean> {
        @NonNull
        private WeakReference<ControlPadFragment> fragmentRef;

        @Nullable
        @Override
        protected Boolean doInBackground(@NonNull String... strings) {
            // Only the first path is used; the lambda forwards each fraction to publishProgress,
            // so onProgressUpdate runs on the main thread.
            return uploadPhoto(new File(strings[0]), progress -> {
                publishProgress(progress);
                return kotlin.Unit.INSTANCE;
            });
        }

        /**
         * Uploads a photo to the PC: request 39 on the main UDP link until the PC acknowledges
         * with 127, then over TCP 28452 the file name, the size as an int and the bytes. Blocks;
         * progress gets the fraction sent.
         */
        public static boolean uploadPhoto(File currentPhotoFile, kotlin.jvm.functions.Function1<Double, kotlin.Unit> progress) {
            // One-byte reply buffer; it starts at 0, so no acknowledgement counts until a reply
            // holds 127.
            byte[] check_message = new byte[]{0};
            byte[] pack = new byte[]{39};
            // Both the UDP link and its server address must exist, or the method returns false
            // without sending.
            UdpConnection udpSocket = ConnectionMaintainService.Companion.getLocalConnection();
            if (udpSocket == null) {
                return false;
            }

            ServerInfo server = udpSocket.getServer();
            InetAddress address = server == null ? null : server.getInetAddress();
            if (address == null) {
                return false;
            }

            // Each readInto waits at most this timeout. A timeout or a reply other than 127 counts
            // as one failed attempt, and the request byte is sent again. After the fifth failed
            // attempt the task gives up. Any
            // other IOException ends the task with false.
            udpSocket.setReceiveTimeout(1000);
            // Example: three timeouts and then a reply of 127 leave retries at 3 and the transfer
            // goes on; five replies other than 127 reach retries 5 and the loop ends with false.
            int retries = 0;

            while (true) {
                // The request byte is written again on every attempt, not only the first.
                udpSocket.write(pack);
                try {
                    udpSocket.readInto(check_message);
                    if (check_message[0] != 127) {
                        ++retries;
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    ++retries;
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }

                boolean aok;
                // 127 means acknowledged; any other value loops back while retries stay below 5.
                if (check_message[0] == 127) {
                    aok = true;
                } else {
                    if (retries < 5) {
                        continue;
                    }

                    Log.e("ds", "dont recv SERVER_ACK after 5 times");
                    aok = false;
                }

                if (aok) {
                    SocketConnection socket = null;
                    FileInputStream fis = null;
                    try {
                        // A new TCP connection to the UDP server's address on port 28452 carries
                        // the file.
                        socket = new SocketConnection(address, 28452);
                        String fileName = currentPhotoFile.getName();
                        socket.writeString(fileName);
                        long file_size = currentPhotoFile.length();
                        // The size is written as an int ahead of the data bytes.
                        socket.writeInt((int) file_size);
                        fis = new FileInputStream(currentPhotoFile);
                        // The file is read and sent in chunks of at most 10240 bytes.
                        byte[] buffer = new byte[10240];

                        long remain_size = file_size;
                        while (remain_size > 0L) {
                            int read = fis.read(buffer);
                            if (read != -1) {
                                remain_size -= (long) read;
                                socket.writeBytes(buffer, read);
                                // Example: a 25000-byte file goes out as 10240, 10240 and 4520
                                // bytes, reporting 0.4096, 0.8192 and 1.0.
                                progress.invoke(1.0D - (double) remain_size / (double) file_size);
                            }
                        }

                        fis.close();
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        try {
                            if (fis != null) {
                                fis.close();
                            }
                            if (socket != null) {
                                socket.close();
                            }
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                        break;
                    }

                    // Reached only after every byte is written and both streams are closed.
                    return true;
                }
                break;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean passed) {
            // Runs on the main thread: hides the loading bar and shows a success or failure
            // snackbar, unless the fragment is gone.
            super.onPostExecute(passed);
            ProgressBar progressBar = null;
            ControlPadFragment fragment = this.fragmentRef.get();
            if (fragment != null && passed != null) {
                View fragView = fragment.getView();
                if (fragView != null) {
                    progressBar = (ProgressBar) fragView.findViewById(ViewIds.loadingBar);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                dispatchEvent(fragment, passed ? StringRes.photo_upload_succeeded : StringRes.photo_upload_failed, 0);
            }
        }

        @Override
        protected void onProgressUpdate(@NonNull Double... values) {
            super.onProgressUpdate(Arrays.copyOf(values, values.length));
            Double value = values[0];
            if (value == null) {
                return;
            }
            double progress = value;
            ControlPadFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                View fragView = fragment.getView();
                if (fragView != null) {
                    ProgressBar pd =
                            (ProgressBar) fragView.findViewById(ViewIds.loadingBar);
                    if (pd != null) {
                        // The animated setProgress overload exists from API 24; older versions set
                        // the value directly. The cast truncates, so 0.4096 becomes 40.
                        if (Build.VERSION.SDK_INT >= 24) {
                            pd.setProgress((int) (progress * 100.0D), true);
                        } else {
                            pd.setProgress((int) (progress * 100.0D));
                        }
                    }
                }

            }
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading bar and the uploading message on the main thread before
            // doInBackground starts.
            super.onPreExecute();
            ProgressBar progressBar = null;
            ControlPadFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                View fragView = fragment.getView();
                if (fragView != null) {
                    progressBar = (ProgressBar) fragView.findViewById(ViewIds.loadingBar);
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                dispatchEvent(fragment, StringRes.photo_uploading, 0);
            }
        }

        public PhotoUploadTask(@NonNull ControlPadFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }
    }

}
