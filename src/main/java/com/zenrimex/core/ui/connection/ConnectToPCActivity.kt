/*
 * Shows a list of hosts to connect to and drives the connection from tapping an entry to
 * authentication. viewModel.isUsbMode picks the list. When it is true, the list holds serverList
 * entries followed by hostList entries. When it is false, it holds Bluetooth devices found by
 * discovery. scanHost runs viewModel.scanHosts on a background dispatcher while the action icon
 * animates, and scanJob keeps that coroutine so later scans can wait for it or skip. A tapped row,
 * a scanned QR code or the USB button builds a ConnectProfile from the default shared preferences
 * and starts ConnectionMaintainService on viewModelScope. Progress comes back as broadcasts:
 * ConnectionStatusReceiver, registered between onResume and onPause, turns them into status text
 * that blocks touches and finishes the activity once authenticated. bluetoothReceiver, registered
 * between onStart and onStop, feeds discovered devices into the list.
 */
package com.zenrimex.core.ui.connection

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.ActionBarHost
import app.binding.CoordinatorBinding
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.core.ui.about.AboutActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.PeerConnectionClient.ConnectionState
import com.zenrimex.qrcodescanner.CaptureActivity
import com.zenrimex.ui.IPEditor
import app.connection.pc.ConnectToPCViewModel
import app.connection.pc.SectionDecoration
import app.dialogs.ConfirmDialogFragment
import app.dialogs.InputDialogBuilder
import main.MainActivity
import profile.ConnectProfile
import resources.R
import app.connection.ServerInfo
import app.crypto.AndroidUtils
import app.crypto.DigestUtils
import java.io.UnsupportedEncodingException
import java.net.SocketException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * binding, adapter, scanJob and statusReceiver are the shared mutable state. binding stays null
 * until the end of onCreate, so every UI helper reads it through ?. and quietly does nothing
 * before then.
 */
class ConnectToPCActivity : ActionBarHost() {

    companion object {
    }

    var binding: CoordinatorBinding? = null
        private set

    /**
     * The content view's visibility is the value of the if expression, and the window flag changes
     * happen as side effects inside it. A call with true sets FLAG_NOT_TOUCHABLE, so the whole
     * activity ignores touches until a later call with false clears the flag. Every in-progress
     * status therefore needs a final status that passes false; the Authenticated, Rejected,
     * WrongPsw, RejectRemote and Failed branches of the receiver do that.
     */
    fun showStatusMessage(inProgress: Boolean, msg: String) {
        binding?.apply {
            subtitle.text = msg
            content.visibility = if (inProgress) {
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                )

                View.VISIBLE
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                View.GONE
            }
        }
    }

    /**
     * Callers launch this on Dispatchers.Default inside viewModelScope. It stores the current
     * mode, waits for the previous scan and then starts the next one, so two scans never run over
     * each other.
     */
    private suspend fun scanHost() {
        val sp: SharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sp.edit()
        // The key is named "connection_type_wifi" but holds isUsbMode, and onCreate reads the same
        // key back into isUsbMode with a default of true, so the last mode chosen is restored on
        // the next launch.
        editor.putBoolean("connection_type_wifi", viewModel.isUsbMode)
        editor.apply()
        try {
            // Suspends until the earlier scan coroutine completes; when no scan was ever started,
            // scanJob is null and nothing waits.
            scanJob?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // The job runs on Main so that the adapter refresh and the icon animation touch views on
        // the UI thread. Only scanHosts moves to Default through withContext, and stopAnimation
        // runs once it returns. isScanActive reads the job stored here.
        scanJob = viewModel.viewModelScope.launch(Dispatchers.Main) {
            adapter?.notifyDataSetChanged()
            startAnimation(viewModel.isUsbMode)
            withContext(Dispatchers.Default) {
                viewModel.scanHosts(
                    this@ConnectToPCActivity,
                    ConnectionMaintainService.getDeviceIdBytes(this@ConnectToPCActivity)
                )
            }
            stopAnimation()
        }
    }

    /**
     * Assigned in onCreate. The receivers, adapter and section callbacks all read it, so none of
     * them may run before onCreate.
     */
    lateinit var viewModel: ConnectToPCViewModel

    /**
     * A new instance is created and registered in each onResume and unregistered in onPause.
     */
    private var statusReceiver: ConnectionStatusReceiver? = null
    /**
     * The most recent scan coroutine; null until the first scan starts.
     */
    private var scanJob: Job? = null

    private fun showSnackbar(messageRes: Int, duration: Int) {
        binding?.coordinator?.let {
            val snackbar = Snackbar.make(it, messageRes, duration)
            snackbar.view.setBackgroundResource(R.drawable.black_snack_bar)
            // The text colour is passed as a raw ARGB int rather than a colour resource.
            snackbar.setTextColor(-1)
            snackbar.show()
        }
    }

    /**
     * Loads both animations on every call and plays the drop animation in USB mode or the bump
     * animation otherwise. stopAnimation clears whichever one is running.
     */
    private fun startAnimation(isUsbMode: Boolean) {
        Log.e("ds", "startAnimation $isUsbMode")
        val bumpAnim = AnimationUtils.loadAnimation(this, R.anim.bump)
        val dropAnim = AnimationUtils.loadAnimation(this, R.anim.drop)
        binding?.apply {
            actionIcon?.let { icon ->
                icon.startAnimation(if (isUsbMode) dropAnim else bumpAnim)
            }
        }
    }

    private fun stopAnimation() {
        Log.e("ds", "stopAnimation")
        binding?.apply {
            actionIcon?.let { icon ->
                icon.clearAnimation()
            }
        }
    }

    /**
     * Inner class, so it can call the activity's showStatusMessage and finish directly.
     */
    inner class ConnectionStatusReceiver(ctx: Context) : BroadcastReceiver() {
        private val context = ctx
        private val receiver = this

        /**
         * Registers this receiver for a single action. From API 33 a runtime receiver must declare
         * whether it is exported; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
         * reaching it.
         */
        fun registerAction(action: String) {
            val filter = IntentFilter()
            filter.addAction(action)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
        }

        /**
         * The "status" extra is read as a Serializable and cast with as?. A missing extra, or one
         * of another type, becomes null and falls into the empty null branch. States that pass
         * true keep the screen blocked and waiting for a later status.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            context ?: return
            Log.e("ds", "ConnectionStatusReceiver ${intent?.getSerializableExtra("status") as? ConnectionState}")

            val connectionStatus = intent?.getSerializableExtra("status") as? ConnectionState

            when (connectionStatus) {
                ConnectionState.Connected -> {
                    showStatusMessage(true, "Connected")
                }
                ConnectionState.Authenticating -> {
                    showStatusMessage(true, "Authenticating...")
                }
                // Unblocks the window before finishing, so the activity beneath comes back to the
                // user.
                ConnectionState.Authenticated -> {
                    showStatusMessage(false, "Successfully authenticated")
                    this@ConnectToPCActivity.finish()
                }
                // The screen stays blocked behind the dialog. The dialog has its own window, so it
                // still takes input.
                ConnectionState.RequirePsw -> {
                    showStatusMessage(true, "Password required")

                    val dialogTitle = R.string.password

                    val builder = InputDialogBuilder(context, dialogTitle, "", false).apply {
                        setTitle(context.getText(dialogTitle).toString())
                        setPositiveButton(R.string.dialog_ok) { dialog, _ ->
                            dialog.dismiss()

                            val psw = inputText
                            // The typed password is hashed before sending. If sha256 returns null,
                            // nothing is sent, and the dialog has already been dismissed.
                            DigestUtils.companion.sha256(psw)?.let {
                                val type = 4.toByte()
                                val recipient = 1.toByte()

                                // header: type, recipient, then the payload length from offset 2
                                val typeStart = ByteArray(6)
                                typeStart[0] = type
                                typeStart[1] = recipient
                                AndroidUtils.writeIntBE(it.size, typeStart, 2)
                                // The message is sent only when secondarySession is non-null. The
                                // ?. drops it silently otherwise.
                                ConnectionMaintainService.secondarySession?.sendToMBusChannel(typeStart + it)
                            }
                        }
                        setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                            dialog.cancel()
                        }
                    }

                    // The negative button calls cancel(), which fires this listener; the back key
                    // does too. The positive button uses dismiss(), which does not, so only giving
                    // up on the password tears the connection down. activeConnection is closed on
                    // the main thread, and secondarySession is closed on a Default coroutine. The
                    // screen is then unblocked.
                    val alertDialog = builder.create().apply {
                        setOnCancelListener {
                            ConnectionMaintainService.activeConnection?.close()
                            ConnectionMaintainService.activeConnection = null
                            GlobalScope.launch (Dispatchers.Default){
                                ConnectionMaintainService.secondarySession?.close()
                                ConnectionMaintainService.secondarySession = null
                            }
                            showStatusMessage(false, "")
                        }
                    }

                    alertDialog.show()
                }
                // The rejection and wrong-password outcomes all unblock the screen first and then
                // show a plain alert with an empty OK action.
                ConnectionState.Rejected -> {
                    showStatusMessage(false, "")
                    AlertDialog.Builder(this@ConnectToPCActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.rejected)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .create().show()
                }
                ConnectionState.ApplyCredential -> {
                    showStatusMessage(true, "Applying credential")
                }
                // Disconnected keeps the window blocked; only a later status that passes false
                // frees it.
                ConnectionState.Disconnected -> {
                    showStatusMessage(true, "Disconnected")
                }

                ConnectionState.WrongPsw -> {
                    showStatusMessage(false, "")
                    AlertDialog.Builder(this@ConnectToPCActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.wrong_password)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .create().show()
                }
                ConnectionState.RejectRemote -> {
                    showStatusMessage(false, "This host reject remote connection")
                    AlertDialog.Builder(this@ConnectToPCActivity)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.rejected)
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .create().show()
                }
                ConnectionState.Connecting -> {
                    showStatusMessage(true, "Connecting...")
                }
                // Even on Failed, a localConnection that is still connected counts as success and
                // closes the activity. Only when it is absent or not connected is the failure
                // alert shown.
                ConnectionState.Failed -> {
                    showStatusMessage(false, "")

                    val localConnection = ConnectionMaintainService.localConnection

                    if (localConnection != null && localConnection.isConnected) {
                        this@ConnectToPCActivity.finish()
                    } else {
                        AlertDialog.Builder(this@ConnectToPCActivity)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.fail_connect)
                            .setPositiveButton(R.string.ok) { _, _ -> }
                            .create().show()
                    }
                }
                ConnectionState.SendCredential -> {
                    showStatusMessage(true, "Sending credential")
                }
                // The credential states keep the screen blocked and show raw text; a later
                // broadcast is needed to clear them.
                ConnectionState.WrongCredential -> {
                    showStatusMessage(true, "Credential error")
                }
                ConnectionState.CredentialExpired -> {
                    showStatusMessage(true, "Credential expired")
                }
                ConnectionState.ApplyCredentialFailed -> {
                    showStatusMessage(true, "ApplyCredentialFailed")
                }
                ConnectionState.CredentialNotAllow -> {
                    showStatusMessage(true, "CredentialNotAllow")
                }
                ConnectionState.WaitForConfirm -> {
                    showStatusMessage(true, getString(R.string.CONNECTION_NEEDCONFIRM))
                }
                null -> {
                }
            }
        }
    }


    /**
     * The order matters. The theme is set before super.onCreate so it takes effect. Observers and
     * listeners are attached next, using bd directly. The mode is then resolved, and binding is
     * assigned just before the first switchToWifiMode call.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        val bd = DataBindingUtil.setContentView<CoordinatorBinding>(this, R.layout.activity_connect_to_pc)
        bd.lifecycleOwner = this
        setSupportActionBar(bd.toolbar)
        viewModel = ViewModelProvider(this).get(ConnectToPCViewModel::class.java)

        // The three observers map view model changes onto the adapter. Single insert and change
        // indexes update one row, serverCount refreshes everything, and null indexes are ignored.
        viewModel.addedIndex.observe(this) { index ->
            if (index != null) {
                adapter?.notifyItemInserted(index)
            }
        }

        viewModel.serverCount.observe(this) {
            adapter?.notifyDataSetChanged()
        }

        viewModel.changedIndex.observe(this) { index ->
            if (index != null) {
                adapter?.notifyItemChanged(index)
            }
        }

        val sp: SharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
        val deviceName = sp.getString("mydevice_name", Build.MODEL)

        bd.title.text = deviceName
        // Edits the device name. OK writes the text to "mydevice_name" and then reads it back into
        // the title, with Build.MODEL as the fallback.
        bd.title.setOnClickListener {
            val editSP = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
            val inputDialogBuilder = InputDialogBuilder(
                this,
                R.string.enter_new_device_name,
                editSP.getString("mydevice_name", Build.MODEL),
                false).apply {
                setPositiveButton(R.string.dialog_ok) { dialog, _ ->
                    val editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@ConnectToPCActivity).edit()
                    editor.putString("mydevice_name", inputText)
                    editor.apply()
                    bd.title.text = sp.getString("mydevice_name", Build.MODEL)
                    dialog.dismiss()
                }
                setNegativeButton(R.string.dialog_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
            }
            inputDialogBuilder.create().show()
        }

        // Through switchToWifiMode(true, …) this sets isUsbMode to true and shows the server and
        // host list.
        bd.menuButton.setOnClickListener {
            switchToWifiMode(true, false)
        }

        // Switches to the Bluetooth list only when the device has a Bluetooth adapter and location
        // permission is already granted. Otherwise hasLocationPermission requests it, and
        // onRequestPermissionsResult makes the switch once the user grants it.
        bd.logo.setOnClickListener {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                showSnackbar(R.string.no_bluetooth, Snackbar.LENGTH_LONG)
                return@setOnClickListener
            }

            if (hasLocationPermission()) {
                switchToWifiMode(false, false)
            }
        }

        // Reads the same preference values as a row tap and asks the view model to connect over
        // USB. A false return offers to open the system tether settings by explicit class name; a
        // device without that screen throws ActivityNotFoundException, which is shown as a toast.
        bd.backButton.setOnClickListener {
            val stealthMode = sp.getBoolean("stealth_mode", false)
            val deviceName = sp.getString("mydevice_name", Build.MODEL) ?: Build.MODEL
            val appVersion = try {
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "unknown"
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                "unknown"
            }

            if (!viewModel.connectFromUsb(applicationContext, stealthMode, deviceName, appVersion, ConnectionMaintainService.getDeviceIdBytes(this@ConnectToPCActivity))) {
                AlertDialog.Builder(this@ConnectToPCActivity)
                    .setMessage(R.string.usb_no_install_intro)
                    .setPositiveButton(R.string.open_settings) { _, _ ->
                        try {
                            val intent = Intent()
                            intent.setClassName("com.android.settings", "com.android.settings.TetherSettings")
                            startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            e.printStackTrace()
                            Toast.makeText(this@ConnectToPCActivity, e.localizedMessage, Toast.LENGTH_LONG).show()
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .create().show()
            }
        }

        bd.thumbnail.setOnClickListener {
            val intent = Intent(this@ConnectToPCActivity, CaptureActivity::class.java)
            // Request code 0; onActivityResult does not check the code and treats any RESULT_OK
            // result as a scanned host.
            startActivityForResult(intent, 0)
        }
        bd.image.setOnClickListener {
            val intent = Intent(this@ConnectToPCActivity, AboutActivity::class.java)
            startActivity(intent)
        }

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        bd.recyclerView.layoutManager = layoutManager
        val animator = DefaultItemAnimator()
        bd.recyclerView.itemAnimator = animator
        // Gives the decoration the same position layout the adapter uses. In USB mode, positions
        // below serverList.size form section 0 and the rest form section 1, counted from zero.
        // With three servers, cursor 4 is in section 1 at position 1. Bluetooth mode has a single
        // section.
        bd.recyclerView.addItemDecoration(SectionDecoration(this, object : SectionDecoration.SectionCallbacks {
            override fun getSectionTitle(cursor: Int): String {
                return if (viewModel.isUsbMode) {
                    if (cursor < viewModel.serverList.size) getString(R.string.on_pc)
                    else getString(R.string.paired_deivce)
                } else {
                    getString(R.string.available_devices)
                }
            }

            override fun getSectionId(cursor: Int): Int {
                return if (viewModel.isUsbMode) {
                    if (cursor < viewModel.serverList.size) 0 else 1
                } else {
                    0
                }
            }

            override fun getPositionInSection(cursor: Int): Int {
                return if (viewModel.isUsbMode) {
                    if (cursor < viewModel.serverList.size) cursor else cursor - viewModel.serverList.size
                } else {
                    cursor
                }
            }

        }))

        adapter = AvailableDevicesAdapter()
        bd.recyclerView.adapter = adapter

        // Raises the icon's translationZ by 10 dp converted to pixels.
        bd.actionIcon.translationZ = AndroidUtils.dpToPx(this, 10f).toFloat()

        // The stored mode, defaulting to true, is overridden to true when there is no Bluetooth
        // adapter or fine location permission is missing. The Bluetooth list only starts up when
        // both are available.
        viewModel.isUsbMode = sp.getBoolean("connection_type_wifi", true)

        if (!viewModel.isUsbMode && BluetoothAdapter.getDefaultAdapter() == null) {
            viewModel.isUsbMode = true
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            viewModel.isUsbMode = true
        }

        // The hint shows on every onCreate until the dialog reports which == 1; only then is the
        // flag saved.
        if (!sp.getBoolean("NEED_UPDATE_HOST_HINT_CONFIRMED", false)) {
            val title = getString(R.string.update_dialog_title)
            val message = getString(R.string.update_host_hint)
            ConfirmDialogFragment.FACTORY.newInstance(title, message, null) { dialog, which ->
                if (which == 1) {
                    val editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@ConnectToPCActivity).edit()
                    editor.putBoolean(
                        "NEED_UPDATE_HOST_HINT_CONFIRMED", true
                    )
                    editor.apply()
                }
                dialog.dismiss()
            }.show(supportFragmentManager, "hint_dlg")
        }
        // Assigned only now, so the switchToWifiMode call below is the first one that can tint the
        // buttons.
        binding = bd
        // forceInit is true, so the first scan starts even if a retained view model still has a
        // scan job.
        switchToWifiMode(viewModel.isUsbMode, true)
    }

    /**
     * The adapter serves as the click listener for every item view. Row positions follow the same
     * split as the section decoration: server rows first, then host rows, or Bluetooth devices
     * alone.
     */
    inner class AvailableDevicesAdapter :
        RecyclerView.Adapter<AvailableDevicesAdapter.DeviceViewHolder>(), View.OnClickListener {
        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.img)
            val nameView: TextView = itemView.findViewById(R.id.name)
            val statusView: ImageView = itemView.findViewById(R.id.status_img)
        }

        /**
         * Holders are recycled, so any path that returns without setting statusView leaves the
         * icon from the row's previous use.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            holder.imageView.setImageResource(R.drawable.ic_computer_white_purple_24dp)
            if (viewModel.isUsbMode) {
                if (position >= viewModel.serverList.size) {
                    val remotePos = position - viewModel.serverList.size
                    // Host rows are indexed from zero after the server rows: with two servers,
                    // position 3 reads hostList[1].
                    val rh = viewModel.hostList[remotePos]
                    holder.nameView.text = rh.name
                    // lastActiveTime is parsed as UTC. A host counts as alive when it was seen
                    // less than 60,000 ms ago. Seen 30 s ago, the diff is 30000 and the icon is
                    // cleared; seen 90 s ago, the icon turns red. A missing time also shows red,
                    // and an unparseable one is caught and shows red.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")

                    rh.latestGiveDate = "null"
                    // With no lastActiveTime the status icon shows the red icon.
                    val lastActiveTime = rh.lastActiveTime ?: run {
                        holder.statusView.setImageResource(R.drawable.ic_close_red_24dp)
                        return
                    }

                    var isAlive: Boolean
                    try {
                        val d = dateFormat.parse(lastActiveTime) ?: return
                        val diff = Date().time - d.time
                        isAlive = diff < 60 * 1000
                        if (isAlive) {
                            holder.statusView.setImageDrawable(null)
                        } else {
                            holder.statusView.setImageResource(R.drawable.ic_close_red_24dp)
                        }
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        holder.statusView.setImageResource(R.drawable.ic_close_red_24dp)
                    }
                } else {
                    holder.nameView.text = viewModel.serverList[position].name
                    val encryptType = viewModel.serverList[position].secureType.toByte()

                    // The icon comes from secureType: 0 clears it, 0x03 shows the red icon, and
                    // any other value shows the done icon.
                    if (encryptType.toInt() == 0) {
                        holder.statusView.setImageDrawable(null)
                    } else if (encryptType.toInt() == 0x03) {
                        holder.statusView.setImageResource(R.drawable.ic_close_red_24dp)
                    } else {
                        holder.statusView.setImageResource(R.drawable.ic_done_white_24dp)
                    }
                }
            } else {
                // Skips binding when the position is past the end of the device list at bind time.
                if (position >= viewModel.bluetoothDevices.size) return
                holder.nameView.text = viewModel.bluetoothDevices[position].name

                holder.statusView.setImageResource(R.drawable.ic_done_white_24dp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.list_item_available_devices, parent, false)
            itemView.setOnClickListener(this)
            return DeviceViewHolder(itemView)
        }

        /**
         * In USB mode the count is the two lists added together: three servers and two hosts give
         * five rows.
         */
        override fun getItemCount(): Int {
            return if (viewModel.isUsbMode) {
                viewModel.serverList.size + viewModel.hostList.size
            } else {
                viewModel.bluetoothDevices.size
            }
        }

        /**
         * Returns when binding is not yet set. Otherwise it blocks the screen, drops any view
         * model connection and rebuilds the profile inputs from preferences, with "unknown" as the
         * version when the package lookup fails.
         */
        override fun onClick(v: View) {
            val pos = binding?.run {
                recyclerView.getChildAdapterPosition(v)
            } ?: return

            showStatusMessage(true, "")

            viewModel.disconnect()

            // These values come from the default shared preferences.
            val sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@ConnectToPCActivity)

            val stealthMode = sp.getBoolean("stealth_mode", false)
            val deviceName = sp.getString("mydevice_name", Build.MODEL) ?: Build.MODEL
            val appVersion = try {
                this@ConnectToPCActivity.packageManager.getPackageInfo(this@ConnectToPCActivity.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                "unknown"
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                "unknown"
            }

            if (viewModel.isUsbMode) {
                // Server rows release every service connection and connect with a profile that
                // carries the chosen ServerInfo and no Bluetooth device. Host rows go through
                // connectToServer with their index inside hostList.
                if (pos < viewModel.serverList.size) {
                    try {
                        ConnectionMaintainService.releaseAll()
                        viewModel.serverInfo = viewModel.serverList[pos]
                        val profile = ConnectProfile(
                            stealthMode,
                            deviceName,
                            ConnectionMaintainService.getDeviceIdBytes(this@ConnectToPCActivity),
                            appVersion,
                            null,
                            viewModel.serverInfo,
                            null
                        )

                        viewModel.viewModelScope.launch(Dispatchers.Default) {
                            ConnectionMaintainService.connectToPc(applicationContext, profile)
                        }
                    } catch (e: SocketException) {
                        e.printStackTrace()
                    }

                } else {
                    viewModel.connectToServer(applicationContext, pos - viewModel.serverList.size)
                }
            } else {
                // Bluetooth rows first close MainActivity.remotePc when it is set, then connect
                // with a profile that carries the tapped device and no ServerInfo.
                MainActivity.remotePc?.close()

                val profile = ConnectProfile(
                    stealthMode,
                    deviceName,
                    ConnectionMaintainService.getDeviceIdBytes(this@ConnectToPCActivity),
                    appVersion,
                    null,
                    null,
                    viewModel.bluetoothDevices[pos]
                )
                viewModel.viewModelScope.launch(Dispatchers.Default) {
                    ConnectionMaintainService.connectToPc(applicationContext, profile)
                }

            }
        }
    }

    /**
     * The button for the requested mode is tinted colorIcons and the other colorPrimary.
     * isWifiMode true sets isUsbMode to true. A call that asks for the current mode while a scan
     * is active returns early unless forceInit is set, so repeated taps don't restart the scan.
     * Any other call disconnects, sets the mode and launches scanHost, which first waits for the
     * old scan to end.
     */
    private fun switchToWifiMode(isWifiMode: Boolean, forceInit: Boolean) {
        binding?.apply {
            Log.e("ds", "switchToWifiMode, $isWifiMode, $forceInit")
                menuButton.apply {
                    if (isWifiMode) {
                        setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.colorIcons))
                        logo.setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.colorPrimary))
                    } else {
                        setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.colorPrimary))
                        logo.setColorFilter(ContextCompat.getColor(this@ConnectToPCActivity, R.color.colorIcons))
                    }
                }
            }

        if (isWifiMode) {
            if (viewModel.isUsbMode && !forceInit && isScanActive()) return

            viewModel.disconnect()

            viewModel.isUsbMode = true
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                scanHost()
            }
        } else {
            if (!viewModel.isUsbMode && !forceInit && isScanActive()) return

            viewModel.disconnect()

            viewModel.isUsbMode = false
            viewModel.viewModelScope.launch(Dispatchers.Default) {
                scanHost()
            }
        }
    }

    /**
     * Works like the server-row path in the adapter's onClick, but also disconnects the view model
     * first. A SocketException from releaseAll or from building the profile is caught and logged.
     */
    private fun connectToHostWithWifi(
        serverInfo: ServerInfo, mStealthMode: Boolean,
        myDeviceName: String, strAPKVer: String, mAuToken: ByteArray?
    ) {
        try {
            viewModel.disconnect()
            ConnectionMaintainService.releaseAll()
            val profile = ConnectProfile(
                mStealthMode,
                myDeviceName,
                ConnectionMaintainService.getDeviceIdBytes(this@ConnectToPCActivity),
                strAPKVer,
                null,
                serverInfo,
                null
            )

            viewModel.viewModelScope.launch(Dispatchers.Default) {
                ConnectionMaintainService.connectToPc(applicationContext, profile)
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }

    }

    /**
     * Discovered devices are appended only if not already listed, and one row is inserted at the
     * end.
     */
    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    if (null != device) {
                        if (!viewModel.bluetoothDevices.contains(device)) {
                            viewModel.bluetoothDevices.add(device)
                            adapter?.notifyItemInserted(viewModel.bluetoothDevices.size - 1)
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // notify must run while holding the lock's monitor. It wakes one thread
                    // blocked in wait() on viewModel.lock when discovery ends.
                    synchronized(viewModel.lock) {
                        viewModel.lock.notify()
                    }
                }
                // When Bluetooth turns off, a snackbar is shown. When it turns on, a new scan
                // starts, which waits for any running one.
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                        BluetoothAdapter.STATE_OFF -> {
                            showSnackbar(R.string.bluetooth_disabled, Snackbar.LENGTH_LONG)
                        }
                        BluetoothAdapter.STATE_ON -> {
                            viewModel.viewModelScope.launch(Dispatchers.Default) {
                                scanHost()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until onCreate creates it; observers and receivers reach it through ?.
     */
    private var adapter: AvailableDevicesAdapter? = null

    /**
     * Returns true only when fine location is already granted. Otherwise it requests it with
     * request code 0, after a rationale dialog when Android asks for one, and returns false.
     * onRequestPermissionsResult handles the answer.
     */
    private fun hasLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.need_acess_location_permission)
                    .setPositiveButton(R.string.ok
                    ) { dialog, _ ->
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                0)
                    }.create().show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        0)
            }
            return false
        }

        return true
    }

    private fun isScanActive(): Boolean {
        // False when no scan has been launched yet.
        return scanJob?.isActive ?: false
    }

    /**
     * Any OK result moves the activity to the server list before connecting. host_info without ';'
     * is taken whole as the address. With ';' each part splits at its first ':'. "n:Desk;v:2;ip:"
     * plus an address gives name Desk and encryptType 2, and a non-numeric v keeps 0. Parts
     * without ':' and unknown keys are skipped. Without an ip part, the address stays empty when
     * passed to IPEditor.isValid.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (!viewModel.isUsbMode) {
                switchToWifiMode(true, false)
            }
            var mServerName = "unknown"
            var strAPKVer = "unknown"
            var encryptType = 0

            val extras = data?.extras

            val dataStr = extras?.getString("host_info") ?: ""
            // host_info is either a bare address or "key:value" pairs separated by ';'
            var mServerIP = dataStr

            if (dataStr.indexOf(";") != -1) {
                dataStr.split(";")
                mServerIP = ""
                val attributes = dataStr.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (item in attributes) {
                    val equalLoc = item.indexOf(":")
                    if (equalLoc == -1) continue
                    val key = item.substring(0, equalLoc)
                    val value = item.substring(equalLoc+1)
                    when (key) {
                        "n" -> mServerName = value
                        "v" -> encryptType = value.toIntOrNull() ?: encryptType
                        "ip" -> mServerIP = value
                    }
                }
            }

            // An invalid address only shows a snackbar; a valid one blocks the screen and connects
            // with the current preference values.
            if (IPEditor.isValid(mServerIP)) {
                val sp = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                val mStealthMode = sp.getBoolean("stealth_mode", false)
                var myDeviceName = sp.getString("mydevice_name", Build.MODEL)
                if (null == myDeviceName) myDeviceName = Build.MODEL
                try {
                    strAPKVer = packageManager.getPackageInfo(packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                showStatusMessage(true, "")
                val serverInfo = ServerInfo(mServerName, mServerIP, 0, encryptType, "")

                connectToHostWithWifi(serverInfo, mStealthMode, myDeviceName, strAPKVer, ConnectionMaintainService.getDeviceIdBytes(this@ConnectToPCActivity))
            } else {
                showSnackbar(R.string.invalid_pc_host_ip, Snackbar.LENGTH_SHORT)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.disconnect()
    }

    /**
     * Status broadcasts sent while the activity is paused are not received, because the receiver
     * only exists between onResume and onPause.
     */
    override fun onPause() {
        super.onPause()
        unregisterReceiver(statusReceiver)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            0 -> if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                switchToWifiMode(false, false)

            } else {
                showSnackbar(R.string.fail_acess_location_permission, Snackbar.LENGTH_LONG)
            }
        }
    }

    /**
     * A new receiver is built on every resume, so the one unregistered in onPause is never reused.
     */
    override fun onResume() {
        super.onResume()
        statusReceiver = ConnectionStatusReceiver(this).apply {
            registerAction("com.zenrimex.connection")
        }

    }

    /**
     * The same receiver object is registered three times, once per action. The single
     * unregisterReceiver in onStop removes all three.
     */
    override fun onStart() {
        var filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        registerReceiver(bluetoothReceiver, filter)
        filter = IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        registerReceiver(bluetoothReceiver, filter)
        filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver, filter)

        super.onStart()
    }

    override fun onStop() {
        // Stopping first halts the search and Bluetooth discovery so they don't keep running while
        // the activity is hidden.
        viewModel.discoveryClient?.stopSearch()
        viewModel.pcConnection?.cancelDiscovery2()
        unregisterReceiver(bluetoothReceiver)
        super.onStop()
    }
}
