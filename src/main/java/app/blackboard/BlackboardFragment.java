/*
 * Turns touches on a SurfaceView into binary drawing packets and streams them over a socket data
 * channel, with dialogs for pen, eraser and background settings. Touch coordinates and stroke
 * sizes are divided by the surface size, and each packet is queued in pendingPackets under
 * queueLock. When the surface is created, PathSenderLaunchTaskHolder opens a UdpConnection, sends
 * two setup messages and opens the SocketConnection. PathSenderTask then reads the peer's existing
 * paths, starts PathReaderTask and writes queued packets, waiting on sendLock while the queue is
 * empty. releaseConnections cancels both tasks and closes both connections when the surface is
 * recreated and in onDestroy.
 */
package app.blackboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.zenrimex.network.ConnectionMaintainService;

import app.connection.ServerInfo;
import app.connection.SocketConnection;
import app.connection.UdpConnection;

import app.crypto.AndroidUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;

import app.connection2.LayoutIds;
import app.connection2.StringIds;
import res.StyleRes;
import app.connection2.ViewIds;

public final class BlackboardFragment extends Fragment implements SurfaceHolder.Callback {
    public static final BlackboardFragmentFactory factory = new BlackboardFragmentFactory();
    /**
     * Read from the "backgroundColor" argument in onCreate and replaced by the background dialog.
     * PathSenderTask sends it once after connecting, but only when it is nonzero, and every later
     * change is sent at once.
     */
    private int backgroundColor;
    private SurfaceView surfaceView;
    private BoardListener boardListener;
    /**
     * Stroke widths in the same units as surfaceWidth. They are divided by the width when a path
     * begins, so an eraser size of 20 on a 1000-pixel-wide surface goes out as 0.02f.
     */
    private int eraserSize = 20;
    private int penSize = 10;
    private int penColor = -65536;
    /**
     * Set by the pen and eraser icons and buttons. eraseBackground only changes the mode sent with
     * a path when eraserMode is true.
     */
    private boolean eraserMode;
    private boolean eraseBackground;
    /**
     * Set only by surfaceChanged and used as divisors for the touch coordinates. Until it runs
     * they stay 0, and float division by 0 gives Infinity or NaN instead of throwing.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Kept so that releaseConnections can cancel the tasks that are running before new ones
     * replace them.
     */
    private PathReaderTask readTask;
    private PathSenderTask sendTask;
    private UdpConnection connection;
    /**
     * The single stream that the snapshot read, the writes of PathSenderTask, the reads of
     * PathReaderTask and CloseTask's final byte all go through.
     */
    private SocketConnection dataChannel;
    /**
     * Monitor used only for wait/notify between sendPacket (or releaseConnections) and the sender
     * loop. It guards no data of its own.
     */
    private final Object sendLock = new Object();
    /**
     * Filled on the UI thread by sendPacket and emptied by the sender thread. Every access must
     * hold queueLock.
     */
    private final ArrayList<byte[]> pendingPackets = new ArrayList<>();
    private final Object queueLock = new Object();
    /**
     * Returning true from the listener consumes ACTION_DOWN, which makes Android deliver the rest
     * of the gesture's MOVE and UP events here.
     */
    private View.OnTouchListener touchListener = (view, e) -> {
        float x = e.getX();
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Path-begin layout: command byte 0, then four 4-byte fields at offsets 1, 5, 9,
                // 13 and 17 for the size, color, mode, x and y, each written by
                // AndroidUtils.writeIntBE. Size, color and mode travel only in this packet, so
                // settings changed in mid-stroke take effect with the next ACTION_DOWN.
                byte[] bytes = new byte[21];
                bytes[0] = 0; //path begin: size, color, eraser mode, x, y
                // The active size is divided by the width and stored as float bits. For example, a
                // pen size of 10 on a surface 500 wide sends 0.02f.
                AndroidUtils.writeIntBE(Float.floatToIntBits((eraserMode ? eraserSize : penSize) / (float) surfaceWidth), bytes, 1);
                AndroidUtils.writeIntBE(penColor, bytes, 5);
                String colorStr = String.format("0x%x", penColor);
                Log.e("black_board_fg", "new color: " + colorStr + ",  " + bytes[5] + ",  " + bytes[6] + ",  " + bytes[7] + ",  " + bytes[8]);
                // Mode is 0 whenever the pen is active, regardless of eraseBackground. With the
                // eraser it is 3 when eraseBackground is set and 1 otherwise.
                AndroidUtils.writeIntBE(eraserMode ? (eraseBackground ? 3 : 1) : 0, bytes, 9);
                // Coordinates are sent as fractions of the surface. A touch at x=540 on a
                // 1080-wide surface sends the bits of 0.5f.
                AndroidUtils.writeIntBE(Float.floatToIntBits(x / surfaceWidth), bytes, 13);
                AndroidUtils.writeIntBE(Float.floatToIntBits(y / surfaceHeight), bytes, 17);
                sendPacket(bytes);
                break;
            // UP is sent exactly like MOVE, so the lifting point is appended to the path, and no
            // separate end packet exists.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                byte[] bytes2 = new byte[9];
                bytes2[0] = 1; //path append: x, y
                AndroidUtils.writeIntBE(Float.floatToIntBits(x / surfaceWidth), bytes2, 1);
                AndroidUtils.writeIntBE(Float.floatToIntBits(y / surfaceHeight), bytes2, 5);
                sendPacket(bytes2);
                break;
            // Cancel and multi-pointer actions queue nothing.
            default:
        }
        return true;
    };

    @SuppressWarnings("EmptyMethod")
    public BlackboardFragment() {
    }

    /**
     * The only way the code here creates the fragment with both its argument and its listener set.
     */
    public static final class BlackboardFragmentFactory {
        private BlackboardFragmentFactory() {
        }

        /**
         * The background color goes into the arguments Bundle, while the callback is only stored
         * in a field on this instance.
         */
        public final BlackboardFragment newInstance(int backgroundColor, BoardListener callback) {
            Bundle args = new Bundle();
            args.putInt("backgroundColor", backgroundColor);

            BlackboardFragment fragment = new BlackboardFragment();
            fragment.setArguments(args);
            fragment.setBoardListener(callback);
            return fragment;
        }
    }

    /**
     * Host callbacks: the new surface size from surfaceChanged, and the undo icon, which is passed
     * straight through without sending a packet.
     */
    public interface BoardListener {
        void onBoardSizeChanged(int width, int height);

        void onUndoRequested();
    }

    /**
     * Runs the connection handshake off the UI thread. It returns true only after every step
     * succeeds and dataChannel is set. It holds the fragment weakly and gives up with false if the
     * fragment has been collected.
     */
    private static final class PathSenderLaunchTaskHolder extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BlackboardFragment> fragmentRef;

        public PathSenderLaunchTaskHolder(BlackboardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.e("ds", "LaunchBlackboardAsyncTask doInBackground: ");
            BlackboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            try {
                // Replaces the fragment's UdpConnection with a new one on the fixed local port. A
                // SocketException ends the launch as a failure.
                fragment.setConnection(new UdpConnection(28454));
            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }
            // The new connection's server is copied from ConnectionMaintainService's local
            // connection. If that connection is absent, the server is set to null.
            UdpConnection conn = fragment.getConnection();
            if (conn != null) {
                ConnectionMaintainService.Companion companion = ConnectionMaintainService.Companion;
                UdpConnection localConn = companion.getLocalConnection();
                conn.setServer(localConn == null ? null : localConn.getServer());
            }
            // The first message goes through the service's local connection. A missing connection
            // gives a null result and a refused send gives false, and both end the launch.
            byte[] buf = new byte[]{24, 1};
            ConnectionMaintainService.Companion companion = ConnectionMaintainService.Companion;
            UdpConnection localConn = companion.getLocalConnection();
            Boolean result = localConn == null ? null : localConn.sendToServer(buf);
            if (result == null) {
                return false;
            } else if (!result) {
                return false;
            }
            // The same array is reused with its first byte changed, so the second message, sent on
            // the new connection through sendVerdictToServer, is {4, 1}.
            buf[0] = 4;
            conn = fragment.getConnection();
            result = conn == null ? null : conn.sendVerdictToServer(buf);
            if (result == null) {
                return false;
            } else if (!result) {
                return false;
            }

            // The data channel connects to the address of the service's current server on a second
            // fixed port. With no server address the launch fails.
            localConn = companion.getLocalConnection();
            InetAddress inetAddr = null;
            if (localConn != null) {
                ServerInfo server = localConn.getServer();
                if (server != null) {
                    inetAddr = server.getInetAddress();
                }
            }

            if (inetAddr == null) {
                return false;
            } else {
                SocketConnection channel = null;
                try {
                    // The channel is stored only when the constructor succeeds. An IOException
                    // leaves dataChannel as it was and reports failure.
                    channel = new SocketConnection(inetAddr, 28460);
                    fragment.setDataChannel(channel);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean flag) {

            super.onPostExecute(flag);
            if (flag == null) {
                return;
            }
            boolean isSuccess = flag;
            BlackboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (isSuccess) {
                // The task is stored before it is started so that releaseConnections can cancel it
                // later.
                fragment.setSendTask(new PathSenderTask(fragment));
                PathSenderTask task = fragment.getSendTask();
                if (task == null) {
                    return;
                }
                task.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                Activity activity = fragment.getActivity();
                if (activity == null) {
                    return;
                }
                Toast.makeText(activity, StringIds.connectionFailed, Toast.LENGTH_LONG).show();
                activity.finish();
            }
        }
    }

    /**
     * First drains the peer's snapshot of existing paths, then starts the reader and loops forever
     * writing queued packets. The loop ends when the task is cancelled or a write fails.
     */
    public static final class PathSenderTask extends AsyncTask<Void, Integer, Boolean> {
        private final WeakReference<BlackboardFragment> fragmentRef;

        public PathSenderTask(BlackboardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            BlackboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            SocketConnection channel = fragment.getDataChannel();
            if (channel == null) {
                return false;
            }
            try {
                // Snapshot format: a path count, then for each path a float, two ints and a point
                // count followed by that many float pairs. Every value is read and discarded,
                // which only advances the stream. With a count of 0 or less nothing more is read.
                int curPathCount = channel.readInt();
                Log.e("ds", "current path count : " + curPathCount);
                if (curPathCount > 0) {
                    int i = 0;
                    do {
                        i++;

                        channel.readFloat();//size
                        channel.readInt(); //rgb(alpha)
                        channel.readInt(); //eraseBg
                        int pathPointCount = channel.readInt();
                        if (pathPointCount > 0) {
                            int i3 = 0;
                            do {
                                i3++;

                                channel.readFloat();
                                channel.readFloat();
                            } while (i3 < pathPointCount);
                        }
                    } while (i < curPathCount);
                }
            } catch (IOException e) {
                // A failed snapshot read is only logged, and the task still goes on to start the
                // reader and the send loop.
                e.printStackTrace();
            }

            // publishProgress runs onProgressUpdate on the main thread, which starts
            // PathReaderTask. Because this happens after the snapshot is consumed, the two tasks
            // never read the channel at the same time.
            publishProgress(0);

            // Sends the starting background color through the queue. A color of exactly 0 is
            // skipped.
            if (fragment.getBackgroundColor() != 0) {
                fragment.sendBackgroundColor(fragment.getBackgroundColor());
            }
            ArrayList<byte[]> queue;
            // cancel(true) from releaseConnections ends the loop once the thread is woken from
            // wait.
            while (!isCancelled()) {
                // The queue is copied and cleared while queueLock is held. The copy is then
                // written without the lock, so sendPacket on the UI thread never waits on network
                // I/O.
                synchronized (fragment.getQueueLock()) {
                    queue = new ArrayList<>(fragment.getPendingPackets());
                    fragment.getPendingPackets().clear();
                }
                for (byte[] bytes : queue) {
                    try {
                        channel.write(bytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The first failed write stops the task with false, and packets still in
                        // the copy are dropped. onPostExecute then reports the failure.
                        return false;
                    }
                }

                // The emptiness check runs while sendLock is held. sendPacket must take sendLock
                // to notify, and wait releases it, so a packet queued after the check still wakes
                // this thread and no notify is lost. A packet queued before the check skips the
                // wait entirely.
                synchronized (fragment.getSendLock()) {
                    try {
                        boolean idle;
                        synchronized (fragment.getQueueLock()) { idle = fragment.getPendingPackets().isEmpty(); }
                        if (idle) fragment.getSendLock().wait();
                    } catch (InterruptedException e) {
                        // An interrupt, as from cancel(true), only ends the wait. The loop
                        // condition then sees that the task is cancelled.
                        e.printStackTrace();
                    }
                }
            }

            // Reached only when the loop exits because the task was cancelled.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            BlackboardFragment fragment = fragmentRef.get();
            // Only an explicit FALSE, meaning a failed write, shows the error and finishes the
            // activity. Other results are ignored.
            if (fragment == null || !Boolean.FALSE.equals(result)) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            Toast.makeText(activity, StringIds.connectionFailed, Toast.LENGTH_LONG).show();
            activity.finish();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // The progress value is not used. Any progress update starts a new reader and stores
            // it on the fragment.
            super.onProgressUpdate(Arrays.copyOf(values, values.length));
            BlackboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.setReadTask(new PathReaderTask(fragment));
            PathReaderTask task = fragment.getReadTask();
            if (task != null) {
                task.executeOnExecutor(Executors.newCachedThreadPool());
            }
        }
    }

    /**
     * Reads commands from the data channel until it is cancelled or a read throws. The values it
     * reads are only discarded or logged. It reports true in both cases.
     */
    public static final class PathReaderTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BlackboardFragment> fragmentRef;

        public PathReaderTask(BlackboardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        protected Boolean doInBackground(Void... voids) {
            BlackboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            SocketConnection dataChannel = fragment.getDataChannel();
            if (dataChannel == null) {
                return false;
            }
            try {
                while (!isCancelled()) {
                    // A byte other than 0 or 1 consumes nothing further, so the next loop reads
                    // the following byte as a command.
                    byte cmd = dataChannel.readByte();
                    // Command 0 is followed by a float, two ints and two floats. They are read in
                    // order only to keep the stream aligned.
                    if (cmd == 0) {
                        dataChannel.readFloat();
                        dataChannel.readInt();
                        dataChannel.readInt();
                        dataChannel.readFloat();
                        dataChannel.readFloat();
                    } else if (cmd == 1) {
                        // Command 1 carries an int and two floats, which are logged in the order
                        // they are read.
                        Log.e("ds", "BB_PATH_ADD_POINT: " + dataChannel.readInt() + ", " + dataChannel.readFloat() + ", " + dataChannel.readFloat() + ", ");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Sends a single closing byte on the data channel off the main thread when the surface is
     * destroyed. The channel itself is closed only by releaseConnections.
     */
    private static final class CloseTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<BlackboardFragment> fragmentRef;

        public CloseTask(BlackboardFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            BlackboardFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return false;
            }
            // Any failure, including a null fragment, is logged or ignored, and nothing is
            // reported back.
            byte[] byteBuf = new byte[]{2};
            try {
                SocketConnection dataChannel = fragment.getDataChannel();
                if (dataChannel != null) {
                    dataChannel.write(byteBuf);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Adds a packet to the queue and wakes the sender. It is called from the UI thread, from the
     * sender's own startup and from dialog callbacks.
     */
    private final void sendPacket(byte[] packet) {
        synchronized (this.queueLock) {
            this.pendingPackets.add(packet);
        }
        // The add must finish under queueLock before the notify, so that the woken sender finds
        // the packet when it copies the queue.
        synchronized (this.sendLock) {
            this.sendLock.notify();
        }
    }

    /**
     * Five bytes: command 4 followed by the color written by writeIntBE at offset 1.
     */
    public final void sendBackgroundColor(int color) {
        byte[] bytes = new byte[5];
        bytes[0] = 4; //background color changed: color
        AndroidUtils.writeIntBE(color, bytes, 1);
        sendPacket(bytes);
    }

    /**
     * Color picker for the board background. The picked color is reported only when OK is pressed,
     * and Cancel leaves everything unchanged.
     */
    public static final class BackgroundSetupDialog extends DialogFragment implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
        public static final BackgroundSetupFactory factory = new BackgroundSetupFactory();
        private ColorPicker colorPicker;
        private int color;
        private BackgroundSetupListener backgroundListener;

        public static final class BackgroundSetupFactory {
            private BackgroundSetupFactory() {
            }

            /**
             * The starting color goes into the arguments and is restored in onCreate. The listener
             * is kept only in a field.
             */
            public final BackgroundSetupDialog newInstance(int color, BackgroundSetupListener onBackgroundSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("color", color);

                BackgroundSetupDialog dialog = new BackgroundSetupDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, StyleRes.dialogTheme);
                dialog.setBackgroundListener(onBackgroundSetupChangeListener);
                return dialog;
            }
        }

        @Override
        public void onViewCreated(View root, Bundle savedInstanceState) {
            super.onViewCreated(root, savedInstanceState);
            OpacityBar opacityBar = (OpacityBar) root.findViewById(ViewIds.opacityBar);
            SVBar svBar = (SVBar) root.findViewById(ViewIds.svBar);
            this.colorPicker = (ColorPicker) root.findViewById(ViewIds.colorPicker);

            // The starting color is shown as the picker's old center color next to the live one,
            // so the original stays visible while the user edits.
            ColorPicker colorPicker = this.colorPicker;
            if (colorPicker != null) {
                colorPicker.addOpacityBar(opacityBar);
                colorPicker.addSVBar(svBar);
                colorPicker.setOldCenterColor(getColor());
                colorPicker.setOnColorChangedListener(this);
                colorPicker.setShowOldCenterColor(true);
                colorPicker.setColor(getColor());
            }

            // Opacity changes are also reported through onColorChanged, which makes the empty
            // onOpacityChanged below harmless.
            opacityBar.setOnOpacityChangedListener(this);
            root.findViewById(ViewIds.cancelButton).setOnClickListener(v -> {
                dismiss();
            });
            // Passes the last color received from onColorChanged, or the starting color if the
            // user changed nothing.
            root.findViewById(ViewIds.okButton).setOnClickListener(v -> {
                BackgroundSetupListener listener = backgroundListener;
                if (listener != null) {
                    listener.onBackgroundSetupChanged(getColor());
                }
                dismiss();
            });
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(LayoutIds.backgroundSetupDialog, container, false);
            return root;
        }

        public final int getColor() {
            return this.color;
        }

        public final BackgroundSetupListener getBackgroundListener() {
            return this.backgroundListener;
        }

        public final void setBackgroundListener(BackgroundSetupListener backgroundSetupListener) {
            this.backgroundListener = backgroundSetupListener;
        }

        /**
         * If the arguments are missing, color stays 0.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                this.color = args.getInt("color");
            }
        }

        /**
         * Called by ColorPicker on each change and holds the working value that OK reports.
         */
        public void onColorChanged(int color) {
            this.color = color;
        }

        public void onOpacityChanged(int opacity) {
        }
    }

    public interface BackgroundSetupListener {
        void onBackgroundSetupChanged(int color);
    }

    /**
     * Edits the eraser size on a 10 to 50 slider and the erase-background flag. Both are reported
     * together only when OK is pressed.
     */
    public static final class EraserSetupDialog extends DialogFragment {
        public static final EraserSetupFactory factory = new EraserSetupFactory();
        private int size;
        private boolean eraseBackground;
        private EraserSetupListener eraserListener;

        public static final class EraserSetupFactory {
            private EraserSetupFactory() {
            }

            /**
             * Size and flag go into the arguments and are restored in onCreate. The listener is
             * kept only in a field.
             */
            public final EraserSetupDialog newInstance(int size, boolean eraseBackground, EraserSetupListener onEraserSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("size", size);
                args.putBoolean("eraseBackground", eraseBackground);

                EraserSetupDialog dialog = new EraserSetupDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, StyleRes.dialogTheme);
                dialog.setEraserListener(onEraserSetupChangeListener);
                return dialog;
            }
        }

        public interface EraserSetupListener {
            void onEraserSettingsChanged(int size, boolean eraseBackground);
        }

        public void onViewCreated(View root, Bundle savedInstanceState) {
            super.onViewCreated(root, savedInstanceState);

            TextView sizeText = root.findViewById(ViewIds.eraserSizeText);
            sizeText.setText(String.valueOf(size));
            SeekBar sizeSeekBar = root.findViewById(ViewIds.eraserSizeSeekBar);
            // Maps size 10–50 onto progress 0–100. For example, a size of 30 gives (20 / 40.0) *
            // 100 = 50.
            sizeSeekBar.setProgress((int) (((size - 10) / 40.0) * 100));
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean flag) {
                    // Updates are ignored once the dialog has no view.
                    if (getView() == null) {
                        return;
                    }
                    // Inverse mapping with truncation. Progress 50 gives 50 / 100.0 * 40 + 10 =
                    // 30, and progress 33 gives 23.2, which becomes 23.
                    size = (int) (progress / 100.0 * 40 + 10);
                    sizeText.setText(String.valueOf(size));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The checkbox is read only when OK is pressed, so toggling it and then cancelling
            // changes nothing.
            CheckBox eraseBgCheckbox = root.findViewById(ViewIds.eraseBackgroundCheckbox);
            eraseBgCheckbox.setChecked(eraseBackground);
            root.findViewById(ViewIds.cancelButton).setOnClickListener(v -> {
                dismiss();
            });
            // The listener is called only while the view still exists, and the dialog is dismissed
            // either way.
            root.findViewById(ViewIds.okButton).setOnClickListener(v -> {
                if (getView() != null) {
                    if (eraserListener != null) {
                        eraserListener.onEraserSettingsChanged(size, eraseBgCheckbox.isChecked());
                    }
                }
                dismiss();
            });
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(LayoutIds.eraserSetupDialog, container, false);
            return root;
        }

        public final EraserSetupListener getEraserListener() {
            return this.eraserListener;
        }

        public final void setEraserListener(EraserSetupListener eraserSetupListener) {
            this.eraserListener = eraserSetupListener;
        }

        public final int getSize() {
            return this.size;
        }

        public final void setSize(int size) {
            this.size = size;
        }

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                // Missing arguments fall back to size 10 and erase-background false.
                setSize(args.getInt("size", 10));
                eraseBackground = args.getBoolean("eraseBackground", false);
            }
        }
    }

    /**
     * Edits the pen color and width together. Both values are reported to the listener only when
     * OK is pressed.
     */
    public static final class PaintSetupDialog extends DialogFragment implements ColorPicker.OnColorChangedListener, OpacityBar.OnOpacityChangedListener {
        public static final PaintSetupFactory factory = new PaintSetupFactory();
        private ColorPicker colorPicker;
        private int paintColor;
        private int penSize;
        private PaintSetupListener paintSetupListener;

        public static final class PaintSetupFactory {
            private PaintSetupFactory() {
            }

            /**
             * Color and width go into the arguments and are restored in onCreate. The listener is
             * kept only in a field.
             */
            public final PaintSetupDialog newInstance(int color, int penSize, PaintSetupListener onPaintSetupChangeListener) {
                Bundle args = new Bundle();
                args.putInt("color", color);
                args.putInt("penSize", penSize);

                PaintSetupDialog dialog = new PaintSetupDialog();
                dialog.setArguments(args);
                dialog.setStyle(0, StyleRes.dialogTheme);
                dialog.setPaintSetupListener(onPaintSetupChangeListener);
                return dialog;
            }
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(LayoutIds.paintSetupDialog, container, false);
            return root;
        }

        public void onViewCreated(View root, Bundle savedInstanceState) {
            super.onViewCreated(root, savedInstanceState);

            OpacityBar opacityBar = (OpacityBar) root.findViewById(ViewIds.opacityBar);
            SVBar svBar = (SVBar) root.findViewById(ViewIds.svBar);
            this.colorPicker = (ColorPicker) root.findViewById(ViewIds.colorPicker);

            ColorPicker colorPicker = this.colorPicker;
            if (colorPicker != null) {
                colorPicker.addOpacityBar(opacityBar);
                colorPicker.addSVBar(svBar);
                colorPicker.setOldCenterColor(getPaintColor());
                colorPicker.setOnColorChangedListener(this);
                colorPicker.setShowOldCenterColor(true);
                colorPicker.setColor(getPaintColor());
            }

            TextView penSizeText = (TextView) root.findViewById(ViewIds.penSizeText);
            penSizeText.setText(String.valueOf(this.penSize));

            SeekBar penSizeSeekBar = (SeekBar) root.findViewById(ViewIds.penSizeSeekBar);
            // The same 10–50 to 0–100 mapping as the eraser slider. A pen size of 10 starts the
            // bar at 0.
            penSizeSeekBar.setProgress((int) (((this.penSize - 10) / 40.0) * 100));
            penSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean flag) {
                    // Progress is converted back to a width, so progress 100 gives 50. The label
                    // is looked up again on each change and updated only if it is found.
                    setPenSize((int) (progress / 100.0 * 40 + 10));
                    TextView penSizeText2 = (TextView) root.findViewById(ViewIds.penSizeText);
                    if (penSizeText2 != null) {
                        penSizeText2.setText(String.valueOf(getPenSize()));
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            opacityBar.setOnOpacityChangedListener(this);
            root.findViewById(ViewIds.cancelButton).setOnClickListener(v -> {
                dismiss();
            });
            // Reports the last picked color and the current slider width, then closes.
            root.findViewById(ViewIds.okButton).setOnClickListener(v -> {
                PaintSetupListener listener = paintSetupListener;
                if (listener != null) {
                    listener.onPaintSetupChanged(getPaintColor(), getPenSize());
                }
                dismiss();
            });
        }

        public final PaintSetupListener getPaintSetupListener() {
            return this.paintSetupListener;
        }

        public final void setPaintSetupListener(PaintSetupListener paintSetupListener) {
            this.paintSetupListener = paintSetupListener;
        }

        public final int getPaintColor() {
            return this.paintColor;
        }

        public final int getPenSize() {
            return this.penSize;
        }

        public final void setPenSize(int penSize) {
            this.penSize = penSize;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Bundle args = getArguments();
            if (args != null) {
                this.paintColor = args.getInt("color");
                // Without a "penSize" argument the width is 0, which places the slider at a
                // negative progress of -25.
                this.penSize = args.getInt("penSize");
            }
        }

        /**
         * Called by ColorPicker and holds the working color that OK reports.
         */
        public void onColorChanged(int color) {
            this.paintColor = color;
        }

        public void onOpacityChanged(int opacity) {
        }
    }

    public interface PaintSetupListener {
        void onPaintSetupChanged(int color, int penSize);
    }

    /**
     * Anything from an earlier surface is torn down first, so only one sender, one reader and one
     * pair of connections are live at a time. Then the handshake runs on a new cached pool.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        releaseConnections();
        new PathSenderLaunchTaskHolder(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Shared by surface re-creation and onDestroy. Fields still point at the cancelled tasks and
     * closed connections afterwards, until the next launch replaces them.
     */
    private void releaseConnections() {
        PathSenderTask oldSend = this.sendTask;
        if (oldSend != null) {
            // cancel(true) interrupts the sender. The notify also wakes it if it is parked in
            // wait, so it can see that it is cancelled and exit.
            oldSend.cancel(true);
            synchronized (this.sendLock) {
                this.sendLock.notify();
            }
        }
        PathReaderTask oldRead = this.readTask;
        if (oldRead != null) {
            oldRead.cancel(true);
        }
        UdpConnection oldConn = this.connection;
        if (oldConn != null) {
            oldConn.close();
        }
        SocketConnection oldChannel = this.dataChannel;
        if (oldChannel != null) {
            oldChannel.close();
        }
    }

    /**
     * The stored size becomes the divisor for every later touch and stroke-size value, and the
     * host is told about the new size.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        BoardListener boardListener = this.boardListener;
        if (boardListener != null) {
            boardListener.onBoardSizeChanged(width, height);
        }
    }

    /**
     * Only queues the closing byte. The connections and tasks stay open until the next
     * surfaceCreated or onDestroy.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        new CloseTask(this).executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * Inflates the board, registers the touch listener and surface callbacks, and wires the
     * toolbar. The icons show the active tool at alpha 1.0 and the other at 0.3.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds.blackboardFragment, container, false);
        this.surfaceView = root.findViewById(ViewIds.blackboardSurface);
        SurfaceView sv = this.surfaceView;
        if (sv != null) {
            // The fragment registers itself as the SurfaceHolder callback, so surfaceCreated, and
            // with it the connection handshake, runs only after the view is attached.
            sv.setOnTouchListener(this.touchListener);
            SurfaceHolder holder = sv.getHolder();
            if (holder != null) {
                holder.addCallback(this);
            }
        }

        // The pen icon is tinted with the current pen color and retinted by updatePenIcon after
        // each paint dialog.
        ImageView penIcon = root.findViewById(ViewIds.penIcon);
        penIcon.setColorFilter(this.penColor);

        // Selects the pen without opening a dialog. It affects only the mode sent with the next
        // path.
        penIcon.setOnClickListener(v -> {
            this.eraserMode = false;
            View currentRoot = this.getView();
            ImageView eraserView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.eraserIcon);
            if (eraserView != null) {
                eraserView.setAlpha(0.3f);
            }
            currentRoot = this.getView();
            ImageView penView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.penIcon);
            if (penView != null) {
                penView.setAlpha(1.0f);
            }
        });
        // Selects the pen and opens the paint dialog with the current color and width. On OK it
        // stores both and retints the icon.
        root.findViewById(ViewIds.penSetupButton).setOnClickListener(v -> {
            this.eraserMode = false;
            View currentRoot = this.getView();
            ImageView eraserView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.eraserIcon);
            if (eraserView != null) {
                eraserView.setAlpha(0.3f);
            }
            currentRoot = this.getView();
            ImageView penView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.penIcon);
            if (penView != null) {
                penView.setAlpha(1.0f);
            }
            FragmentManager fm = this.getFragmentManager();
            if (fm != null) {
                PaintSetupDialog dialog = PaintSetupDialog.factory.newInstance(getPenColor(), getPenSize(), new PaintSetupListener() {
                    public void onPaintSetupChanged(int color, int size) {
                        setPenColor(color);
                        setPenSize(size);
                        updatePenIcon();
                    }
                });
                dialog.show(fm, "paint_setup_dlg");
            }
        });
        // Selects the eraser before opening its dialog. This tool stays active even if the dialog
        // is cancelled.
        root.findViewById(ViewIds.eraserSetupButton).setOnClickListener(v -> {
            this.eraserMode = true;
            View currentRoot = this.getView();
            ImageView eraserView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.eraserIcon);
            if (eraserView != null) {
                eraserView.setAlpha(1.0f);
            }
            currentRoot = this.getView();
            ImageView penView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.penIcon);
            if (penView != null) {
                penView.setAlpha(0.3f);
            }
            FragmentManager fm = this.getFragmentManager();
            if (fm != null) {
                // The new size and flag only update fields, and they are sent with the next
                // path-begin packet.
                EraserSetupDialog dialog = EraserSetupDialog.factory.newInstance(getEraserSize(), isEraseBackground(), new EraserSetupDialog.EraserSetupListener() {
                    public void onEraserSettingsChanged(int size, boolean eraseBackground) {
                        setEraserSize(size);
                        setEraseBackground(eraseBackground);
                    }
                });
                dialog.show(fm, "eraser_setup_dlg");
            }
        });
        // Selects the eraser without opening a dialog.
        root.findViewById(ViewIds.eraserIcon).setOnClickListener(v -> {
            this.eraserMode = true;
            View currentRoot = this.getView();
            ImageView eraserView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.eraserIcon);
            if (eraserView != null) {
                eraserView.setAlpha(1.0f);
            }
            currentRoot = this.getView();
            ImageView penView = currentRoot == null ? null : currentRoot.findViewById(ViewIds.penIcon);
            if (penView != null) {
                penView.setAlpha(0.3f);
            }
        });

        // DST_IN keeps the icon's pixels and scales them by the background color's alpha, and
        // updateBackgroundIcon reapplies the same filter after a change.
        ImageView bgIcon = root.findViewById(ViewIds.backgroundIcon);
        bgIcon.setColorFilter(backgroundColor, PorterDuff.Mode.DST_IN);

        root.findViewById(ViewIds.backgroundIcon).setOnClickListener(v -> {
            FragmentManager fm = this.getFragmentManager();
            if (fm != null) {
                // A confirmed color is stored, shown on the icon and queued for sending straight
                // away, unlike pen settings, which wait for the next stroke.
                BackgroundSetupDialog dialog = BackgroundSetupDialog.factory.newInstance(backgroundColor, new BackgroundSetupListener() {
                    public void onBackgroundSetupChanged(int color) {
                        backgroundColor = color;
                        updateBackgroundIcon();
                        sendBackgroundColor(backgroundColor);
                    }
                });
                dialog.show(fm, "bg_setup_dlg");
            }
        });

        // Undo is handled entirely by the host through BoardListener. If no listener is set,
        // nothing happens.
        ImageView undoIcon = root.findViewById(ViewIds.undoButton);
        undoIcon.setOnClickListener(v -> {
            if (boardListener != null) {
                boardListener.onUndoRequested();
            }
        });

        // Clearing needs confirmation. Only the positive button queues the single byte {3}, and
        // the negative button does nothing.
        ImageView clearIcon = root.findViewById(ViewIds.clearButton);
        clearIcon.setOnClickListener(v -> {
            Context ctx = getContext();
            if (ctx != null) {
                new AlertDialog.Builder(ctx)
                        .setMessage(StringIds.clearBoardPrompt)
                        .setPositiveButton(StringIds.confirm, (dialog, which) -> {
                            sendPacket(new byte[]{3});
                        })
                        .setNegativeButton(StringIds.cancel, (dialog, which) -> {
                        })
                        .show();
            }
        });

        return root;
    }

    /**
     * Does nothing once the view is gone, as when a dialog returns after the fragment's view was
     * destroyed.
     */
    public void updatePenIcon() {
        View root = this.getView();
        ImageView iconView = root == null ? null : root.findViewById(ViewIds.penIcon);
        if (iconView == null) {
            return;
        }
        iconView.setColorFilter(this.penColor);
    }

    /**
     * Restores the background color from the arguments set by the factory. The activity extra it
     * reads is not stored.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.backgroundColor = args.getInt("backgroundColor");
        }

        Activity activity = getActivity();
        if (activity != null) {
            activity.getIntent().getBooleanExtra("isTeacher", true);
        }
    }

    /**
     * Reapplies the DST_IN tint used in onCreateView. Without a view it does nothing.
     */
    public void updateBackgroundIcon() {
        View root = this.getView();
        ImageView iconView = root != null ? root.findViewById(ViewIds.backgroundIcon) : null;
        if (iconView == null) {
            return;
        }
        iconView.setColorFilter(backgroundColor, PorterDuff.Mode.DST_IN);

    }

    public void onDestroy() {
        super.onDestroy();
        // As when the surface is created again: the sender and reader are cancelled, the sender is
        // woken, and both connections are closed.
        releaseConnections();
    }

    public BoardListener getBoardListener() {
        return this.boardListener;
    }

    public PathReaderTask getReadTask() {
        return readTask;
    }

    public PathSenderTask getSendTask() {
        return sendTask;
    }

    public SocketConnection getDataChannel() {
        return this.dataChannel;
    }

    public boolean isEraseBackground() {
        return this.eraseBackground;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public int getEraserSize() {
        return eraserSize;
    }

    public int getPenColor() {
        return penColor;
    }

    public int getPenSize() {
        return penSize;
    }

    public void setBoardListener(BoardListener boardListener) {
        this.boardListener = boardListener;
    }

    public void setReadTask(PathReaderTask pathReaderTask) {
        this.readTask = pathReaderTask;
    }

    public void setEraseBackground(boolean eraseBackground) {
        this.eraseBackground = eraseBackground;
    }

    public void setEraserSize(int eraserSize) {
        this.eraserSize = eraserSize;
    }

    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    public void setPenSize(int penSize) {
        this.penSize = penSize;
    }

    public void setSendTask(PathSenderTask sendTask) {
        this.sendTask = sendTask;
    }

    public void setDataChannel(SocketConnection socketConnection) {
        this.dataChannel = socketConnection;
    }

    /**
     * Callers must hold getQueueLock() while reading or changing the returned list, as
     * PathSenderTask does.
     */
    public ArrayList<byte[]> getPendingPackets() {
        return pendingPackets;
    }

    /**
     * Lock the sender waits on and sendPacket and releaseConnections notify. It does not protect
     * the queue.
     */
    public Object getSendLock() {
        return sendLock;
    }

    public UdpConnection getConnection() {
        return connection;
    }

    public void setConnection(UdpConnection connection) {
        this.connection = connection;
    }

    /**
     * Lock that guards the list returned by getPendingPackets.
     */
    public Object getQueueLock() {
        return queueLock;
    }
}
