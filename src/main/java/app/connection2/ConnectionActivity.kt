/*
 * Shows the progress of a peer connection by listening for status broadcasts and writing a message
 * into the loading text view. onCreate registers an inner receiver for one action. If
 * ConnectionMaintainService reports no active connection, onCreate then starts one from the saved
 * profile, and onDestroy unregisters the receiver. Each broadcast carries a ConnectionState under
 * "status", which picks the message and, for some states, a dialog. The password dialog sends a
 * hashed credential over the service's secondary session, and cancelling it clears the service's
 * shared connection fields.
 */
package app.connection2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import base.ActionBarHost
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.PeerConnectionClient
import app.crypto.AndroidUtils
import app.crypto.DigestUtils
import app.dialogs.InputDialogBuilder
import app.dialogs.PrivacyDialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

open class ConnectionActivity : ActionBarHost() {

    /**
     * The receiver is an inner class so its handlers can call the activity's showLoading and
     * getString and build dialogs on it. It registers itself with the context passed in.
     */
    inner class ConnectionStatusReceiver(private val context: Context) : BroadcastReceiver() {
        private val self = this

        /**
         * Builds a filter for a single action. Each call registers this same receiver again with a
         * new filter.
         */
        fun registerAction(action: String) {
            val filter = IntentFilter()
            filter.addAction(action)
            // From API 33 the exported flag must be given, and RECEIVER_NOT_EXPORTED keeps other
            // apps' broadcasts out. Older versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(self, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(self, filter)
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null) {
                return
            }
            // A missing intent, a missing extra or an extra of another type gives null, which
            // falls to the empty else branch and leaves the text unchanged.
            val state = intent?.getSerializableExtra("status") as? PeerConnectionClient.ConnectionState

            when (state) {
                PeerConnectionClient.ConnectionState.Connected -> {
                    showLoading(true, "Connected")
                }
                PeerConnectionClient.ConnectionState.Connecting -> {
                    showLoading(true, "Connecting...")
                }

                PeerConnectionClient.ConnectionState.Authenticating -> {
                    showLoading(true, "Authenticating...")
                }
                PeerConnectionClient.ConnectionState.Authenticated -> {
                    // Only Authenticated, Rejected and WrongPsw pass false here; every other
                    // handled state passes true.
                    showLoading(false, "Successfully authenticated")
                }
                PeerConnectionClient.ConnectionState.Failed -> {
                    showLoading(true, getString(R.string.connect_failed))
                }
                PeerConnectionClient.ConnectionState.WaitForConfirm -> {
                    showLoading(true, getString(R.string.CONNECTION_NEEDCONFIRM))
                }
                PeerConnectionClient.ConnectionState.Rejected -> {
                    val errorInfoTxt = getString(R.string.connection_rejected)
                    showLoading(false, errorInfoTxt)

                    // The dialog only informs: its OK button just closes it and does not touch the
                    // connection.
                    val builder = AlertDialog.Builder(this@ConnectionActivity)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.connection_rejected)
                        .setPositiveButton(R.string.ok) { d, i ->
                            //intentionally do nothing
                        }
                    val errorDialog = builder.create()

                    errorDialog.show()
                }
                PeerConnectionClient.ConnectionState.WrongPsw -> {
                    val wrongPswInfoTxt = getString(R.string.wrong_psw)
                    showLoading(false, wrongPswInfoTxt)

                    val builder = AlertDialog.Builder(this@ConnectionActivity)
                        .setTitle(R.string.tip)
                        .setMessage(R.string.wrong_psw)
                        .setPositiveButton(R.string.ok) { d, i ->
                            //intentionally do nothing
                        }
                    val errorDialog = builder.create()
                    errorDialog.show()
                }

                PeerConnectionClient.ConnectionState.ApplyCredential -> {
                    showLoading(true, "Applying credential")
                }
                PeerConnectionClient.ConnectionState.SendCredential -> {
                    showLoading(true, "Sending credential")
                }

                PeerConnectionClient.ConnectionState.CredentialExpired -> {
                    showLoading(true, "Credential expired")
                }

                PeerConnectionClient.ConnectionState.WrongCredential -> {
                    showLoading(true, "Credential error")
                }

                PeerConnectionClient.ConnectionState.RejectRemote -> {
                    showLoading(true, "This host reject remote connection")
                }

                PeerConnectionClient.ConnectionState.RequirePsw -> {
                    showLoading(true, "Password required")

                    // A new input dialog is built and shown for each RequirePsw broadcast,
                    // starting with empty text.
                    val customBuilder = InputDialogBuilder(context, R.string.password, "", false)
                    customBuilder.setTitle(context.getText(R.string.password).toString())
                    customBuilder.setPositiveButton(R.string.submit) { d, i ->
                        this@ConnectionActivity.showLoading(true, "Authenticating...")
                        d.dismiss()
                        //去connection service中发送凭证
                        val psw = customBuilder.getInputText()
                        // Only the SHA-256 digest of the typed password is sent, never the text
                        // itself. If sha256 returns null, nothing is sent and the message stays at
                        // "Authenticating...".
                        val hashBytes = DigestUtils.companion.sha256(psw)
                        hashBytes?.let {
                            //assemble request
                            //magic header
                            val bytesHead = ByteArray(6)
                            // The 6-byte header holds two fixed leading bytes, then the digest
                            // length written big-endian from offset 2. The digest is appended
                            // right after the header, so a 32-byte digest gives a 38-byte message.
                            bytesHead[0] = 4
                            bytesHead[1] = 1
                            AndroidUtils.writeIntBE(hashBytes.size, bytesHead, 2)

                            // If secondarySession is null, the message is dropped and the user
                            // sees no error.
                            ConnectionMaintainService.secondarySession
                                ?.sendToMBusChannel(bytesHead.plus(hashBytes))
                        }
                    }

                    customBuilder.setNegativeButton(R.string.cancel) { d, i ->
                        d.cancel()
                    }

                    val errorDialog = customBuilder.create()

                    // Cancelling, through the Cancel button or any other dialog cancel, closes the
                    // primary connection and clears activeConnection on the calling thread.
                    // Closing and clearing the secondary session runs on Dispatchers.IO, and the
                    // failure text is then shown.
                    errorDialog.setOnCancelListener { d ->
                        ConnectionMaintainService.primaryConnection?.close()
                        ConnectionMaintainService.activeConnection = null

                        GlobalScope.launch(Dispatchers.IO) {
                            ConnectionMaintainService.secondarySession?.close()
                            ConnectionMaintainService.secondarySession = null
                        }
                        this@ConnectionActivity.showLoading(
                            true, this@ConnectionActivity.getString(
                                R.string.connect_failed
                            )
                        )
                    }

                    errorDialog.show()
                }
                else -> {
                }
            }

        }
    }

    /**
     * Set in onCreate before registration; onDestroy relies on it having been initialized there.
     */
    private lateinit var receiver: ConnectionStatusReceiver
    /**
     * Stays null when AdManager.factory() returns null, and then showAd does nothing.
     */
    var adController: InputController? = null

    fun showAd(adView: ViewGroup) {
        adController?.attachView(this, adView)
    }

    /**
     * If the current layout has no loading_msg TextView, findViewById returns null and only the
     * log line is written.
     */
    fun showLoading(isShow: Boolean, msg: String) {
        Log.e("", "showLoading $msg")
        findViewById<TextView>(R.id.loading_msg)?.text = msg
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val adFactory = AdManager.factory()
        adController = adFactory?.createController(this)

        receiver = ConnectionStatusReceiver(this)
        // Registration comes before the auto-connect below, so status broadcasts sent while that
        // attempt runs can reach the receiver.
        receiver.registerAction("com.zenrimex.connection");

        //如果connection service中没有一个有效的连接，那么我们自动连接
        if (!ConnectionMaintainService.isConnectionActive()) {
            // An IOException from starting the saved-profile connection is only printed; no
            // message is shown and no retry is made here.
            try {
                ConnectionMaintainService.connectWithSavedProfile(applicationContext)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made through this activity in onCreate.
        unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        // The privacy dialog is only considered when ads are to be shown. It then appears on every
        // resume while is_privacy_accepted is false or absent.
        if(AdManager.shouldShowAd(this)) {
            PreferenceManager.getDefaultSharedPreferences(this).apply {
                val b = getBoolean("is_privacy_accepted",false)
                if(!b) {
                    PrivacyDialogFragment.Companion!!.newInstance().show(supportFragmentManager, "privacy_dlg")
                }
            }
        }
    }
}
