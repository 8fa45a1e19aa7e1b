/*
 * Lists connectable servers found over a NetworkUDP scan, or Bluetooth devices found by system
 * discovery, and connects to the one the user taps or to an IP address returned by the QR scanner.
 * The useWifi flag picks which list the adapter shows and which network startScan builds. A
 * background scan thread reports back through uiHandler and runOnUiThread. The Bluetooth scan
 * thread also waits on scanLock until the discovery-finished broadcast or stopNetworks wakes it.
 * Connection attempts run through ConnectToServerAsyncTask on the shared ModeListActivity.network,
 * and the result codes drive dialogs, snackbars and, on success, finishing with an "isWifi"
 * result.
 */
package com.zenrimex.presentation;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.transition.w;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.al;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrimex.classroom.network.ConnectionMaintainService;
import com.zenrimex.classroom.network.INetwork;
import com.zenrimex.classroom.network.NetworkBTH;
import com.zenrimex.classroom.network.NetworkUDP;
import com.zenrimex.classroom.network.ServerInfo;
import com.zenrimex.classroom.qrcodescanner.CaptureActivity;
import com.zenrimex.classroom.ui.ConnectProgressDialog;
import com.zenrimex.classroom.ui.IPEditor;
import com.zenrimex.classroom.ui.InputDialog;
import com.zenrimex.classroom.ui.WeakReferenceHandler;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds one scan at a time. The networks it builds are torn down by stopNetworks, while the
 * connection network lives in the static ModeListActivity.network.
 */
public class ConnectionPage extends android.support.v7.app.e {
    /**
     * Monitor that the Bluetooth scan thread waits on. Both the discovery-finished broadcast and
     * stopNetworks notify it, so the thread is released either when discovery ends or when the
     * scan is torn down.
     */
    private final Object scanLock = new Object();
    /**
     * Receives messages from the scan thread and is handed to every ConnectProgressDialog.Builder,
     * so dialog-side messages come here too.
     */
    private final WeakHandler uiHandler = new WeakHandler<android.support.v7.app.e>(this);
    private NetworkUDP udpNetwork;
    private NetworkBTH bthNetwork;
    /**
     * Filled only by discoveryReceiver. It is the list the adapter reads while useWifi is false.
     */
    private List<BluetoothDevice> bluetoothDevices = new ArrayList<>();
    /**
     * Filled only on the UI thread by serverDetectedListener and kept sorted by its comparator.
     * Entries are identified by address.
     */
    private ArrayList<ServerInfo> serverList = new ArrayList<>();
    /**
     * Startup state of the latest scan. startScan joins it before starting another, so two scan
     * threads never overlap.
     */
    private Thread scanThread = null;
    /**
     * Set by connectToServer, the password retry and the confirm listener. Result handling and the
     * handler's -1 and CONNECT_TIMOUT messages dismiss it.
     */
    private ConnectProgressDialog progressDialog = null;
    /**
     * Chooses the adapter's data source and the network type startScan creates. startScan stores
     * it under "connection_type_wifi", and onCreate reads it back.
     */
    private boolean useWifi;
    /**
     * Kept after the first attempt so that the password retry for results 7 and 8 reconnects to
     * the same server.
     */
    private ServerInfo selectedServer = null;
    private RecyclerView deviceList;
    private ConnectionPage.DeviceAdapter deviceAdapter;
    /**
     * Registered for three actions in onStart and removed in onStop, so broadcasts are handled
     * only while the page is started.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e("ds", "ACTION_FOUND: " + device);
                // The contains check drops repeat found broadcasts for a device already listed. A
                // new device goes at the end, so its index is size minus one.
                if (!bluetoothDevices.contains(device)) {
                    bluetoothDevices.add(device);
                    deviceAdapter.d(bluetoothDevices.size() - 1);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // This message has no visible effect in the handler. The notify below is what lets
                // a waiting Bluetooth scan thread finish and post STOP_SCAN_UI.
                uiHandler.sendEmptyMessage(STOP_SCAN_SUCCESS);
                Log.e("BroadcastReceiver", "android.bluetooth.adapter.action.DISCOVERY_FINISHED stopAnimation");
                synchronized (scanLock) {
                    scanLock.notify();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra defaults to STATE_OFF and so shows the turn-on prompt.
                // STATE_ON forces a fresh scan with the current type.
                int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                Log.e("BroadcastReceiver", "android.bluetooth.adapter.action.STATE_CHANGED" + bluetoothState);
                if (bluetoothState == BluetoothAdapter.STATE_OFF) {
                    //bluetooth is off
                    showSnackbar(R.string.bth_title_turnbthonrequest, 0);
                } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
                    //bluetooth is on
                    applyConnectionType(useWifi, true);
                }
            }
        }

    };

    /**
     * The duration is passed through unchanged. Callers pass 0 everywhere except the invalid-IP
     * case, which passes -1.
     */
    private void showSnackbar(int stringID, int duration) {
        Snackbar.a((View) findViewById(R.id.container), stringID, duration).b();
    }

    /**
     * Handed to findServer and called from the scan thread. The work is posted to the UI thread,
     * so serverList is changed only on the thread where the adapter reads it. A null serverInfo is
     * ignored.
     */
    private INetwork.ServerDetectedListener serverDetectedListener = new INetwork.ServerDetectedListener() {

        @Override
        public void onServerDetected(final ServerInfo serverInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (serverInfo != null) {
                        boolean exists = false;
                        for (int i = 0; i < serverList.size(); i++) {
                            // A repeat report for a known address never adds a row. The row is
                            // refreshed only when its secureType or name changed, and the stored
                            // entry is updated in place.
                            if (serverList.get(i).address.equals(serverInfo.address)) {
                                exists = true;
                                if (serverList.get(i).secureType != serverInfo.secureType || !serverList.get(i).name.equals(serverInfo.name)) {
                                    serverList.get(i).secureType = serverInfo.secureType;
                                    serverList.get(i).name = serverInfo.name;
                                    deviceAdapter.c(i);
                                }
                                break;
                            }
                        }
                        if (!exists) {
                            // The new entry is appended and the whole list is re-sorted. Its final
                            // position is then looked up with indexOf rather than assumed to be
                            // the end.
                            serverList.add(serverInfo);
                            Collections.sort(serverList, new Comparator<ServerInfo>() {

                                @Override
                                public int compare(ServerInfo o1, ServerInfo o2) {
                                    // Orders names with a leading number by that number and all
                                    // others by String.compareTo. For example, "12 Lab" vs "3
                                    // Room": "12" parses to 12; "3 " fails, then "3" parses to 3;
                                    // 12 - 3 = 9, so "3 Room" sorts first.
                                    int numPrefix1 = 0;
                                    int numPrefix2 = 0;
                                    boolean allDigits1 = false;
                                    boolean allDigits2 = false;
                                    // A name shorter than two characters cannot supply a
                                    // two-character prefix, so substring(0, 2) would throw. These
                                    // pairs fall back to plain ordering.
                                    if (o1.name.length() < 2 || o2.name.length() < 2) {
                                        //just compare case-sensitively
                                        return o1.name.compareTo(o2.name);
                                    } else {
                                        String prefix1 = o1.name.substring(0, 2);
                                        String prefix2 = o2.name.substring(0, 2);
                                        try {
                                            // The two-character prefix is tried first, then the
                                            // first character alone. For "7a", "7a" fails and "7"
                                            // gives 7. A leading sign is accepted by
                                            // Integer.parseInt, so "-4x" gives -4.
                                            numPrefix1 = Integer.parseInt(prefix1);
                                            allDigits1 = true;
                                        } catch (NumberFormatException e1) {
                                            try {
                                                numPrefix1 = Integer.parseInt(prefix1.substring(0, 1));
                                                allDigits1 = true;
                                            } catch (NumberFormatException e2) {
                                                allDigits1 = false;
                                            }
                                        }

                                        // The second name is parsed only when the first had a
                                        // numeric prefix. Otherwise allDigits2 stays false and the
                                        // check below falls back to compareTo.
                                        if (allDigits1) {
                                            try {
                                                numPrefix2 = Integer.parseInt(prefix2);
                                                allDigits2 = true;
                                            } catch (NumberFormatException e1) {
                                                try {
                                                    numPrefix2 = Integer.parseInt(prefix2.substring(0, 1));
                                                    allDigits2 = true;
                                                } catch (NumberFormatException e2) {
                                                    allDigits2 = false;
                                                }
                                            }
                                        }
                                    }
                                    // This branch is reached when either name lacks a numeric
                                    // prefix. Mixed pairs such as "A1" vs "12" are then ordered as
                                    // plain strings.
                                    if (!allDigits2) {
                                        return o1.name.compareTo(o2.name);
                                    }
                                    // Equal prefixes return 0, so "10 A" and "10 B" tie.
                                    // Collections.sort is stable, so tied entries keep their
                                    // insertion order.
                                    return numPrefix1 - numPrefix2;
                                }

                            });
                            deviceAdapter.d(serverList.indexOf(serverInfo));
                        }
                    }
                }
            });

        }
    };

    /**
     * Receives the outcome code of ConnectToServerAsyncTask. Codes 0 and 14 report failure, 6
     * success, 7 and 8 a password prompt, and 11 to 13 refusal or a wrong password. Any other code
     * changes nothing beyond the dismissal at the top.
     */
    private INetwork.ConnectionResultListener connectionResultListener = new INetwork.ConnectionResultListener() {

        @Override
        public void onGotResult(final byte result, final ServerInfo serverInfo) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While a confirmation is pending, the confirm dialog stays up. Only the cases
                    // below that clear confirmPending dismiss it.
                    if (progressDialog != null && !confirmPending) {
                        progressDialog.dismiss();
                    }

                    switch (result) {
                        case 0:
                            confirmPending = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            // Unlike codes 11 to 14, a failure here also stops any running scan
                            // and drops its network.
                            stopNetworks();
                            showSnackbar(R.string.connect_failed, 0);
                            break;
                        case 6://success
                            confirmPending = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent();
                            // The service's static UDP object is cleaned up and cleared before
                            // finishing.
                            if (ConnectionMaintainService.m_wifi_udp != null) {
                                ConnectionMaintainService.m_wifi_udp.cleanUp();
                                ConnectionMaintainService.m_wifi_udp = null;
                            }

                            // The caller learns the connection type through the "isWifi" extra.
                            intent.putExtra("isWifi", useWifi);

                            setResult(RESULT_OK, intent);
                            finish();
                            // Both branches log a Firebase Analytics "connection_type" event. Only
                            // the Wi-Fi branch stops the scan networks here; in the Bluetooth
                            // branch, onDestroy's stopNetworks does it after finish.
                            if (useWifi) {
                                stopNetworks();
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ConnectionPage.this);
                                Bundle bundle = new Bundle();
                                bundle.putString("connection_name", "wifi");
                                mFirebaseAnalytics.logEvent("connection_type", bundle);
                            } else {//bth
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(ConnectionPage.this);
                                Bundle bundle = new Bundle();
                                bundle.putString("connection_name", "bluetooth");
                                mFirebaseAnalytics.logEvent("connection_type", bundle);
                            }
                            break;
                        case 7:
                        case 8:
                            // Codes 7 and 8 share one input dialog, and code 7 adds an explanatory
                            // message. confirmPending and any progress dialog are left as they are
                            // here.
                            final InputDialog.Builder dialogBuilder = new InputDialog.Builder(ConnectionPage.this, R.string.CONNECTION_NIAL_REQUIERPSW, "", false);
                            if (result == 7) {
                                dialogBuilder.setMessage(getText(R.string.CONNECTION_REQUIERPSW).toString());
                            }
                            dialogBuilder.setPositiveButton(R.string.update_dialog_positivebutton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ConnectProgressDialog.Builder progressDialogBuilder = new ConnectProgressDialog.Builder(ConnectionPage.this, R.string.connecting, uiHandler);
                                    progressDialog = progressDialogBuilder.create(true);
                                    progressDialog.show();
                                    // The retry reuses the same ModeListActivity.network and
                                    // selectedServer and passes the typed input, so its outcome
                                    // comes back to this listener again.
                                    new ConnectionMaintainService.ConnectToServerAsyncTask().execute(ConnectionPage.this, ModeListActivity.network, selectedServer, dialogBuilder.getInput(), connectionResultListener, confirmListener);

                                }
                            });
                            // Cancelling only closes the dialog. No new attempt starts and no
                            // further result arrives.
                            dialogBuilder.setNegativeButton(R.string.update_dialog_negativebutton, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogBuilder.create().show();

                            break;

                        case 11:
                            confirmPending = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showSnackbar(R.string.CONNECTION_REFUSECONNECT, 0);
                            // Codes 11 to 13 clean up the Bluetooth network but leave the field
                            // set, so stopNetworks still runs on it later.
                            if (bthNetwork != null) {
                                bthNetwork.cleanUp();
                            }
                            break;

                        case 12:
                            confirmPending = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showSnackbar(R.string.CONNECTION_NIAL_REFUSECONNECT, 0);
                            if (bthNetwork != null) {
                                bthNetwork.cleanUp();
                            }
                            break;

                        case 13:
                            confirmPending = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showSnackbar(R.string.CONNECTION_PSWERROR, 0);
                            if (bthNetwork != null) {
                                bthNetwork.cleanUp();
                            }
                            break;

                        case 14:
                            confirmPending = false;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            showSnackbar(R.string.connect_failed, 0);
                            break;
                    }

                }
            });
        }

    };

    /**
     * Called when the server asks for confirmation. Code 9 picks one message and any other value
     * picks the alternative.
     */
    private INetwork.RequireServerConfirmListener confirmListener = new INetwork.RequireServerConfirmListener() {

        @Override
        public void onRequireServerConfirm(final byte getInfo) {
            // The flag is set on the calling thread right away, not inside the Runnable, so a
            // second request arriving first cannot queue a second dialog. Result codes 0, 6 and 11
            // to 14 clear it again.
            if (!confirmPending) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConnectProgressDialog.Builder progressDialogBuilder;
                        if (getInfo == 9) {
                            progressDialogBuilder = new ConnectProgressDialog.Builder(ConnectionPage.this, R.string.CONNECTION_NEEDCONFIRM, uiHandler);
                        } else {
                            progressDialogBuilder = new ConnectProgressDialog.Builder(ConnectionPage.this, R.string.CONNECTION_NIAL_NEEDCONFIRM, uiHandler);
                        }
                        progressDialog = progressDialogBuilder.create(true);
                        progressDialog.show();

                    }
                });
                confirmPending = true;
            }

        }

    };
    /**
     * The listeners above read and write this only when called. Its place after them therefore has
     * no effect on initialization.
     */
    private boolean confirmPending = false;

    /**
     * Used for addresses from the QR scanner. It shows a connecting dialog, stops scanning, and
     * starts the connect task on a new shared network. If that network cannot be created, the
     * dialog is closed and a failure snackbar is shown.
     */
    private void connectToServer(ServerInfo serverInfo) {
        ConnectProgressDialog.Builder progressDialogBuilder = new ConnectProgressDialog.Builder(this, R.string.connecting,
                uiHandler);
        progressDialog = progressDialogBuilder.create(true);
        progressDialog.show();

        stopNetworks();

        try {
            if (ModeListActivity.network != null) {
                ModeListActivity.network.cleanUp();
            }
            // The previous shared network is cleaned up first, so only the newest one remains in
            // ModeListActivity.network. The constructor arguments match those used for scanning.
            ModeListActivity.network = new NetworkUDP(ConnectionPage.this, 28451);
            selectedServer = serverInfo;
            new ConnectionMaintainService.ConnectToServerAsyncTask().execute(ConnectionPage.this,
                    ModeListActivity.network, selectedServer, null,
                    connectionResultListener, confirmListener);
        } catch (SocketException e1) {
            e1.printStackTrace();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            showSnackbar(R.string.connect_failed, 0);
        }
    }

    /**
     * Restarts scanning only when the requested type differs, force is set, or no scan thread is
     * running. For example, requesting Wi-Fi while already on Wi-Fi with a live scan and force
     * false does nothing.
     */
    private void applyConnectionType(boolean wifi, boolean force) {
        if (wifi) {
            if (!useWifi || force || !isScanThreadAlive()) {
                stopNetworks();
                useWifi = true;

                startScan();
            }
        } else {
            if (useWifi || force || !isScanThreadAlive()) {
                stopNetworks();
                useWifi = false;

                startScan();
            }
        }
    }

    /**
     * Message codes for uiHandler. The handler also handles the literal codes -1 and 2, which come
     * from senders that hold uiHandler, such as the progress dialogs.
     */
    private static final int STOP_SCAN_FAILED = 0;
    private static final int STOP_SCAN_SUCCESS = 1;
    private static final int BTH_NOT_ENABLED = 3;
    private static final int START_SCAN_UI = 4;
    private static final int STOP_SCAN_UI = 5;
    private static final int CONNECT_TIMOUT = 6;

    /**
     * Holds the activity only through WeakReferenceHandler. Once getReference returns null, every
     * message is dropped.
     */
    private static class WeakHandler<E> extends WeakReferenceHandler<E> {

        WeakHandler(E resource) {
            super(resource);
        }

        @Override
        public void handleMessage(Message msg) {
            ConnectionPage cp = (ConnectionPage) getReference();
            if (cp != null) {
                switch (msg.what) {
                    // The two scan-result messages fall through to an empty break, and only
                    // BTH_NOT_ENABLED shows a snackbar. The progress bar is hidden by
                    // STOP_SCAN_UI, which ends every scan run.
                    case STOP_SCAN_FAILED:
                    case STOP_SCAN_SUCCESS:
                    case BTH_NOT_ENABLED:
                        if (msg.what == BTH_NOT_ENABLED) {
                            cp.showSnackbar(R.string.bth_title_turnbthoninfo, 0);
                        }
                        break;
                    // The scan thread posts this first, so the list and progress bar are set up
                    // before any result arrives.
                    case START_SCAN_UI:
                        Log.e("handleMessage", " START_SCAN_UI");
                        cp.deviceAdapter.e();
                        cp.showProgressBar(cp.useWifi);
                        break;
                    case STOP_SCAN_UI:
                        Log.e("handleMessage", " STOP_SCAN_UI");
                        cp.hideProgressBar();
                        break;

                    // Closes the progress dialog and stops scanning without a message.
                    // CONNECT_TIMOUT below does the same and adds a failure snackbar.
                    case -1: //close progress dialog
                        if (cp.progressDialog != null) {
                            cp.progressDialog.dismiss();
                            cp.progressDialog = null;
                        }
                        cp.stopNetworks();
                        break;
                    case 2://confirm refused
                        cp.showSnackbar(R.string.confirm_refused, 0);
                        break;
                    case CONNECT_TIMOUT:
                        if (cp.progressDialog != null) {
                            cp.progressDialog.dismiss();
                            cp.progressDialog = null;
                        }
                        cp.stopNetworks();
                        cp.showSnackbar(R.string.connect_failed, 0);
                        break;


                }
            }

        }
    }

    /**
     * The wifi argument does not affect what is shown.
     */
    private void showProgressBar(boolean wifi) {
        View progressView = findViewById(R.id.progress_bar);
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Each network is stopped, cleaned up and cleared, in that order. Callers run this before
     * startScan, so any thread waiting on scanLock is woken before startScan joins it.
     */
    private void stopNetworks() {
        if (udpNetwork != null) {
            udpNetwork.stopScan();
            udpNetwork.cleanUp();
            udpNetwork = null;
        }
        if (bthNetwork != null) {
            bthNetwork.stopScan();
            bthNetwork.cleanUp();
            bthNetwork = null;
            //dissolve potential thread blocks
            synchronized (scanLock) {
                scanLock.notify();
            }
        }
    }

    /**
     * False before the first scan and after the thread's run returns.
     */
    private boolean isScanThreadAlive() {
        return scanThread != null && scanThread.isAlive();
    }

    /**
     * Runs on the UI thread. The join blocks until the previous scan thread returns, which relies
     * on stopNetworks having released a Bluetooth wait.
     */
    private void startScan() {
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean("connection_type_wifi", useWifi);
        editor.apply();

        if (scanThread != null) {
            try {
                scanThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // The network is created before the thread starts, so stopNetworks always sees it.
        if (useWifi) {
            try {
                // If creation fails, udpNetwork stays null and the thread only posts START_SCAN_UI
                // and STOP_SCAN_UI.
                udpNetwork = new NetworkUDP(ConnectionPage.this, 28451);
            } catch (SocketException e1) {
                e1.printStackTrace();
            }
        } else {
            bthNetwork = new NetworkBTH(ConnectionPage.this);
        }
        // The thread uses these captured values instead of the fields, because stopNetworks or a
        // later startScan may null or replace the fields while it runs.
        final boolean scanWifi = useWifi;
        final NetworkUDP scanUdp = udpNetwork;
        final NetworkBTH scanBth = bthNetwork;

        scanThread = new Thread() {
            @Override
            public void run() {
                uiHandler.sendEmptyMessage(START_SCAN_UI);
                if (scanWifi) {
                    if (scanUdp != null) {
                        // Return 0 posts SUCCESS and 3 posts FAILED. Any other value posts neither
                        // and goes straight to STOP_SCAN_UI.
                        switch (scanUdp.findServer(ConnectionPage.this, serverDetectedListener)) {
                            case 0:
                                uiHandler.sendEmptyMessage(STOP_SCAN_SUCCESS);
                                break;
                            case 3:
                                uiHandler.sendEmptyMessage(STOP_SCAN_FAILED);
                                break;
                        }
                    }

                } else {

                    // scanBth is never null here, because the Bluetooth branch above always
                    // constructs it. A result of 1 waits for discovery, 2 reports Bluetooth off,
                    // and any other value ends the scan at once.
                    switch (scanBth.findServers(ConnectionPage.this)) {
                        case 1:
                            try {
                                // wait until discovery finishes or the scan is stopped
                                synchronized (scanLock) {
                                    Log.e("handleMessage", " m_Lock.wait");
                                    // If stopNetworks has already replaced the field, its notify
                                    // may have happened before this lock was taken. Waiting is
                                    // skipped so the thread cannot block with nobody left to wake
                                    // it.
                                    if (bthNetwork == scanBth) {
                                        scanLock.wait();
                                    }
                                }
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            break;

                        case 2:
                            uiHandler.sendEmptyMessage(BTH_NOT_ENABLED);
                            break;
                    }
                }
                // Posted on every path, including after the Bluetooth wait returns, so the
                // progress bar is always hidden when the thread ends.
                uiHandler.sendEmptyMessage(STOP_SCAN_UI);
            }
        };
        scanThread.start();
    }

    private void hideProgressBar() {
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
    }

    /**
     * The only activity started for a result is CaptureActivity, and the switch handles only
     * RESULT_OK. A Bluetooth scan is switched to Wi-Fi first, because the connect path always
     * builds a NetworkUDP.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                if (!useWifi) {
                    applyConnectionType(true, false);
                }
                String ip = data.getExtras().getString("host_ip");
                // Only an address accepted by IPEditor.isValidIp is connected. Otherwise a
                // snackbar reports the error and the scan continues.
                if (IPEditor.isValidIp(ip)) {
                    connectToServer(new ServerInfo("", ip, 0));
                } else {
                    showSnackbar(R.string.main_iperror, -1);
                }
                break;
        }
    }

    /**
     * The theme is set before super.onCreate so it applies when the layout is inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connectionpage);
        findViewById(R.id.qr_scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ConnectionPage.this, CaptureActivity.class), 0);
            }
        });

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        deviceList = (RecyclerView) findViewById(R.id.found_devices);
        LinearLayoutManager lm = new LinearLayoutManager(this, 1, false);
        deviceList.setLayoutManager(lm);
        deviceList.setItemAnimator(new al());
        deviceAdapter = new ConnectionPage.DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);

        // Wi-Fi is the default when nothing is stored. A stored Bluetooth choice is overridden
        // when getDefaultAdapter returns null, meaning the device has no Bluetooth.
        useWifi = prefs.getBoolean("connection_type_wifi", true);
        if (!useWifi) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                useWifi = true;
            }
        }
        // Wi-Fi is also forced when the ACCESS_COARSE_LOCATION check result is not
        // PERMISSION_GRANTED.
        if (android.support.v4.content.c.b(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            useWifi = true;
        }

        // force is true, so a scan always starts when the page is created, even though useWifi
        // already matches.
        applyConnectionType(useWifi, true);
    }

    /**
     * The same receiver is registered once per action. The single unregisterReceiver call in
     * onStop removes all three registrations.
     */
    @Override
    protected void onStart() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);
        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(discoveryReceiver, filter);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Scanning stops but the network objects are kept. stopNetworks cleans them up on the next
        // type change, connect or destroy.
        if (udpNetwork != null) {
            udpNetwork.stopScan();
        }
        if (bthNetwork != null) {
            bthNetwork.stopScan();
        }
        unregisterReceiver(discoveryReceiver);
        super.onStop();
    }

    /**
     * Final teardown of any scan network, including a Bluetooth one kept after a successful
     * connection.
     */
    @Override
    protected void onDestroy() {
        stopNetworks();
        super.onDestroy();
    }

    /**
     * Shows serverList in Wi-Fi mode and bluetoothDevices otherwise, so switching useWifi changes
     * both the count and the row content. selectedPosition is -1 when no row is selected.
     */
    class DeviceAdapter extends RecyclerView.a {

        private int selectedPosition = -1;

        @Override
        public int a() {
            return useWifi ? serverList.size() : bluetoothDevices.size();
        }

        public DeviceViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cp_availabedevices, parent, false);

            return new DeviceViewHolder(view);
        }

        @Override
        public void a(RecyclerView.w holder, int position) {
            bindHolder((DeviceViewHolder) holder, position);
        }

        // Shows the server or bluetooth device at the given position; a click selects it and connects
        public void bindHolder(final DeviceViewHolder holder, final int position) {
            // A selected row shows its progress bar and cancel button and is marked activated.
            // Every other row hides them.
            final boolean isSelected = selectedPosition == position;
            holder.progressBar.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            holder.cancelButton.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            holder.itemView.setActivated(isSelected);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // This shadows the bound position. The server at it is captured for the
                    // Runnable below.
                    final int position = deviceList.f(view);
                    // isSelected is fixed at bind time. Tapping the selected row clears the
                    // selection, and tapping any other row selects its current adapter position.
                    selectedPosition = isSelected ? -1 : position;
                    w.a(deviceList);
                    e();

                    // A new selection waits one second, then stops scanning. In Wi-Fi mode it then
                    // connects to the captured server on a new shared network; in Bluetooth mode
                    // the Runnable only stops the scan networks. A SocketException is printed and
                    // no connection is attempted.
                    if (selectedPosition != -1) {
                        final ServerInfo clickedServer = useWifi ? serverList.get(position) : null;
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                stopNetworks();
                                if (useWifi) {
                                    try {
                                        if (ModeListActivity.network != null) {
                                            ModeListActivity.network.cleanUp();
                                        }
                                        ModeListActivity.network = new NetworkUDP(ConnectionPage.this, 28451);
                                        selectedServer = clickedServer;
                                        new ConnectionMaintainService.ConnectToServerAsyncTask().execute(ConnectionPage.this, ModeListActivity.network, selectedServer, null, connectionResultListener, confirmListener);
                                    } catch (SocketException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }, 1000);
                    } else {
                        // Deselecting a row cleans up the shared connection network but does not
                        // clear the field.
                        if (ModeListActivity.network != null) {
                            ModeListActivity.network.cleanUp();
                        }
                    }

                }
            });

            // Every row uses the same icon. In Wi-Fi mode, secureType 0 shows no status image, 3
            // shows the block image, and any other value shows the lock image. Bluetooth rows
            // always show the lock image.
            holder.icon.setImageResource(R.drawable.windows);
            if (useWifi) {
                holder.nameView.setText(serverList.get(position).name);
                holder.addressView.setText(serverList.get(position).address);
                if (serverList.get(position).secureType == 0) {
                    holder.statusIcon.setImageDrawable(null);
                } else if (serverList.get(position).secureType == 3) {
                    holder.statusIcon.setImageResource(R.drawable.security_block);
                } else {
                    holder.statusIcon.setImageResource(R.drawable.security_lock);
                }
            } else {
                holder.nameView.setText(bluetoothDevices.get(position).getName());
                holder.addressView.setText(bluetoothDevices.get(position).getAddress());
                holder.statusIcon.setImageResource(R.drawable.security_lock);
            }
        }

        @Override
        public RecyclerView.w b(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        /**
         * Looks up the row's child views once, when the holder is created, so binding does not
         * search the view tree again.
         */
        class DeviceViewHolder extends RecyclerView.w {

            ProgressBar progressBar;
            ImageView icon;
            TextView nameView;
            TextView addressView;
            ImageView statusIcon;
            Button cancelButton;

            DeviceViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
                icon = (ImageView) itemView.findViewById(R.id.img);
                nameView = (TextView) itemView.findViewById(R.id.name);
                addressView = (TextView) itemView.findViewById(R.id.address);
                statusIcon = (ImageView) itemView.findViewById(R.id.status_img);
                cancelButton = (Button) itemView.findViewById(R.id.cancel);
            }

        }

    }
}
