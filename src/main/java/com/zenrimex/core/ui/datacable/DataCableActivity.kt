/*
 * Runs a screen that starts and stops the FTP server service over the active connection, shows its
 * address and status, and reports device storage usage. A tap on the start/stop button runs
 * toggleFtpServer, which needs an active connection or a running server and then the storage
 * permission gate in checkStoragePermission before it starts or stops FTPServerService and updates
 * the bound views. Starting also pushes the server address to the peer through sendFtpAddress,
 * which the send button can repeat. When the legacy write permission is requested,
 * onRequestPermissionsResult reruns the toggle once it is granted. onCreate mirrors the current
 * server state into the views and fills the storage gauge from a background coroutine that
 * onDestroy cancels.
 */
package com.zenrimex.core.ui.datacable

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.databinding.DataBindingUtil
import app.binding.ActivityDataCableBinding
import app.connection2.ConnectionActivity
import app.connection2.DrawableRes
import app.connection2.LayoutIds
import app.connection2.StringIds
import app.StyleRes
import app.crypto.FileUtils
import app.crypto.AndroidUtils
import app.dialogs.ConfirmDialogFragment
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.utilitytools.FTPServerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.UnsupportedEncodingException

class DataCableActivity : ConnectionActivity() {
    /**
     * Set at the end of onCreate, so it stays null until the layout and listeners exist; every
     * later view update goes through safe calls.
     */
    var binding: ActivityDataCableBinding? = null
        private set

    /**
     * Handle to the storage-usage coroutine started in onCreate, kept so onDestroy can cancel it,
     * because its scope is not tied to the activity lifecycle.
     */
    private var storageJob: Job? = null

    /**
     * Returns true only when the server may be toggled now. On false the caller just returns, and
     * this method may already have shown a dialog or started a permission request.
     */
    private fun checkStoragePermission(): Boolean {
        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            // From Q on, the branch hinges on FileUtils.hasPermission for MANAGE_EXTERNAL_STORAGE;
            // when it reports false, the user gets a dialog offering a download page and the
            // method returns false.
            val manageStoragePermission = FileUtils.instance.hasPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            if (manageStoragePermission) {
                // API 29 always ends here with an informational dialog and false, so the checks
                // below run only on API 30 and up.
                if (sdkVersion == 29) {
                    AlertDialog.Builder(this)
                        .setTitle(StringIds.dialog_title)
                        .setMessage(
                            StringIds.permission_message
                        )
                        .setPositiveButton(StringIds.ok_button) { _, _ -> }.create()
                        .show()
                    return false
                }
                // 版本低于30 或者 版本大于30但是已经获取到了管理所有文件的权限
                if (sdkVersion < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
                    return true
                }
                // The preference records that the all-files-access explanation was acknowledged;
                // once it is set, this path returns false without showing anything.
                val myPref: SharedPreferences = getPreferences(MODE_PRIVATE)
                val alreadyConfirmed = myPref.getBoolean("DATACABLE_FILE_ACCESS_CONFIRMED", false)
                if (!alreadyConfirmed) {
                    // Both callbacks set the preference when which equals 1 and then dismiss the
                    // dialog; only the second one also opens the all-files-access settings page.
                    val dialog = ConfirmDialogFragment.FACTORY.newInstance(
                        getString(StringIds.update_dialog_title),
                        getString(StringIds.data_cable_permission_request),
                        { dlg, which ->
                            if (which == 1) {
                                val sharedPref: SharedPreferences = getPreferences(MODE_PRIVATE)
                                sharedPref.edit {
                                    putBoolean("DATACABLE_FILE_ACCESS_CONFIRMED", true)
                                }
                            }
                            dlg.dismiss()
                        }, { dlg, which ->
                            if (which == 1) {
                                val sharedPref: SharedPreferences = getPreferences(MODE_PRIVATE)
                                sharedPref.edit {
                                    putBoolean("DATACABLE_FILE_ACCESS_CONFIRMED", true)
                                }
                            }
                            dlg.dismiss()
                            startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                        }
                    )
                    dialog.show(supportFragmentManager, "hint_dlg")
                }
            } else {
                AlertDialog.Builder(this)
                    .setTitle(StringIds.dialog_title)
                    .setMessage(
                        StringIds.download_message
                    )
                    .setNegativeButton(
                        StringIds.cancel_button
                    ) { _, _ -> }
                    .setPositiveButton(StringIds.download_button) { _, _ ->
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://vendor.example/#download")
                            )
                        )
                    }.create().show()
            }
            // Reached after every Q-and-up path except the granted one; nothing here retries, so
            // the user must grant access and tap the button again.
            return false
        } else {
            // Below Q the legacy write permission decides; request code 0 is matched in
            // onRequestPermissionsResult, which reruns toggleFtpServer on a grant.
            if (ContextCompat.checkSelfPermission(
                    this@DataCableActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // When the system asks for a rationale it is shown first, and the request then
                // fires from the dialog's positive button.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@DataCableActivity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    AlertDialog.Builder(this@DataCableActivity)
                        .setTitle(StringIds.dialog_title)
                        .setMessage(
                            StringIds.data_cable_permission_request
                        )
                        .setPositiveButton(StringIds.ok_button) { _, _ ->
                            ActivityCompat.requestPermissions(
                                this@DataCableActivity,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                0
                            )
                        }.create().show()
                } else {
                    ActivityCompat.requestPermissions(
                        this@DataCableActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        0
                    )
                }
                return false
            }
            return true
        }
    }

    /**
     * Starts the server if it is not running and otherwise stops it, keeping the button icon,
     * address, status and send button in step with the service.
     */
    private fun toggleFtpServer() {
        // Nothing happens, including the permission check, unless a connection is active or the
        // server is already running.
        if (!FTPServerService.isRunning() && !ConnectionMaintainService.isConnectionActive()) {
            return
        }
        // The permission gate applies to stopping as well as to starting.
        val permissionCheck = checkStoragePermission()
        if (!permissionCheck)
            return

        if (FTPServerService.isRunning()) {
            // stop
            val intent = Intent(this, FTPServerService::class.java)
            stopService(intent)

            binding?.startStopButton?.setImageResource(DrawableRes.play_icon)
            binding?.addressText?.text = ""
            binding?.statusText?.setText(StringIds.ftp_stopped)
            binding?.sendAddressButton?.visibility = View.GONE
        } else {
            // start
            val connection = ConnectionMaintainService.localConnection ?: return
            val intent = Intent(this, FTPServerService::class.java)
            startService(intent)

            binding?.startStopButton?.setImageResource(DrawableRes.stop_icon)
            // Built from the connection's local IP; onCreate builds the same form for display,
            // while sendFtpAddress appends the EXTERNAL_STORAGE environment value.
            val ftpAddress = "ftp://admin:admin@${connection.localIp}:28456"
            binding?.addressText?.text = ftpAddress
            binding?.statusText?.setText(StringIds.ftp_running)
            binding?.sendAddressButton?.visibility = View.VISIBLE

            // Pushes the new address to the peer right after starting.
            sendFtpAddress()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that it applies to the inflated views.
        setTheme(StyleRes.theme_data_cable)
        super.onCreate(savedInstanceState)
        val binding = DataBindingUtil.setContentView<ActivityDataCableBinding>(
            this,
            LayoutIds.activity_data_cable
        )
        binding.lifecycleOwner = this
        // The ad is shown only if a connection is active when the screen is created.
        if (ConnectionMaintainService.isConnectionActive()) {
            showAd(binding.adView)
        }
        binding.toolbar.also {
            setSupportActionBar(it)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(DrawableRes.back_icon)
        }

        binding.startStopButton.setOnClickListener { toggleFtpServer() }
        binding.sendAddressButton.setOnClickListener { sendFtpAddress() }

        // Reflects the service's current state, since the server may already have been started
        // before this activity was created.
        if (FTPServerService.isRunning()) {
            binding.startStopButton.setImageResource(DrawableRes.stop_icon)
            val ftpAddress = "ftp://admin:admin@" + ConnectionMaintainService.localConnection
                ?.localIp + ":28456"
            binding.addressText.text = ftpAddress
            binding.statusText.setText(StringIds.ftp_running)
            binding.sendAddressButton.visibility = View.VISIBLE
        } else {
            binding.startStopButton.setImageResource(DrawableRes.play_icon)
            binding.addressText.text = ""
            binding.statusText.setText(StringIds.ftp_stopped)
            binding.sendAddressButton.visibility = View.GONE
        }

        // Storage statistics are read on a background dispatcher, and the views are touched only
        // inside withContext(Dispatchers.Main).
        storageJob = CoroutineScope(Dispatchers.Default).launch {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val path = getExternalFilesDir(null)
                // StatFs reports in blocks, so byte sizes are block counts times block size; for
                // example, 1,000 used blocks of 4,096 bytes give 4,096,000 bytes passed to
                // formatFileSize.
                val stat = StatFs(path?.path)
                val blockSize = stat.blockSizeLong
                val totalBlocks = stat.blockCountLong
                val usedBlocks = totalBlocks - stat.availableBlocksLong
                val totalSize = AndroidUtils.formatFileSize(totalBlocks * blockSize)
                val usedSize = AndroidUtils.formatFileSize(usedBlocks * blockSize)
                withContext(Dispatchers.Main) {
                    // Elements 0 and 1 of each formatFileSize result are concatenated, so the text
                    // reads label, used size, slash, total size.
                    binding.storageText.text = getText(StringIds.storage_usage).toString() +
                            usedSize[0] + usedSize[1] + "/" + totalSize[0] + totalSize[1]
                    // The bar works in block units, so max and progress share one scale with no
                    // conversion to bytes.
                    binding.storageProgress.max = totalBlocks.toInt()
                    binding.storageProgress.progress = usedBlocks.toInt()
                }
            } else if (Environment.getExternalStorageState() == Environment.MEDIA_REMOVED) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@DataCableActivity,
                        getText(StringIds.storage_removed),
                        Toast.LENGTH_SHORT
                    ).show()
                    binding.startStopButton.isEnabled = false
                }
            }
        }
        // Assigned last; the coroutine above captures the local binding, not this property.
        this.binding = binding
    }

    override fun onDestroy() {
        // Cancelling lets withContext detect the cancellation, so the views of a destroyed
        // activity are not updated after that point.
        storageJob?.cancel()
        storageJob = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow closes the screen, and the call still falls through to super.
            android.R.id.home -> {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only code 0 is handled, the code used by both requestPermissions calls in
        // checkStoragePermission.
        when (requestCode) {
            0 -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    // On a grant the toggle runs again, so the user need not tap a second time; it
                    // rechecks the connection and the permission.
                    toggleFtpServer()
                } else {
                    Toast.makeText(this, StringIds.permission_denied, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    companion object {
        /**
         * Lives in the companion so it can be called without an activity instance; it reads the
         * shared connection and sends nothing when there is none.
         */
        fun sendFtpAddress() {
            val connection = ConnectionMaintainService.localConnection ?: return
            // Unlike the displayed address, this one has the EXTERNAL_STORAGE environment variable
            // appended after the port.
            val ftpAddress = "ftp://admin:admin@${connection.localIp}:28456${
                System.getenv(
                    "EXTERNAL_STORAGE"
                )
            }"
            try {
                // The packet is 5 bytes plus the encoded length; for example, a 40-byte payload
                // gives a 45-byte array with 40 written big-endian after the command byte.
                val inpstr = AndroidUtils.encodeUtf16WithBom(ftpAddress)
                val data = ByteArray(5 + inpstr.size)
                // command byte, then payload length at offset 1 and payload from offset 5
                data[0] = 25
                AndroidUtils.writeIntBE(inpstr.size, data, 1)
                System.arraycopy(inpstr, 0, data, 5, inpstr.size)
                connection.write(data)
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
    }
}
