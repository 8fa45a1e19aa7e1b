/*
 * Shows a remote-control panel with zoom, tilt and pan buttons, a confirm button, four action
 * buttons, a volume bar and a device spinner. In normal mode each control acts at once through the
 * DeviceCommandSender, SystemKeySender or AudioLoopback held in the fields. In pick mode the
 * controls send nothing: they record a press input and a release input, which the getters expose,
 * and then dismiss the dialog. In normal mode, showing the dialog starts a chain of background
 * tasks that reads the volume onto the bar, fills the list with numbered placeholders from the
 * device count, and then swaps in each device name as it arrives. Choosing a spinner entry starts
 * a separate task that checks that device index, and every task tries its remote call at most five
 * times.
 */
package app.layout;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrimex.network.ConnectionMaintainService;

import app.connection.UdpConnection;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.ViewIds;
import app.gamepad.AudioLoopback;
import app.gamepad.BaseInput;
import app.gamepad.CameraData;
import app.gamepad.CameraInput;
import app.gamepad.DeviceCommandSender;
import app.gamepad.EmptyInput;
import app.gamepad.HelperDeviceInput;
import app.gamepad.SystemKeySender;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public final class RemoteControlDialog extends Dialog {
    /**
     * Sends zoom, tilt, pan, button and wheel commands; the background tasks reach it through
     * getSender.
     */
    private final DeviceCommandSender sender = new DeviceCommandSender();
    /**
     * Used only by onConfirmClick in normal mode.
     */
    private final SystemKeySender helperKeys = new SystemKeySender();
    /**
     * Read by VolumeTask on a worker thread and written when the user drags the volume bar.
     */
    private final AudioLoopback volumeControl = new AudioLoopback();
    /**
     * DeviceCountTask fills this on the UI thread, and DeviceNamesTask renames entries in place on
     * a worker thread, so an entry's position is its device index.
     */
    private final ArrayList<CameraData> devices = new ArrayList();
    /**
     * Stays null in pick mode, so each use checks for null first.
     */
    private DeviceAdapter deviceAdapter;

    // In pick mode, the inputs chosen by the pressed control on press and on release
    private BaseInput pressAction;

    private BaseInput releaseAction;
    /**
     * The touch and confirm handlers read this when each event arrives, not when the listeners are
     * attached.
     */
    private boolean pickMode = false;

    /**
     * Runs when a spinner entry is chosen; the selected position is the device index it receives.
     */
    private static final class CameraIdTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Held weakly so a pending task doesn't keep a closed dialog reachable; once the reference
         * is cleared the task makes no calls.
         */
        private WeakReference<RemoteControlDialog> dialogRef;

        public CameraIdTask(RemoteControlDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            Log.e("ds", "SetDesiredCameraIDAsyncTask doInBackground");
            // A null index ends the task without any remote call.
            Integer integer = params[0];
            if (integer == null) {
                return null;
            } else {
                int index = integer.intValue();
                RemoteControlDialog dialog = this.dialogRef.get();
                boolean finished = false;
                if (dialog != null) {

                    // Calls checkDevice up to five times and stops at the first true; the outcome
                    // is discarded, so nothing on screen changes either way.
                    for (int i = 0; i < 5 && finished == false; i++) {
                        finished = getSender(dialog).checkDevice(index);
                    }
                }
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.e("ds", "SetDesiredCameraIDAsyncTask onPostExecute");
        }
    }

    /**
     * Second link of the show chain, started by VolumeTask; when it finishes it starts
     * DeviceNamesTask.
     */
    private static final class DeviceCountTask extends AsyncTask<Void, Void, Integer> {
        private WeakReference<RemoteControlDialog> dialogRef;

        public DeviceCountTask(RemoteControlDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.e("ds", "GetDeviceCountAsyncTask doInBackground");
            int count = 0;

            RemoteControlDialog dialog = dialogRef.get();
            if (dialog != null) {
                boolean finished = false;

                // Only counts from 0 to 99 are accepted and anything else is retried; after five
                // misses the count stays 0, which leaves the list empty.
                for (int i = 0; i < 5 && !finished; i++) {
                    int result = getSender(dialog).getDeviceCount();
                    if (result >= 0 && result <= 99) {
                        count = result;
                        finished = true;
                    }
                }
            }
            return count;
        }

        @Override
        protected void onPostExecute(Integer count) {
            super.onPostExecute(count);
            Log.e("ds", "GetDeviceCountAsyncTask onPostExecute");
            //通知完成信息
            RemoteControlDialog dialog = dialogRef.get();
            // Skipped when the dialog was dismissed in the meantime, which also keeps the name
            // lookup from starting.
            if (dialog != null && dialog.isShowing()) {
                // Clearing first means a second run replaces the entries rather than appending
                // duplicates.
                getDevices(dialog).clear();
                if (count > 0) {
                    int index = 0;
                    // Adds one placeholder per device: the label plus a zero-based number, so a
                    // count of 3 gives entries ending in 0, 1 and 2. The count > 0 guard keeps the
                    // do-while from adding an entry when the count is 0.
                    do {
                        int i = index + 1;
                        getDevices(dialog).add(new CameraData(dialog.getContext().getResources().getString(StringIds.device_label) + " " + index, ""));
                        index = i;
                    } while (index < count);
                }
                BaseAdapter adapter = getDeviceAdapter(dialog);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Names are fetched only after the placeholders exist, because DeviceNamesTask
                // walks this list by position.
                new DeviceNamesTask(dialog).execute();
            }
        }
    }

    private static final class DeviceNamesTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<RemoteControlDialog> dialogRef;

        public DeviceNamesTask(RemoteControlDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.e("ds", "GetDeviceNamesAsyncTask start");

            RemoteControlDialog dialog = dialogRef.get();
            if (dialog != null) {
                int index = 0;
                // The list position is the index passed to getDeviceName, so entries must stay in
                // the device order DeviceCountTask built.
                for (CameraData camera : (ArrayList<CameraData>) getDevices(dialog)) {
                    boolean finished = false;

                    for (int i = 0; i < 5 && !finished; i++) {
                        // A null name counts as a failure and is retried; any non-null answer ends
                        // the retries for this device.
                        String str = getSender(dialog).getDeviceName(index);

                        //get device name
                        if (str != null) {
                            finished = true;
                            // An empty name is accepted but leaves the numbered placeholder as it
                            // was.
                            if (!str.equals("")) {
                                camera.setFriendlyName(str);
                                //通知UI
                                publishProgress();
                            }
                        }
                    }
                    index++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            Log.e("ds", "GetDeviceNamesAsyncTask onPostExecute");
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(Arrays.copyOf(values, values.length));
            RemoteControlDialog dialog = dialogRef.get();
            // Unlike the other callbacks, this one doesn't check isShowing; it only refreshes the
            // spinner's rows.
            if (dialog != null) {
                BaseAdapter adapter = getDeviceAdapter(dialog);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * First link of the show chain, started by onDialogShown.
     */
    private static final class VolumeTask extends AsyncTask<Void, Void, Float> {
        private WeakReference<RemoteControlDialog> dialogRef;

        public VolumeTask(RemoteControlDialog dialog) {
            super();
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        protected Float doInBackground(Void... params) {
            Log.e("ds", "GetVolumeAsyncTask doInBackground");
            // Used when all five reads are negative or the dialog is gone. It puts the bar at 61,
            // because 0.618 × 100 = 61.8 and the int cast truncates.
            float value = 0.618f;

            RemoteControlDialog dialog = dialogRef.get();
            if (dialog != null) {
                boolean finished = false;

                for (int i = 0; i < 5 && !finished; i++) {
                    float volume = getVolumeControl(dialog).getVolume();
                    // A negative volume counts as a failed read and is retried.
                    if (volume >= 0.0f) {
                        value = volume;
                        finished = true;
                    }
                }
            }
            return value;
        }

        @Override
        protected void onPostExecute(Float volume) {
            super.onPostExecute(volume);
            Log.e("ds", "GetVolumeAsyncTask onPostExecute");
            // doInBackground always returns a boxed value, so this early return never runs on the
            // shown paths.
            if (volume == null) {
                return;
            } else {
                float v = volume.floatValue();
                RemoteControlDialog dialog = dialogRef.get();
                // The 0..1 volume becomes the bar's 0..100 position, so 0.45 becomes 45. The
                // device count lookup starts only here, so it is skipped if the dialog has closed.
                if (dialog != null && dialog.isShowing()) {
                    ((SeekBar) dialog.findViewById(ViewIds.volume_seek_bar)).setProgress((int) (v * 100));
                    new DeviceCountTask(dialog).execute();
                }
            }

        }
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        UdpConnection local = ConnectionMaintainService.Companion.getLocalConnection();
        if (local != null) {
            local.setReceiveTimeout(0);
        }
    }

    @Override
    public void setOnShowListener(DialogInterface.OnShowListener listener) {
        super.setOnShowListener(listener);
        UdpConnection local = ConnectionMaintainService.Companion.getLocalConnection();
        if (local != null) {
            local.setReceiveTimeout(1000);
        }
    }

    /**
     * Feeds the spinner straight from the devices list. The count follows the list size, so the
     * spinner only sees a list change after notifyDataSetChanged.
     */
    private final class DeviceAdapter extends BaseAdapter {
        private Context context;

        public DeviceAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            return getDevices(RemoteControlDialog.this).size();
        }

        @Override
        public Object getItem(int position) {
            // No item object or id is provided; selection relies on the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View v = view;
            // Reuses a recycled row when the spinner offers one and inflates a new row only
            // otherwise.
            if (v == null) {
                v = LayoutInflater.from(this.context).inflate(LayoutIds.device_list_item, null);
            }
            ((TextView) v.findViewById(ViewIds.device_name)).setText(((CameraData) getDevices(RemoteControlDialog.this).get(position)).getFriendlyName());
            return v;
        }
    }

    /**
     * Both inputs are set only in pick mode, and the release input is assigned just before
     * dismiss. They stay null if the dialog is closed any other way.
     */
    public final BaseInput getPressAction() {
        return pressAction;
    }

    public final BaseInput getReleaseAction() {
        return releaseAction;
    }

    /**
     * pickMode chooses between sending commands and recording them; themeResId goes straight to
     * Dialog.
     */
    public RemoteControlDialog(Context context, int themeResId, boolean pickMode) {
        super(context, themeResId);

        setPickMode(pickMode);

        final RemoteControlDialog dialog = this;

        // Looks up the inflater by its service name; if the result is missing or is not a
        // LayoutInflater, the constructor builds no content at all.
        Object systemService = context.getSystemService("layout_inflater");
        if (!(systemService instanceof LayoutInflater)) {
            systemService = null;
        }
        LayoutInflater inflator = (LayoutInflater) systemService;
        if (inflator != null) {
            View view = inflator.inflate(LayoutIds.remote_control_dialog, null);
            if (view != null) {
                // The direction buttons use raw touch listeners rather than clicks so that both
                // press and release can be acted on.
                view.findViewById(ViewIds.up_button).setOnTouchListener((v, event) -> onZoomInTouch(dialog, v, event));
                view.findViewById(ViewIds.down_button).setOnTouchListener((v, event) -> onZoomOutTouch(dialog, v, event));
                view.findViewById(ViewIds.step_up_button).setOnTouchListener((v, event) -> onTiltUpTouch(dialog, v, event));
                view.findViewById(ViewIds.step_down_button).setOnTouchListener((v, event) -> onTiltDownTouch(dialog, v, event));
                // left_button is handled by onPanRightTouch and right_button by onPanLeftTouch, so
                // pressing left_button uses 1 and right_button uses -1.
                view.findViewById(ViewIds.left_button).setOnTouchListener((v, event) -> onPanRightTouch(dialog, v, event));
                view.findViewById(ViewIds.right_button).setOnTouchListener((v, event) -> onPanLeftTouch(dialog, v, event));
                view.findViewById(ViewIds.confirm_button).setOnClickListener((v) -> onConfirmClick(dialog, v));
                ((SeekBar) view.findViewById(ViewIds.volume_seek_bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags change the volume; progress set by VolumeTask reports
                    // fromUser as false and is not sent back. A position of 73 becomes 0.73.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            getVolumeControl(RemoteControlDialog.this).setVolume(((float) progress) / 100);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                Spinner device_selector = (Spinner) view.findViewById(ViewIds.device_selector);

                // In normal mode the spinner gets its adapter and selection listener, and the show
                // listener starts the volume and device lookup. In pick mode the spinner is hidden
                // and none of this is set up.
                if (!pickMode) {

                    deviceAdapter = new DeviceAdapter(context);
                    //set data sources
                    ((Spinner) view.findViewById(ViewIds.device_selector)).setAdapter(deviceAdapter);
                    device_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            // Each selection starts a new CameraIdTask with the position as the
                            // device index.
                            new CameraIdTask(RemoteControlDialog.this).execute(Integer.valueOf(position));
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });


                    // Registering this also runs the timeout change in the overridden
                    // setOnShowListener.
                    setOnShowListener((di) -> onDialogShown(dialog, di));
                } else {
                    device_selector.setVisibility(View.GONE);
                }
                // Each action button shows the shared action text plus its number. Button n uses
                // index n - 1: a click sends a button-down and a long click sends a wheel value.
                Button btn_remote_action_1 = view.findViewById(ViewIds.btn_remote_action_1);
                CharSequence text = view.getContext().getResources().getText(StringIds.action_label);
                btn_remote_action_1.setText(text + " 1");
                btn_remote_action_1.setOnClickListener((v) -> onButton1Click(dialog, v));
                btn_remote_action_1.setOnLongClickListener((v) -> onButton1LongClick(dialog, v));

                Button btn_remote_action_2 = view.findViewById(ViewIds.btn_remote_action_2);
                btn_remote_action_2.setText(view.getContext().getResources().getText(StringIds.action_label) + " 2");
                btn_remote_action_2.setOnClickListener((v) -> onButton2Click(dialog, v));
                btn_remote_action_2.setOnLongClickListener((v) -> onButton2LongClick(dialog, v));

                Button btn_remote_action_3 = view.findViewById(ViewIds.btn_remote_action_3);
                btn_remote_action_3.setText(view.getContext().getResources().getText(StringIds.action_label) + " 3");
                btn_remote_action_3.setOnClickListener((v) -> onButton3Click(dialog, v));
                btn_remote_action_3.setOnLongClickListener((v) -> onButton3LongClick(dialog, v));

                Button btn_remote_action_4 = view.findViewById(ViewIds.btn_remote_action_4);
                btn_remote_action_4.setText(view.getContext().getResources().getText(StringIds.action_label) + " 4");
                btn_remote_action_4.setOnClickListener((v) -> onButton4Click(dialog, v));
                btn_remote_action_4.setOnLongClickListener((v) -> onButton4LongClick(dialog, v));

                // The content is full width and only as tall as it needs.
                addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    private static final boolean onButton4LongClick(RemoteControlDialog dialog, View v) {
        dialog.sender.sendWheel((byte) 3);
        // Returning true consumes the long click, so the click handler does not also fire for the
        // same press.
        return true;
    }

    /**
     * A click sends only a button-down; no matching release is sent from here.
     */
    private static final void onButton4Click(RemoteControlDialog dialog, View v) {
        dialog.sender.sendButtonDown((byte) 3);
    }

    private static final boolean onButton3LongClick(RemoteControlDialog dialog, View v) {
        dialog.sender.sendWheel((byte) 2);
        return true;
    }

    private static final void onButton3Click(RemoteControlDialog dialog, View v) {
        dialog.sender.sendButtonDown((byte) 2);
    }

    private static final void onButton1Click(RemoteControlDialog dialog, View v) {

        dialog.sender.sendButtonDown((byte) 0);
    }

    private static final boolean onButton1LongClick(RemoteControlDialog dialog, View v) {

        dialog.sender.sendWheel((byte) 0);
        return true;
    }

    private static final void onButton2Click(RemoteControlDialog dialog, View v) {
        dialog.sender.sendButtonDown((byte) 1);
    }

    private static final boolean onButton2LongClick(RemoteControlDialog dialog, View v) {
        dialog.sender.sendWheel((byte) 1);
        return true;
    }

    private final void setPickMode(boolean b) {
        this.pickMode = b;
    }

    /**
     * These static accessors let the static task classes reach private fields through the dialog
     * they hold.
     */
    public static final AudioLoopback getVolumeControl(RemoteControlDialog dialog) {
        return dialog.volumeControl;
    }

    /**
     * Returns the raw list; callers cast the entries to CameraData.
     */
    public static final ArrayList getDevices(RemoteControlDialog dialog) {
        return dialog.devices;
    }

    public static final DeviceAdapter getDeviceAdapter(RemoteControlDialog dialog) {
        return dialog.deviceAdapter;
    }

    public static final DeviceCommandSender getSender(RemoteControlDialog dialog) {
        return dialog.sender;
    }

    /**
     * Dispatches on the masked action: down (0) starts the move, while up (1), cancel (3) and
     * pointer-up (6) end it. Move, outside and pointer-down return false and are not consumed.
     */
    private static final boolean onZoomInTouch(RemoteControlDialog dialog, View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                // In pick mode the press records CameraInput(0, 2, 1) instead of zooming.
                if (dialog.pickMode) {
                    dialog.pressAction = new CameraInput(0, 2, 1);
                } else {
                    // 1 is sent on press and 0 on release. Zoom - sends -1. The third CameraInput
                    // argument mirrors these values.
                    dialog.sender.sendZoom((byte) 1);
                }
                // Returning true on down keeps this view receiving the gesture's later events,
                // including the up that ends the move.
                return true;
            case 1:
                if (dialog.pickMode) {
                    // The release input is recorded before dismiss, so both inputs are in place
                    // when the dismissal is reported.
                    dialog.releaseAction = new CameraInput(0, 2, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendZoom((byte) 0);
                }
                return true;
            case 2:
            case 4:
            case 5:
            default:
                return false;
            // Cancel and pointer-up end the move the same way as up, so a lost gesture still stops
            // the zoom.
            case 3:
            case 6:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 2, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendZoom((byte) 0);
                }
                return true;
        }
    }

    /**
     * Same as onZoomInTouch, but the press sends or records -1; release and cancel still use 0.
     */
    private static final boolean onZoomOutTouch(RemoteControlDialog dialog, View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                if (dialog.pickMode) {
                    dialog.pressAction = new CameraInput(0, 2, -1);
                } else {
                    dialog.sender.sendZoom((byte) -1);
                }
                return true;
            case 1:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 2, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendZoom((byte) 0);
                }
                return true;
            case 2:
            case 4:
            case 5:
            default:
                return false;
            case 3:
            case 6:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 2, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendZoom((byte) 0);
                }
                return true;
        }
    }


    /**
     * Same pattern as onZoomInTouch, but it uses sendTilt and CameraInput second argument 1.
     */
    private static final boolean onTiltUpTouch(RemoteControlDialog dialog, View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                if (dialog.pickMode) {
                    dialog.pressAction = new CameraInput(0, 1, 1);
                } else {
                    dialog.sender.sendTilt((byte) 1);
                }
                return true;
            case 1:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 1, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendTilt((byte) 0);
                }
                return true;
            case 2:
            case 4:
            case 5:
            default:
                return false;
            case 3:
            case 6:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 1, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendTilt((byte) 0);
                }
                return true;
        }
    }

    /**
     * Tilt version of onZoomOutTouch: the press sends or records -1 on the tilt axis, with 1 as
     * the second CameraInput argument.
     */
    private static final boolean onTiltDownTouch(RemoteControlDialog dialog, View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                if (dialog.pickMode) {
                    dialog.pressAction = new CameraInput(0, 1, -1);
                } else {
                    dialog.sender.sendTilt((byte) -1);
                }
                return true;
            case 1:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 1, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendTilt((byte) 0);
                }
                return true;
            case 2:
            case 4:
            case 5:
            default:
                return false;
            case 3:
            case 6:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 1, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendTilt((byte) 0);
                }
                return true;
        }
    }

    /**
     * Same pattern, using sendPan and CameraInput second argument 0. Left sends -1 where
     * right sends 1.
     */
    private static final boolean onPanRightTouch(RemoteControlDialog dialog, View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                if (dialog.pickMode) {
                    dialog.pressAction = new CameraInput(0, 0, 1);
                } else {
                    dialog.sender.sendPan((byte) 1);
                }
                return true;
            case 1:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 0, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendPan((byte) 0);
                }
                return true;
            case 2:
            case 4:
            case 5:
            default:
                return false;
            case 3:
            case 6:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 0, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendPan((byte) 0);
                }
                return true;
        }
    }

    /**
     * The press sends or records -1 on the pan axis; up, cancel and pointer-up send or record 0.
     */
    private static final boolean onPanLeftTouch(RemoteControlDialog dialog, View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case 0:
                if (dialog.pickMode) {
                    dialog.pressAction = new CameraInput(0, 0, -1);
                } else {
                    dialog.sender.sendPan((byte) -1);
                }
                return true;
            case 1:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 0, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendPan((byte) 0);
                }
                return true;
            case 2:
            case 4:
            case 5:
            default:
                return false;
            case 3:
            case 6:
                if (dialog.pickMode) {
                    dialog.releaseAction = new CameraInput(0, 0, 0);
                    dialog.dismiss();
                } else {
                    dialog.sender.sendPan((byte) 0);
                }
                return true;
        }
    }

    /**
     * In pick mode, confirm records an EmptyInput for the press and HelperDeviceInput(8) for the
     * release, then closes; otherwise it sends a search key press through helperKeys.
     */
    private static final void onConfirmClick(RemoteControlDialog dialog, View v) {

        if (dialog.pickMode) {
            dialog.pressAction = new EmptyInput();
            dialog.releaseAction = new HelperDeviceInput(8);
            dialog.dismiss();
        } else {
            dialog.helperKeys.pressSearch();
        }
    }

    /**
     * Runs on show in normal mode only. Each task in the VolumeTask, DeviceCountTask,
     * DeviceNamesTask chain starts the next from its onPostExecute, so within one chain the steps
     * run one after another.
     */
    private static final void onDialogShown(RemoteControlDialog dialog, DialogInterface di) {

        new VolumeTask(dialog).execute();
    }

}
