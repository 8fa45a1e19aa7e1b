/*
 * Receives a remote screen as an H.264 stream over UDP, decodes it with MediaCodec onto a
 * SurfaceView, and in PC mode also sends keyboard and mouse input and can overlay on-screen
 * control layouts. When the surface is created, StreamStartTask sets up the decoder and sends a
 * start request. On success it launches VideoReceiveTask, which reads port 28455 into frameQueue,
 * and a feeder thread, which moves queued frames into the decoder input buffers that the codec
 * callback reports in availableInputBuffers; in PC mode it also launches the ConnectionWatchTask
 * heartbeat. In non-PC mode, datagrams are stitched into frames by start-code search in
 * extractFrame, while in PC mode every datagram is handed on whole. stopReceive, run from onPause
 * or the back key, sets stopped, closes the socket, wakes the feeder and sends a stop request, and
 * the activity finishes when VideoReceiveTask returns.
 */
package com.zenrimex.classroom.utilitytools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrimex.classroom.input.KeyStroke;
import com.zenrimex.classroom.input.KeyboardSender;
import com.zenrimex.classroom.input.MouseSender;
import com.zenrimex.classroom.util.ByteUtils;
import com.zenrimex.classroom.util.CacheDirs;
import com.zenrimex.classroom.controls.ControlView;
import com.zenrimex.classroom.controls.LayoutInfo;
import com.zenrimex.classroom.controls.LayoutPreviewRenderer;
import com.zenrimex.classroom.controls.MRatioLayout;
import com.zenrimex.classroom.core.AppResources;
import com.zenrimex.classroom.layout.LayoutLoader;
import com.zenrimex.classroom.network.ConnectionMaintainService;
import com.zenrimex.classroom.network.NetworkUDP;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;

public class ScreenReceiverActivity extends AppCompatActivity implements SurfaceHolder.Callback {

    /**
     * Static heartbeat channel on port 28458, created by ConnectionWatchTask and cleaned up and
     * nulled in stopReceive; only PC mode sets it.
     */
    public static NetworkUDP sharedUdp;
    /**
     * Physical diagonal in inches, computed in onCreate from pixel size and dpi; it is truncated
     * to a byte in the PC start request.
     */
    private double screenInches;
    /**
     * 0 or 1 from the adjust-screen preference, sent as byte 3 of the PC start request.
     */
    private byte adjustScreen;
    /**
     * 0 or 1 from the show-cursor preference, sent as byte 13 of the PC start request.
     */
    private byte showCursor;
    /**
     * Null while no control layout is shown; onBackPressed removes it and nulls it again, and
     * dispatchTouchEvent moves the menu only while it is null.
     */
    private MRatioLayout layoutOverlay;
    /**
     * Assigned only in PC mode, so in non-PC mode it stays null and both showFloatingMenu and the
     * touch repositioning do nothing.
     */
    private View floatingMenu;
    private AlphaAnimation fadeAnimation;
    /**
     * Starts the one-second fade; the listener set in setupFloatingMenu hides the menu when the
     * fade ends.
     */
    private Runnable hideMenuRunnable = () -> floatingMenu.startAnimation(fadeAnimation);
    private KeyboardSender keyboardSender = new KeyboardSender();
    private MouseSender mouseSender = new MouseSender();
    /**
     * Stays false when the intent has no extras, but becomes true when extras exist without an
     * "isPC" key, because true is the default passed in onCreate.
     */
    private boolean isPC = false;
    /**
     * Set by stopReceive on a worker thread and polled by the receive loop, the feeder thread and
     * the heartbeat loop as their exit condition.
     */
    private boolean stopped = false;
    private RemoteScreenSurfaceView surfaceView;


    /**
     * Latest surface width from surfaceChanged; dispatchTouchEvent uses half of it to decide which
     * corner gets the menu.
     */
    private int surfaceWidth;

    /**
     * The 1080x720 defaults are always overwritten in onCreate before setupDecoder reads them for
     * the decoder format and the PC start request.
     */
    private int videoWidth = 1080;

    private int videoHeight = 720;

    /**
     * 0 for "high", 1 for "medium", 2 for "low"; an unmatched preference value leaves the default
     * 1 while the video size stays unscaled.
     */
    private byte effectLevel = 1;

    /**
     * Created in setupDecoder on the start task's thread and stopped, released and nulled in
     * VideoReceiveTask.onPostExecute.
     */
    private MediaCodec decoder;

    /**
     * Monitor the feeder waits on when no input buffer is free; onInputBufferAvailable notifies it
     * after adding an index, and both sides take decoderLock before inputBufferLock.
     */
    private final Object decoderLock = new Object();
    private final Object inputBufferLock = new Object();
    /**
     * Indexes reported by onInputBufferAvailable; the feeder removes an index only once it has
     * queued a frame into that buffer.
     */
    private List<Integer> availableInputBuffers = new ArrayList<>();

    /**
     * Wake-up signal for the feeder, notified once per enqueued frame by VideoReceiveTask and once
     * more by stopReceive so the feeder can see stopped.
     */
    private final Object frameAvailableLock = new Object();

    private final Object frameQueueLock = new Object();
    /**
     * Frames waiting for the decoder; the receive task appends to it, and the feeder copies and
     * clears it in one locked step.
     */
    private List<byte[]> frameQueue = new ArrayList<>();
    /**
     * Bound to port 28455 by VideoReceiveTask; closing it in stopReceive makes the blocking
     * receive throw, which ends the receive loop.
     */
    DatagramSocket socket;
    /**
     * Used only in non-PC mode, built from the "studentAddress" byte array extra, and the target
     * of the start and stop requests on port 28460.
     */
    InetAddress studentAddress;

    /**
     * Created during construction on the UI thread, so hideMenuRunnable runs on the main looper.
     */
    private Handler handler = new Handler();
    /**
     * ControlView children of the current overlay, rebuilt by loadLayout and searched by
     * dispatchKeyEvent for volume-key bindings.
     */
    private List<ControlView> controlViews = new ArrayList<>();


    /**
     * x == -1 keeps the menu where it is. Every call restarts the five-second hide timer and
     * cancels a running fade, so any menu tap keeps the menu visible.
     */
    private void showFloatingMenu(int x, int y) {
        if (floatingMenu != null) {
            Log.e("ScreenSink", "showFloatingMenu: ");
            handler.removeCallbacks(hideMenuRunnable);
            handler.postDelayed(hideMenuRunnable, 5000);
            floatingMenu.clearAnimation();
            if (x != -1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) floatingMenu.getLayoutParams();
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                floatingMenu.setLayoutParams(layoutParams);
            }
            floatingMenu.setVisibility(View.VISIBLE);
        }


    }

    /**
     * The body runs only in PC mode. Afterwards the menu has button handlers, a fade-out
     * animation, and a first call to showFloatingMenu that starts the initial five-second hide
     * timer.
     */
    private void setupFloatingMenu() {
        if (!isPC) return;
        floatingMenu = findViewById(AppResources.IdRes.floating_menu);
        if (isPC) {
            findViewById(AppResources.IdRes.rd_win).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFloatingMenu(-1, -1);
                    // Sends a press followed by a release of key code 0xe3, so the remote side
                    // sees a complete keystroke rather than a held key.
                    keyboardSender.sendKey(0xe3, true);
                    keyboardSender.sendKey(0xe3, false);

                }
            });
            findViewById(AppResources.IdRes.rd_kbinput).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFloatingMenu(-1, -1);
                    // Toggles the soft keyboard against the surface view's window token; typed
                    // keys are then handled by the view holding input focus.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.toggleSoftInputFromWindow(surfaceView.getWindowToken(), 0, 0);
                }
            });
            findViewById(AppResources.IdRes.layouts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFloatingMenu(-1, -1);
                    // The listener fires on every dismissal with whatever was tapped, so a null
                    // check skips the dismissals where nothing was chosen.
                    LayoutSelectorDialog.newInstance(new LayoutSelectorDialog.LayoutSelectedListener() {
                        @Override
                        public void onLayoutSelected(LayoutInfo layout) {
                            if (layout != null) {
                                loadLayout(layout);
                            }
                        }
                    }).a(f(), LayoutSelectorDialog.class.getName());
                }
            });

            findViewById(AppResources.IdRes.rd_rclick).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFloatingMenu(-1, -1);
                    // Sends one report with the third flag set and zero movement, then one with
                    // all flags clear, so the button is released straight away.
                    mouseSender.send(false, false, true, (byte) 0, (byte) 0, (byte) 0);
                    mouseSender.send(false, false, false, (byte) 0, (byte) 0, (byte) 0);
                }
            });
        } else {
            findViewById(AppResources.IdRes.rd_win).setVisibility(View.GONE);
            findViewById(AppResources.IdRes.layouts).setVisibility(View.GONE);
            findViewById(AppResources.IdRes.rd_kbinput).setVisibility(View.GONE);
            findViewById(AppResources.IdRes.rd_rclick).setVisibility(View.GONE);
        }
        // One-second fade from opaque to transparent; onAnimationEnd sets the menu to GONE so it
        // doesn't reappear at full alpha when the animation finishes.
        fadeAnimation = new AlphaAnimation(1f, 0f);
        fadeAnimation.setDuration(1000);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                floatingMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        showFloatingMenu(-1, -1);

    }

    /**
     * The overlay is created on first use at 0.618 alpha and added to base_view; later calls reuse
     * it, so a new layout replaces the previous one in the same view.
     */
    private void loadLayout(LayoutInfo layout) {
        if (layoutOverlay == null) {
            layoutOverlay = new MRatioLayout(this);
            layoutOverlay.setAlpha(0.618f);
            ((ViewGroup)(findViewById(AppResources.IdRes.base_view))).addView(layoutOverlay);
        }
        try {
            // A layout file takes precedence over an asset path; if both are null, nothing is
            // loaded and only the control list is rebuilt.
            if (layout.layoutFile != null)
                layoutOverlay.setLayoutFile(layout.layoutFile);
            else if (layout.assetPath != null) {
                AssetManager am = getAssets();
                layoutOverlay.setLayoutFile(am.open(layout.assetPath));
            }
            // Only direct children that are ControlView instances are collected; if setLayoutFile
            // throws, the clear is skipped and the previous list remains.
            controlViews.clear();
            int childCount = layoutOverlay.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (ControlView.class.isInstance(layoutOverlay.getChildAt(i))) {
                    controlViews.add((ControlView) layoutOverlay.getChildAt(i));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid dialog of available layouts. A tap only records the choice, and the listener receives
     * it in onDismiss, so closing without a tap reports null.
     */
    public static class LayoutSelectorDialog extends AppCompatDialogFragment {

        RecyclerView recyclerView;
        LayoutSelectorDialog.LayoutAdapter adapter;
        List<LayoutInfo> layouts;
        LayoutInfo selectedLayout;
        LayoutSelectorDialog.LayoutSelectedListener listener;

        /**
         * The listener is stored in an instance field, not in the arguments bundle, so it is
         * present only on the instance built here.
         */
        public static LayoutSelectorDialog newInstance(LayoutSelectorDialog.LayoutSelectedListener listener) {
            Bundle args = new Bundle();
            LayoutSelectorDialog fragment = new LayoutSelectorDialog();
            fragment.g(args);
            fragment.a(0, AppResources.StyleIds.AppTheme_Dialog);
            fragment.listener = listener;
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(AppResources.LayoutIds.layout_selector, container, false);
            recyclerView = (RecyclerView) v.findViewById(AppResources.IdRes.recycler_view);
            // Four-column grid; the layout list arrives asynchronously and starts out null, which
            // getItemCount reports as zero items.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(l(), 4);
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter = new LayoutSelectorDialog.LayoutAdapter();
            recyclerView.setAdapter(adapter);
            LayoutLoader loader = new LayoutLoader();
            // Layouts are loaded on a new cached thread pool; the callback stores the list and
            // refreshes the adapter so the grid fills in once loading ends.
            loader.executeOnExecutor(Executors.newCachedThreadPool(), l(), new LayoutLoader.LayoutLoadListener() {
                @Override
                public void onLayoutsLoaded(List<LayoutInfo> layoutFiles) {
                    layouts = layoutFiles;
                    adapter.notifyDataSetChanged();
                }
            });
            return v;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // selectedLayout is still null when the dialog was dismissed without a tap, and
            // loadLayout's caller skips that case.
            if (listener != null)
                listener.onLayoutSelected(selectedLayout);
        }

        interface LayoutSelectedListener {
            void onLayoutSelected(LayoutInfo layout);
        }

        class LayoutAdapter extends RecyclerView.Adapter
                implements View.OnClickListener, View.OnLongClickListener {

            @Override
            public int getItemCount() {
                return layouts != null ? layouts.size() : 0;
            }

            /**
             * The adapter itself is the click and long-click listener for every item, and the
             * clicked position is resolved from the view at click time.
             */
            public LayoutSelectorDialog.LayoutAdapter.LayoutViewHolder inflateItemView(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(AppResources.LayoutIds.widget_grid_item, parent, false);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                return new LayoutSelectorDialog.LayoutAdapter.LayoutViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindLayoutItem((LayoutSelectorDialog.LayoutAdapter.LayoutViewHolder) holder, position);
            }

            public void bindLayoutItem(LayoutSelectorDialog.LayoutAdapter.LayoutViewHolder holder, int position) {
                LayoutInfo layout = layouts.get(position);
                Bitmap thumbnail = null;
                try {
                    // The thumbnail is rendered synchronously during binding; any exception leaves
                    // it null, so the generic widget icon is shown instead.
                    thumbnail = LayoutPreviewRenderer.render(LayoutSelectorDialog.this.k(), layout);
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                // Remove and select buttons are hidden because this grid only picks a layout.
                holder.removeButton.setVisibility(View.GONE);
                holder.selectButton.setVisibility(View.GONE);
                if (thumbnail == null)
                    holder.iconView.setImageResource(AppResources.DrawableIds.ic_widgets_white_36px);
                else
                    holder.iconView.setImageBitmap(thumbnail);
                holder.nameView.setText(layout.name);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return inflateItemView(parent, viewType);
            }

            @Override
            public void onClick(View v) {
                // Records the tapped layout, which reaches the listener only once the dialog is
                // dismissed.
                int position = recyclerView.f(v);
                selectedLayout = layouts.get(position);

                LayoutSelectorDialog.this.b();
            }

            @Override
            public boolean onLongClick(View v) {
                // Returns false so a long press is not consumed.
                return false;
            }

            class LayoutViewHolder extends RecyclerView.ViewHolder {
                ImageView removeButton;
                ImageView selectButton;
                ImageView iconView;
                TextView nameView;

                LayoutViewHolder(View pictureView) {
                    super(pictureView);
                    removeButton = (ImageView) pictureView.findViewById(AppResources.IdRes.remove);
                    selectButton = (ImageView) pictureView.findViewById(AppResources.IdRes.select);
                    iconView = (ImageView) pictureView.findViewById(AppResources.IdRes.icon);
                    nameView = (TextView) pictureView.findViewById(AppResources.IdRes.name);
                }
            }

        }

    }

    /**
     * Sets up the decoder and sends the start request off the UI thread, then starts the receiving
     * pipeline on success or shows a network error and finishes the activity on failure.
     */
    private static class StreamStartTask extends AsyncTask<SurfaceHolder, Object, Boolean> {

        WeakReference<ScreenReceiverActivity> activityRef;

        StreamStartTask(ScreenReceiverActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        SurfaceHolder surfaceHolder;

        @Override
        protected Boolean doInBackground(SurfaceHolder... holder) {
            // Kept so onPostExecute can hand the same holder to VideoReceiveTask.
            surfaceHolder = holder[0];
            ScreenReceiverActivity activity = activityRef.get();
            if (activity != null)
                try {
                    // false comes back when no AVC decoder exists, when codec creation throws an
                    // IOException, or when the activity has already been collected; the start
                    // request is sent only after the decoder is running.
                    if (activity.setupDecoder(surfaceHolder)) {
                        return activity.sendStartRequest();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ScreenReceiverActivity activity = activityRef.get();
            if (activity != null) {
                if (result) {
                    // The heartbeat runs only in PC mode; both modes get the receive task and the
                    // feeder thread below.
                    if (activity.isPC) {
                        ConnectionWatchTask connectionWatchTask = new ConnectionWatchTask(activity);
                        connectionWatchTask.executeOnExecutor(Executors.newCachedThreadPool());
                    }
                    VideoReceiveTask videoReceiveTask = new VideoReceiveTask(activity);
                    videoReceiveTask.executeOnExecutor(Executors.newCachedThreadPool(), surfaceHolder);
                    // Feeds received frames into the decoder's free input buffers
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each wake-up, from a new frame or from stopReceive, drains a
                            // snapshot of the whole queue; stopped is checked only after that
                            // batch is fed.
                            while (!activity.stopped) {
                                synchronized (activity.frameAvailableLock) {
                                    try {
                                        activity.frameAvailableLock.wait();
                                    } catch (InterruptedException ignore) {
                                        ignore.printStackTrace();
                                    }
                                }
                                byte[][] frames;
                                synchronized (activity.frameQueueLock) {
                                    frames = activity.frameQueue.toArray(new byte[][]{});
                                    activity.frameQueue.clear();
                                }

                                // Retries each frame until a free input buffer takes it. A frame
                                // larger than the buffer's remaining space is skipped (received
                                // still becomes true), and its index stays in the list for the
                                // next frame.
                                for (byte[] frame : frames)
                                    while (true) {
                                        synchronized (activity.decoderLock) {
                                        synchronized (activity.inputBufferLock) {
                                            Iterator<Integer> iter = activity.availableInputBuffers.iterator();
                                            boolean received = false;
                                            if (iter.hasNext()) {
                                                int inputBufferIndex = iter.next();
                                                ByteBuffer inputBuffer = activity.decoder.getInputBuffer(inputBufferIndex);

                                                if (inputBuffer != null) {
                                                    inputBuffer.clear();
                                                    if (frame.length <= inputBuffer.remaining()) {
                                                        inputBuffer.put(frame);
                                                        // Queued with presentation time 0 and no flags; the
                                                        // index is then removed so it isn't filled twice
                                                        // before the codec returns it.
                                                        activity.decoder.queueInputBuffer(inputBufferIndex, 0, frame.length, 0, 0);
                                                        iter.remove();
                                                    }
                                                    received = true;
                                                }
                                            }
                                            if (received) break;
                                        }

                                            try {
                                                // Waiting releases decoderLock, which lets
                                                // onInputBufferAvailable add an index and notify;
                                                // the loop then retries the same frame.
                                                activity.decoderLock.wait();
                                            } catch (InterruptedException ignore) {
                                                ignore.printStackTrace();
                                            }
                                        }
                                    }

                            }
                            Log.e("ScreenSink", "run: exit");
                        }
                    }).start();
                } else {
                    Toast.makeText(activity, AppResources.StringIds.network_error, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }
    }

    /**
     * Heartbeat on its own UDP channel to the same server as the main connection. It ends the
     * activity with a lost-connection toast only when its background loop returns true.
     */
    private static class ConnectionWatchTask extends AsyncTask<Void, Object, Boolean> {

        WeakReference<ScreenReceiverActivity> activityRef;
        long lastReplyTime;

        ConnectionWatchTask(ScreenReceiverActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        // Returns true when the PC has not answered the heartbeat for more than 10 seconds
        @Override
        protected Boolean doInBackground(Void... none) {
            ScreenReceiverActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    sharedUdp = new NetworkUDP(activity, 28458);
                    // Copies the server endpoint from the main service channel so heartbeats go to
                    // the same peer.
                    sharedUdp.connectedServer = ConnectionMaintainService.m_wifi_udp.connectedServer;
                } catch (SocketException e) {
                    e.printStackTrace();
                    return false;
                }
                // The heartbeat is the single byte -1, and only a reply whose first byte is -1
                // counts as an answer.
                byte[] data = new byte[]{-1};
                byte[] responseData = new byte[1];
                // Starting the clock here means the first heartbeat is sent only after one second
                // has passed without a reply.
                lastReplyTime = System.currentTimeMillis();


                while (!activity.stopped) {
                    try {
                        // A heartbeat is sent only when more than 1000 ms have passed since the
                        // last answer. Example: a reply at t=0 suppresses sending until some loop
                        // pass after t=1000.
                        if ((System.currentTimeMillis() - lastReplyTime) > 1000)
                            sharedUdp.send(data);
                        sharedUdp.receiveAsClient(responseData);
                        if (responseData[0] == -1)
                            lastReplyTime = System.currentTimeMillis();
                    } catch (IOException e) {
                        // A receive timeout ends the task only after 10 s of silence; any other
                        // I/O error returns false, which finishes quietly with no toast.
                        if (e instanceof SocketTimeoutException) {
                            if (System.currentTimeMillis() - lastReplyTime > 10000)
                                return true;
                            e.printStackTrace();
                        } else return false;
                    }
                }


            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                ScreenReceiverActivity activity = activityRef.get();
                if (activity != null) {
                    Toast.makeText(activity, AppResources.StringIds.lostconnection, Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            }
        }
    }

    /**
     * Receives the video datagrams, turns them into frames, queues them and wakes the feeder. When
     * the loop ends, it releases the decoder and finishes the activity, with a network-error toast
     * only when binding failed.
     */
    private static class VideoReceiveTask extends AsyncTask<SurfaceHolder, Object, Boolean> {

        WeakReference<ScreenReceiverActivity> activityRef;

        VideoReceiveTask(ScreenReceiverActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }


        @Override
        protected Boolean doInBackground(SurfaceHolder... holder) {

            ScreenReceiverActivity activity = activityRef.get();
            if (activity != null) {
                try {
                    // The socket is created unbound so address reuse can be enabled before binding
                    // port 28455; a timeout of 0 makes receive block until a packet arrives or the
                    // socket is closed.
                    activity.socket = new DatagramSocket(null);
                    activity.socket.setReuseAddress(true);
                    activity.socket.bind(new InetSocketAddress(28455));
                    activity.socket.setSoTimeout(0);
                } catch (IOException e) {
                    e.printStackTrace();
                    return true;
                }

                byte[] buffer = new byte[0];
                // In PC mode the buffer matches the socket's receive buffer size, and it stays
                // zero-length if querying that size fails. Otherwise 2928 bytes per datagram are
                // read.
                if (activity.isPC) {
                    try {
                        buffer = new byte[activity.socket.getReceiveBufferSize()];
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                } else
                    buffer = new byte[2928];
                while (!activity.stopped) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        activity.socket.receive(packet);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Closing the socket in stopReceive surfaces here as an exception and ends
                        // the loop.
                        break;
                    }
                    int packetSize = packet.getLength();

                    byte[] extractedData = null;
                    // In PC mode each datagram is copied out as one decoder input; otherwise
                    // extractFrame buffers bytes until a complete frame is available.
                    if (activity.isPC) {
                        extractedData = new byte[packetSize];
                        System.arraycopy(buffer, 0, extractedData, 0, packetSize);
                    } else
                        extractedData = activity.extractFrame(buffer, packetSize);


                    // Enqueue under frameQueueLock first, then notify, so the feeder finds the
                    // frame when it drains the queue.
                    if (extractedData != null) {
                        synchronized (activity.frameQueueLock) {
                            activity.frameQueue.add(extractedData);
                        }
                        synchronized (activity.frameAvailableLock) {
                            activity.frameAvailableLock.notify();
                        }
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            ScreenReceiverActivity activity = activityRef.get();
            if (activity != null) {
                // Runs on the UI thread after the loop ends; nulling the field keeps a second
                // release from happening here.
                if (activity.decoder != null) {
                    activity.decoder.stop();
                    activity.decoder.release();
                    activity.decoder = null;
                }
                if (result)
                    Toast.makeText(activity, AppResources.StringIds.network_error, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        }
    }


    /**
     * Builds an AVC format at the chosen video size with surface output and picks a matching
     * decoder from all codecs. The callback is installed before configure so the codec runs in
     * asynchronous mode. Returns false when no decoder matches.
     */
    private boolean setupDecoder(SurfaceHolder holder) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String name = mediaCodecList.findDecoderForFormat(format);
        if (name != null) {
            decoder = MediaCodec.createByCodecName(name);
            decoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    // Same lock order as the feeder, decoderLock then inputBufferLock; the notify
                    // wakes a feeder blocked waiting for a free buffer.
                    synchronized (decoderLock) {
                        synchronized (inputBufferLock) {
                            availableInputBuffers.add(index);
                        }
                        decoderLock.notify();
                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    // Rendering each output buffer straight to the configured surface is the only
                    // display path, so frames are never read back.
                    codec.releaseOutputBuffer(index, true);
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    Log.e("ScreenSink", "onError: " + e.getLocalizedMessage());
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    int width = format.getInteger(MediaFormat.KEY_WIDTH);
                    int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                    Log.e("ScreenSink", "onOutputFormatChanged: " + format + ", " + width + ", " + height);
                    // Orientation follows the decoded frame: taller than wide gives portrait,
                    // otherwise landscape, with a square frame counting as landscape.
                    if (width < height)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            });
            decoder.configure(format, holder.getSurface(), null, 0);
            decoder.start();
            return true;
        } else return false;
    }

    /**
     * Reassembly buffer for non-PC mode, starting at 102400 bytes and growing when a packet would
     * overflow it.
     */
    byte[] receiveBuffer = new byte[1024 * 100];
    int receiveBufferLength = 0;

    // Appends a packet and returns the complete data before the next start code, or null if none is complete yet
    byte[] extractFrame(byte[] buffer, int length) {

        // When the packet would overflow, a new array of exactly the needed size is made. The
        // bytes already buffered are kept and the packet lands after them. Example: 102000
        // buffered plus 2928 incoming exceeds 102400, giving a 104928-byte array that holds both.
        if (receiveBufferLength + length > receiveBuffer.length) {
            receiveBuffer = Arrays.copyOf(receiveBuffer, receiveBufferLength + length);
        }


        System.arraycopy(buffer, 0, receiveBuffer, receiveBufferLength, length);
        receiveBufferLength += length;

        // Example: with 5856 bytes buffered and start codes at 0 and 4000, frameEnd is 4000, so
        // bytes 0 to 3999 are returned and the 1856 bytes from the second start code are moved to
        // the front.
        int frameEnd = findFrameStart(receiveBuffer, receiveBufferLength);
        if (frameEnd != 0) {
            byte[] extracted = new byte[frameEnd];
            System.arraycopy(receiveBuffer, 0, extracted, 0, frameEnd);
            // The leftover bytes go into a fresh array of the current capacity, so the buffer
            // never shrinks after it has grown.
            byte[] newReceiveBuffer = new byte[receiveBuffer.length];
            System.arraycopy(receiveBuffer, frameEnd, newReceiveBuffer, 0, receiveBufferLength - frameEnd);
            receiveBuffer = newReceiveBuffer;
            receiveBufferLength -= frameEnd;
            return extracted;
        } else return null;
    }


    // Offset of the first start code at or after byte 512, or 0 if there is none
    static int findFrameStart(byte[] prefix, int length) {
        // The search starts at 512, so a start code at the very front of the buffered data doesn't
        // end a frame; frames are cut at the next start code.
        int j = 512;
        for (; j < length; j++) {
            if (isStartCode(prefix, j)) {

                break;
            }
        }
        // 0 means no frame. Data of 512 bytes or less gives 0 because j stays 512, no match gives
        // 0 because j reaches length, and a start code exactly at offset 512 also gives 0.
        return (j == length || j == 512) ? 0 : j;

    }

    /**
     * Matches a four-byte 00 00 00 01 or a three-byte 00 00 01 start code at offset; the bounds
     * are checked against the array length.
     */
    static boolean isStartCode(byte[] data, int offset) {
        if (offset < 0 || offset + 2 >= data.length)
            return false;
        // The four-byte form is tried first and is guarded by offset + 3 < length; the three-byte
        // form needs only the guard already checked above.
        return (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 0 && offset + 3 < data.length && data[offset + 3] == 1) ||
                (data[offset] == 0 && data[offset + 1] == 0 && data[offset + 2] == 1);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        List<KeyStroke> strokes = null;
        // In PC mode, volume up triggers the first ControlView with volumeKey 0 and volume down
        // the first with volumeKey 1; a match sends press strokes on down and release strokes on
        // up and consumes the event.
        if (isPC) {
            ControlView controlView = null;
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                for (ControlView control : controlViews) {
                    if (control.volumeKey == 0) {
                        controlView = control;
                        break;
                    }
                }
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                for (ControlView control : controlViews) {
                    if (control.volumeKey == 1) {
                        controlView = control;
                        break;
                    }
                }
            }
            if (controlView != null) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        strokes = controlView.pressStrokes;
                        break;
                    case KeyEvent.ACTION_UP:
                        strokes = controlView.releaseStrokes;
                        break;
                }
                if (strokes != null) {
                    controlView.sendStrokes(strokes);
                    return true;
                }
            }
        }
        // Other keys, other actions and unmatched volume keys take normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On a touch-down outside the menu while no overlay is shown, the menu appears on the side
        // opposite the touch. Example: surfaceWidth 1920 and x 1200 exceeds 960, so the menu goes
        // to (0, 0).
        if (floatingMenu != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (layoutOverlay == null) {
                        int[] location = new int[2];
                        floatingMenu.getLocationOnScreen(location);
                        if (ev.getX() < location[0] || ev.getX() > location[0] + floatingMenu.getWidth()
                                || ev.getY() < location[1] || ev.getY() > location[1] + floatingMenu.getHeight()) {
                            if (ev.getX() > surfaceWidth / 2)
                                showFloatingMenu(0, 0);
                            else {
                                showFloatingMenu(surfaceWidth - floatingMenu.getWidth(), 0);
                            }
                        }
                    }
                    break;
            }

        }
        // Only PC mode passes touches on to the views; in non-PC mode every touch is consumed here
        // without reaching any view.
        if (isPC)
            return super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open overlay. Otherwise streaming stops on a worker
        // thread because stopReceive sends network requests, and the activity finishes later when
        // VideoReceiveTask ends after its socket is closed.
        if (layoutOverlay != null) {
            ((ViewGroup)(findViewById(AppResources.IdRes.base_view))).removeView(layoutOverlay);
            layoutOverlay = null;
        } else
            new Thread(new Runnable() {
                @Override
                public void run() {
                    stopReceive();
                }
            }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.activity_screen_receiver);
        // Keeps the screen on while the stream is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            isPC = extras.getBoolean("isPC", true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        setupFloatingMenu();


        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Diagonal in inches from width and height in inches. Example: 1080x1920 at about 400 dpi
        // gives 2.7 and 4.8 inches, so about 5.5.
        double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
        double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
        screenInches = Math.sqrt(x + y);
        videoWidth = displayMetrics.widthPixels;
        videoHeight = displayMetrics.heightPixels;
        // Small devices with wide screens are capped at 1366 wide with the aspect ratio kept.
        // Example: 2560x1600 becomes 1366x853; "medium" halves that to 683x426, and rounding down
        // to even gives 682x426.
        if (screenInches < 7 && videoWidth > 1366) {
            videoWidth = 1366;
            videoHeight = (int) ((float) videoWidth * displayMetrics.heightPixels / displayMetrics.widthPixels);
        }
        String levelString = prefs.getString("remote_desktop_effect_list_preference", "high");
        switch (levelString) {
            case "high":
                effectLevel = 0;
                break;
            case "medium":
                effectLevel = 1;
                videoWidth = videoWidth >> 1;
                videoHeight = videoHeight >> 1;
                break;
            case "low":
                effectLevel = 2;
                videoWidth = videoWidth >> 2;
                videoHeight = videoHeight >> 2;
                break;
        }
        // Both dimensions are rounded down to even values before they reach the decoder format and
        // the start request.
        videoWidth = videoWidth - videoWidth % 2;
        videoHeight = videoHeight - videoHeight % 2;
        surfaceView = (RemoteScreenSurfaceView) findViewById(AppResources.IdRes.remote_screen);
        surfaceView.getHolder().addCallback(this);
        // Only PC mode reads the adjust-screen and cursor preferences; the non-PC requests do not
        // carry them.
        if (isPC) {
            readPreferences();
        } else {
            byte[] address = new byte[0];
            // Without extras the address stays empty, getByAddress throws for the zero length, and
            // studentAddress remains null, so stopReceive sends no stop request.
            if (extras != null)
                address = extras.getByteArray("studentAddress");
            try {
                studentAddress = InetAddress.getByAddress(address);
            } catch (UnknownHostException ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Turns both boolean preferences into the 0 or 1 bytes placed into the PC start request.
     */
    private void readPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean adjust = prefs.getBoolean("remotedesktop_adjustscreen", false);
        if (!adjust)
            adjustScreen = 0;
        else adjustScreen = 1;

        boolean show = prefs.getBoolean("remote_desktop_show_cursor", false);
        if (show)
            showCursor = 1;
        else
            showCursor = 0;
    }

    /**
     * Returns whether the start request was delivered; StreamStartTask starts receiving only on
     * true.
     */
    private boolean sendStartRequest() {
        if (isPC) {
            // PC request layout: 0x13, then 1, then truncated inches, the adjust flag, width at
            // offset 4, height at offset 8, effect level, cursor flag and a trailing 0.
            byte[] requestStarData = new byte[15];
            requestStarData[0] = 0x13;
            requestStarData[1] = 1;
            requestStarData[2] = (byte) screenInches;
            requestStarData[3] = adjustScreen;
            ByteUtils.putInt(videoWidth, requestStarData, 4);
            ByteUtils.putInt(videoHeight, requestStarData, 8);
            requestStarData[12] = effectLevel;
            requestStarData[13] = showCursor;
            requestStarData[14] = 0;
            return ConnectionMaintainService.m_wifi_udp.sendSurely(requestStarData);
        } else {
            // Non-PC request of 0x02, 0x01, effect level, 0 sent to the student address on port
            // 28460; the service channel is created on port 28451 if it doesn't exist yet.
            byte[] requestStarData = new byte[]{0x02, 0x01, effectLevel, 0x00};
            if (ConnectionMaintainService.m_wifi_udp == null) {
                try {
                    ConnectionMaintainService.m_wifi_udp = new NetworkUDP(this, 28451);
                } catch (SocketException ignored) {
                    ignored.printStackTrace();
                }
            }
            return ConnectionMaintainService.m_wifi_udp.sendSurelyAndTestConflict(requestStarData, studentAddress, 28460);


        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stops the stream on a worker thread, and the activity then finishes when the
        // receive loop ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopReceive();
            }
        }).start();
    }

    /**
     * Order matters: stopped is set before the socket closes and the feeder is notified, so the
     * woken loops see it and exit. The stop request repeats the start header with second byte 0.
     */
    private void stopReceive() {
        Log.e("ScreenSink", "stopReceive: ");
        stopped = true;
        // socket is null if VideoReceiveTask never ran, such as when the start request failed.
        if (socket != null)
            socket.close();
        if (isPC) {
            synchronized (frameAvailableLock) {
                frameAvailableLock.notify();
            }
            byte[] requestStopData = new byte[2];
            requestStopData[0] = 0x13;
            requestStopData[1] = 0;
            ConnectionMaintainService.m_wifi_udp.sendSurely(requestStopData);
            if (sharedUdp != null) {
                sharedUdp.cleanUp();
                sharedUdp = null;
            }
        } else {
            synchronized (frameAvailableLock) {
                frameAvailableLock.notify();
            }
            if (studentAddress != null) {
                byte[] requestStopData = new byte[]{0x02, 0x00};
                ConnectionMaintainService.m_wifi_udp.sendSurely(requestStopData, studentAddress, 28460);
            }
        }
        CacheDirs.clean(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each surface creation starts a new start task, and with it a decoder setup and a start
        // request.
        StreamStartTask streamStartTask = new StreamStartTask(this);
        streamStartTask.executeOnExecutor(Executors.newCachedThreadPool(), holder);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the width is kept, for placing the floating menu.
        surfaceWidth = width;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

}
