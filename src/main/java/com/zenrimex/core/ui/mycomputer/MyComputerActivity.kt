/*
 * Browses a remote computer's file system over a byte-oriented connection, and lets the user
 * download, delete, rename, stop sharing or bookmark entries. On resume, ConnectionCheckTask
 * performs a handshake over the network or Bluetooth link held by ConnectionMaintainService and
 * stores the resulting Connection in the activity; once that succeeds, the current directory is
 * listed. Remote requests start with a command byte, usually followed by UTF-16LE path bytes, and
 * are sent from AsyncTasks, a coroutine or a plain thread. Results return on the main thread to
 * update fileList and the adapters. browseHistory works as a path stack whose top entry drives
 * listing, titles, full paths and back navigation. The AsyncTask subclasses hold the activity
 * weakly and give up when it is gone.
 */
package com.zenrimex.core.ui.mycomputer

import android.app.AlertDialog
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.text.format.DateFormat
import android.util.Log
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.databinding.DataBindingUtil
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.navigation.NavigationView
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import com.zenrimex.ui.ContentLoadingProgressBarEx

import app.connection2.ConnectionActivity
import app.connection2.DrawableRes
import app.connection2.FirstResIds
import app.connection2.LayoutIds
import app.connection2.StringIds
import base.StyleRes
import app.connection2.ViewIds
import app.connection.Connection
import app.connection.SocketConnection
import app.binding.DrawerLayoutBaseBinding
import app.dialogs.CustomDialog
import app.dialogs.ProgressDialog
import app.dialogs.WeakRefHandler
import app.blackboard.MfspHeader
import app.blackboard.Shortcut
import app.crypto.AndroidUtils
import app.crypto.FileUtils
import util.LetterResolver
import app.crypto.MimeTypes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.Locale

class MyComputerActivity : ConnectionActivity() {


    /**
     * Modal dialog shown during downloads, and the target of progress updates from DownloadTask's
     * background thread. It is set back to null whenever it is dismissed, so later calls find no
     * dialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Link used for all file requests: a dedicated socket on the network path, or the shared
     * Bluetooth connection. ConnectionCheckTask sets it, so it stays null until the first check
     * succeeds.
     */
    private var connection: Connection? = null

    /**
     * Copied from the show_hidden_pref preference on each browseDirectory call. FileListTask reads
     * it to decide whether hidden entries are kept.
     */
    private var showHidden: Boolean = false
    private var listMode: Boolean = false
    /**
     * True while DownloadTask is transferring. A DIALOG_FINISHED_MSG cancels the transfer only
     * when this is set.
     */
    private var downloading = false


    private var progressBar: ContentLoadingProgressBarEx? = null

    private var listLayoutManager: LinearLayoutManager? = null
    private var gridLayoutManager: GridLayoutManager? = null
    private var listAdapter: ListAdapter? = null
    private var gridAdapter: GridAdapter? = null
    /**
     * Whichever of listAdapter or gridAdapter is attached to menuList. updateTitle notifies it
     * after fileList changes.
     */
    private var currentAdapter: RecyclerView.Adapter<*>? = null

    /**
     * Assigned at the end of onCreate. Listeners that run before that see null and skip their work
     * through the safe calls.
     */
    var binding: DrawerLayoutBaseBinding? = null
        private set
    /**
     * Stack of remote paths. The last element is the directory being shown, and the first is the
     * root path (a single backslash) pushed in onCreate. goBack never removes the last remaining
     * element, so reading the top entry never hits an empty list.
     */
    private val browseHistory = ArrayList<String>()
    /**
     * Entries of the current directory, shared by both adapters and indexed by adapter position.
     * browseDirectory clears it and FileListTask.onPostExecute refills it, both on the main
     * thread.
     */
    private val fileList = ArrayList<MfspHeader>()

    /**
     * One click handler serves every row in either layout; the row's adapter position selects the
     * entry in fileList.
     */
    private val itemClickListener = View.OnClickListener { v ->
        val pos = binding?.menuList?.getChildAdapterPosition(v) ?: return@OnClickListener

        // RecyclerView reports NO_POSITION for a view that is being removed or is not yet bound,
        // and that value is not a valid fileList index.
        if (pos == RecyclerView.NO_POSITION) {
            return@OnClickListener
        }
        val item = fileList[pos]


        onFileTapped(item, v)
    }
    /**
     * Shared by all rows; it builds the long-press options for the row the menu was opened on.
     */
    private val contextMenuListener = View.OnCreateContextMenuListener { menu, v, _ -> buildContextMenu(menu, v) }

    /**
     * Receives messages from the progress dialogs created in setProgressVisible, and reaches the
     * activity through WeakRefHandler.
     */
    private val handler = ActivityHandler(this)

    /**
     * Bookmarked paths. ShortcutLoadTask fills them asynchronously in onCreate, and the
     * add-shortcut action extends them and saves the whole list.
     */
    private var shortcuts: MutableList<Shortcut> = ArrayList()


    /**
     * Sends a directory request for a UTF-16LE path and reads the reply: a 4-byte entry count,
     * then that many fixed 548-byte records. It blocks on the connection, so it runs on a
     * background thread. A null connection, or a count of zero or less, gives an empty list.
     * Records that the parser returns null for, or that throw UnsupportedEncodingException, are
     * skipped. For a 10-byte path the request is 15 bytes long: the command, four zero bytes, then
     * the path.
     */
    @Throws(IOException::class)
    private fun readFileList(path: ByteArray): List<MfspHeader> {
        val fileList = ArrayList<MfspHeader>()

        val conn = connection
        if (conn != null) {
            // get file list: command byte, 4-byte value, then the path
            val pathArg = ByteArray(path.size + 1 + 4)
            pathArg[0] = PTS_GET_DIR.toByte()
            AndroidUtils.writeIntBE(0, pathArg, 1)
            System.arraycopy(path, 0, pathArg, 5, path.size)
            conn.write(pathArg)

            val lengthBytes = ByteArray(4)
            conn.readInto(lengthBytes)
            // Decoded from the first four reply bytes. The loop below reads exactly this many
            // records, so a wrong count leaves the stream out of step for the next request.
            val fileCount = AndroidUtils.readIntBE(lengthBytes, 0)


            if (fileCount > 0) {
                // each entry has a fixed size
                val headerBytes = ByteArray(548)
                for (i in 0 until fileCount) {
                    var read = 0
                    // A single read can return fewer bytes than asked, so this loop adds up
                    // partial reads until the record is full. End of stream (-1) before that is
                    // an error.
                    while (read < headerBytes.size) {
                        val length = conn.readRange(headerBytes, read, headerBytes.size - read)
                        if (-1 == length) {
                            throw IOException("stream ended inside a record")
                        } else {
                            read += length
                        }
                    }
                    try {
                        MfspHeader.parser.parse(headerBytes)?.let {
                            fileList.add(it)
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                }
            }
        }
        return fileList
    }

    /**
     * Used when a request fails partway through: it closes any progress dialog, shows a toast and
     * ends the activity instead of leaving a stale listing on screen.
     */
    private fun showErrorAndExit() {
        progressDialog?.dismiss()
        progressDialog = null
        Toast.makeText(applicationContext, resources.getText(StringIds.request_failed)
            , Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Confirms the remote side is reachable and picks the connection used for file requests. A
     * true result lists the current directory; false shows a toast and finishes the activity.
     */
    private class ConnectionCheckTask(myComputer: MyComputerActivity) : AsyncTask<Void, Void, Boolean>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)

        override fun doInBackground(vararg voids: Void): Boolean? {
            val activity = activityRef.get() ?: return false
            var result = true
            // One-byte reply buffer. A reply equal to 4 counts as success on both paths.
            val incoming = byteArrayOf(0)
            val outgoing = byteArrayOf(12, 0)
            val connection: SocketConnection

            val connectionMaintainService = ConnectionMaintainService
            val clientCon = connectionMaintainService.localConnection
            // A connected local network link takes precedence; the Bluetooth link is tried only
            // when there is none.
            if (clientCon != null && clientCon.isConnected) {
                outgoing[1] = 3
                val clientConnection = connectionMaintainService.localConnection
                        ?: return false
                val address = clientConnection.server?.inetAddress ?: return false
                var timeCounter = 0
                // Each read now waits at most 1000 ms, so a silent peer raises
                // SocketTimeoutException instead of blocking forever.
                clientConnection.setReceiveTimeout(1000)

                // The request is resent before every read. The loop ends on an OK reply, on any
                // other IOException, or once five timeouts have been counted; for example, four
                // timeouts followed by an OK reply still succeed. A reply that is neither OK nor a
                // timeout repeats the request without adding to the count.
                while (true) {
                    clientConnection.write(outgoing)
                    // SocketTimeoutException is a subclass of IOException, so it must be caught
                    // first; only other I/O errors end the check at once.
                    try {
                        clientConnection.readInto(incoming)
                    } catch (e: SocketTimeoutException) {
                        timeCounter++
                        e.printStackTrace()

                    } catch (e: IOException) {
                        e.printStackTrace()
                        result = false
                        break
                    }

                    if (incoming[0] == PTS_RET_OK) {
                        break
                    } else if (timeCounter >= 5) {
                        result = false
                        break
                    }
                }
                if (!result) {
                    return result
                }

                // File operations use a separate socket to the same server address on port 28452,
                // not the shared local connection. If opening it throws, the error is logged
                // and the task returns false.
                try {
                    connection = SocketConnection(address, 28452)
                    activity.connection = connection
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }

            } else {
                // On the Bluetooth path the second byte is 2 instead of 3, and only one reply is
                // read, with no retry.
                outgoing[1] = 2
                try {
                    Log.e("mc", "bth send")
                    connectionMaintainService.bluetoothConnection?.write(outgoing)
                    Log.e("mc", "bth recv")
                    connectionMaintainService.bluetoothConnection?.readInto(incoming)
                    Log.e("mc", "bth recved ")
                    if (incoming[0].toInt() != 4) {
                        return false
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }

                // The shared Bluetooth connection itself becomes the file connection. That is why
                // cancelTransfer writes a cancel byte on it rather than closing it.
                try {
                    activity.connection = connectionMaintainService.bluetoothConnection
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            return result
        }

        /**
         * Runs on the main thread. Success reloads the directory on top of browseHistory, which is
         * the root on first launch.
         */
        override fun onPostExecute(result: Boolean?) {
            val activity = activityRef.get() ?: return
            if (result == null) {
                return
            }
            activity.dismissProgress()
            if (!result) {
                Toast.makeText(activity.applicationContext, activity.resources
                    .getText(StringIds.connect_failed), Toast.LENGTH_SHORT)
                    .show()
                activity.finish()
            } else {
                activity.refreshCurrent()
            }

        }
    }

    /**
     * Performs blocking I/O, and is called from an IO-dispatcher coroutine or from the handler. On
     * the network path, closing the dedicated socket interrupts any transfer. On the Bluetooth
     * path the shared link must stay open, so a single cancel byte is written instead.
     */
    private fun cancelTransfer() {
        val connectionMaintainService = ConnectionMaintainService

        val localConnection = connectionMaintainService.localConnection
        if (localConnection != null && localConnection.isConnected) {
            connection?.close()
        } else {
            // cancel request
            val outData = byteArrayOf(6)
            try {
                connection?.write(outData)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Network writes are not allowed on the main thread, so the cancel runs on the IO dispatcher.
     * If the connection is null, nothing is sent.
     */
    override fun onStop() {
        super.onStop()
        CoroutineScope(Dispatchers.IO).launch {
            cancelTransfer()
        }
    }

    /**
     * Lists one directory on a background thread. It keeps the filtered entries in its own list
     * until onPostExecute, so fileList is changed only on the main thread.
     */
    private class FileListTask(myComputer: MyComputerActivity) : AsyncTask<String, Void, Boolean>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        private val entries = ArrayList<MfspHeader>()


        override fun doInBackground(vararg params: String): Boolean? {
            Log.e("cmp", "GetFileListAsyncTask doInBackground: ")
            val activity = activityRef.get() ?: return false
            val pathString = params[0]

            // If encoding fails, an empty path is sent rather than aborting the task.
            val path: ByteArray = try {
                AndroidUtils.getUTF16LEBytes(pathString)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                byteArrayOf()
            }

            try {
                val list = activity.readFileList(path)
                for (i in list.indices) {
                    // The self and parent entries are dropped because back navigation uses
                    // browseHistory instead.
                    if (list[i].fileName == "." || list[i].fileName == "..") {
                        continue
                    }

                    // Marked entries are always kept. Any other entry with the hidden bit set is
                    // dropped unless showHidden is on; for example, attributes 0x12 (folder plus
                    // hidden) is skipped when the preference is off.
                    if (!list[i].isMarked) {
                        var isHiddenFile: Boolean = list[i].attributes and MFSP_FILE_ATTR_HIDDEN > 0
                        if (activity.showHidden) {
                            isHiddenFile = false
                        }
                        if (isHiddenFile) {
                            continue
                        }
                    }
                    entries.add(list[i])
                }

                // Only the root listing fetches descriptions. It makes one request per entry:
                // command 11 followed by the entry's UTF-16LE name, each answered by a UTF-16
                // string. The adapters and the drawer menu then show these descriptions as titles.
                if (pathString == "\\" && entries.size > 0) {
                    for (file in entries) {
                        val nameBytes: ByteArray = try {
                            AndroidUtils.getUTF16LEBytes(file.fileName)
                        } catch (e: UnsupportedEncodingException) {
                            e.printStackTrace()
                            byteArrayOf()
                        }

                        val realPath = ByteArray(nameBytes.size + 1)
                        realPath[0] = PTS_GET_SERVICE_DESCRIPTION.toByte()
                        System.arraycopy(nameBytes, 0, realPath, 1, nameBytes.size)
                        val conn = activity.connection ?: return false
                        conn.write(realPath)
                        file.description = conn.readUtf16String()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

            return true
        }

        /**
         * browseDirectory cleared fileList, so appending here replaces the listing. updateTitle
         * then notifies the adapter and sets the title from the path now on top of browseHistory.
         */
        override fun onPostExecute(success: Boolean?) {
            val activity = activityRef.get() ?: return
            if (success != null && success) {
                activity.fileList.addAll(entries)
                activity.updateTitle()
                activity.dismissProgress()
            } else {
                activity.showErrorAndExit()
            }
        }
    }

    /**
     * Handles progress dialog messages on the main thread. It reaches the activity through a weak
     * reference, so messages that arrive after the activity is collected are ignored.
     */
    private class ActivityHandler<E>(e: E) : WeakRefHandler<E>(e) {


        override fun handleMessage(msg: Message) {
            val activity = reference as? MyComputerActivity ?: return
            when (msg.what) {
                // When the dialog reports it has finished while a download is running, the
                // transfer is cancelled.
                DIALOG_FINISHED_MSG -> if (activity.downloading) {
                    activity.cancelTransfer()
                }
                // A null connection is treated as a lost link here. Bluetooth is reset if that is
                // the current mode, and a new ConnectionCheckTask restores the connection and
                // reloads the directory. When a connection exists, a missing "filepath" entry in
                // the message data is reported as a failed download.
                DOWNLOAD_FINISHED_MSG -> {
                    activity.downloading = false
                    activity.dismissProgress()
                    if (activity.connection == null) {
                        if (ConnectionMaintainService.connectionMode.value == ConnectionType.BLUETOOTH) {
                            ConnectionMaintainService.bluetoothConnection?.reset()
                        }
                        Toast.makeText(activity.applicationContext, activity.resources
                            .getText(StringIds.connection_lost), Toast
                            .LENGTH_SHORT).show()
                        activity.setProgressVisible(loading = false, endless = false)
                        ConnectionCheckTask(activity).execute()
                    } else {
                        if (msg.data.getString("filepath") == null) {
                            Toast.makeText(activity.applicationContext, activity.resources
                                .getText(StringIds.download_failed), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes one remote path on a background thread. The three codes let onPostExecute tell a
     * refusal, which keeps the activity open and reloads, from an I/O error, which closes it.
     */
    private class DeleteTask(myComputer: MyComputerActivity) : AsyncTask<ByteBuffer, Void, Int>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        private val errorCode = 0
        private val failCode = 1
        private val successCode = 2

        override fun doInBackground(vararg params: ByteBuffer): Int? {
            val activity = activityRef.get() ?: return successCode
            val deletePath = params[0].array()

            try {
                val result = activity.sendDelete(deletePath)
                // Only the OK status byte counts as success. Any other byte, including the 0
                // returned when there is no connection, becomes failCode.
                return if (result == PTS_RET_OK) successCode else failCode
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return errorCode
        }

        override fun onPostExecute(result: Int?) {
            val activity = activityRef.get() ?: return
            activity.dismissProgress()
            if (result != null && result == successCode) {
                Toast.makeText(activity.applicationContext, activity.resources
                    .getText(StringIds.operation_succeeded), Toast.LENGTH_SHORT).show()
                activity.refreshCurrent()
            } else if (result != null && result == failCode) {
                Toast.makeText(activity.applicationContext, activity.resources
                    .getText(StringIds.operation_failed), Toast.LENGTH_SHORT).show()
                activity.refreshCurrent()
            } else if (result != null && result == errorCode) {
                activity.showErrorAndExit()
            }

        }
    }


    /**
     * Follows the same flow as DeleteTask, but sends the old and new UTF-16LE paths from its two
     * buffers in one rename request.
     */
    private class RenameTask(myComputer: MyComputerActivity) : AsyncTask<ByteBuffer, Void, Int>() {
        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        private val errorCode = 0
        private val failCode = 1
        private val successCode = 2

        override fun doInBackground(vararg params: ByteBuffer): Int? {
            val activity = activityRef.get() ?: return successCode

            val rawPath = params[0].array()
            val newPath = params[1].array()

            try {
                val result = activity.sendRename(rawPath, newPath)
                return if (result == PTS_RET_OK) successCode else failCode
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return errorCode
        }

        override fun onPostExecute(result: Int?) {
            val activity = activityRef.get() ?: return
            activity.dismissProgress()
            if (result != null && result == successCode) {
                Toast.makeText(activity.applicationContext, activity.resources
                    .getText(StringIds.operation_succeeded), Toast.LENGTH_SHORT).show()
                activity.refreshCurrent()
            } else if (result != null && result == failCode) {
                Toast.makeText(activity.applicationContext, activity.resources
                    .getText(StringIds.operation_failed), Toast.LENGTH_SHORT).show()
                activity.refreshCurrent()
            } else if (result != null && result == errorCode) {
                activity.showErrorAndExit()

            }
        }
    }


    /**
     * Downloads one remote file into the given local File on a background thread. It returns the
     * file's absolute path, or null on any failure. The parameters are the UTF-16LE remote path
     * wrapped in a ByteBuffer, and the target File.
     */
    private class DownloadTask(myComputer: MyComputerActivity) : AsyncTask<Any, Void, String>() {

        private val activityRef: WeakReference<MyComputerActivity> = WeakReference(myComputer)
        private var targetFile: File? = null


        override fun doInBackground(vararg params: Any): String? {
            val activity = activityRef.get() ?: return null
            val connection = activity.connection ?: return null
            val urlBytes = (params[0] as? ByteBuffer)?.array() ?: return null
            val targetFile = params[1] as? File ?: return null
            this.targetFile = targetFile


            activity.downloading = true


            try {
                val command = ByteArray(urlBytes.size + 1)
                command[0] = PTS_DOWNLOAD_FILE.toByte()
                System.arraycopy(urlBytes, 0, command, 1, urlBytes.size)
                connection.write(command)

                // The reply starts with an 8-byte size whose two 4-byte halves are swapped before
                // decoding: bytes 4 to 7 become the first half and bytes 0 to 3 the second.
                val sizeBytes = ByteArray(8)
                connection.readFully(sizeBytes, 8)
                val realSizeBytes = byteArrayOf(sizeBytes[4], sizeBytes[5], sizeBytes[6], sizeBytes[7],
                        sizeBytes[0], sizeBytes[1], sizeBytes[2], sizeBytes[3])
                val fileSize = AndroidUtils.readLongBE(realSizeBytes, 0, 8)

                activity.progressDialog?.setMax(fileSize)


                FileOutputStream(this.targetFile).use { fileOutputStream ->
                val buf = ByteArray(4096 * 100 / 40)
                var read: Int
                var count = 0
                // This is a do-while loop, so at least one read happens even when the announced
                // size is zero. Reading stops once the running total reaches the announced size. A
                // negative read before that throws, which deletes the partial file below.
                do {
                    read = connection.readInto(buf)
                    if (read < 0) throw IOException("stream ended")
                    fileOutputStream.write(buf, 0, read)
                    fileOutputStream.flush()
                    count += read
                    Log.e("ds", "donwload task flush, $read, $count, $fileSize")

                    activity.progressDialog?.setProgress(count.toLong())
                } while (count < fileSize)
                fileOutputStream.close()
                }
            } catch (e: IOException) {
                Log.e("ds", "donwload task exception delete file")
                this.targetFile?.delete()
                e.printStackTrace()
                return null
            }

            return this.targetFile?.absolutePath
        }

        /**
         * On success the file is copied to Downloads and a notification is posted that opens it.
         * If the link was lost in the meantime, the connection is checked again instead.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            val activity = activityRef.get() ?: return
            if (result != null) {
                activity.downloading = false
                // dismiss dialog
                activity.dismissProgress()
                if (activity.connection == null || !activity.connection!!.isConnected) {
                    if (ConnectionMaintainService.connectionMode.value
                        == ConnectionType.BLUETOOTH) {
                        ConnectionMaintainService.bluetoothConnection?.reset()
                    }
                    Toast.makeText(activity.applicationContext, activity.resources
                        .getText(StringIds.connection_lost), Toast
                        .LENGTH_SHORT).show()
                    activity.setProgressVisible(loading = false, endless = false)
                    ConnectionCheckTask(activity).execute()
                } else {

                    // The returned location, together with the temp path, builds the intent that
                    // views the saved file.
                    val storeLocation = FileUtils.instance.saveToDownloads(activity, File(result))
                    val pendingIntent: PendingIntent
                    // FLAG_IMMUTABLE is defined only from API 23, so older versions pass no flags.
                    pendingIntent = if (Build.VERSION.SDK_INT >= 23) {
                        PendingIntent.getActivity(activity, 0, MimeTypes.createViewIntent(storeLocation, result),
                                PendingIntent.FLAG_IMMUTABLE)
                    } else {
                        PendingIntent.getActivity(activity, 0, MimeTypes.createViewIntent(storeLocation, result), 0)
                    }

                    val channelId = ConnectionMaintainService.getNotificationChannelId(activity)

                    Toast.makeText(activity.applicationContext, activity.resources
                        .getText(StringIds.download_complete)
                        , Toast.LENGTH_SHORT).show()
                    val notificationBuilder = NotificationCompat.Builder(activity, channelId)
                        .setCategory("msg")
                        .setSmallIcon(DrawableRes.ic_notification).setPriority(NotificationCompat.PRIORITY_MIN)
                        .setContentTitle(activity.resources
                            .getText(StringIds.download_complete)).setContentText(this.targetFile?.name)
                        .setContentIntent(pendingIntent).build()
                    // Assigning flags here makes the notification disappear when tapped. Because
                    // the id is always 1, each new download notification replaces the previous
                    // one.
                    notificationBuilder.flags = Notification.FLAG_AUTO_CANCEL


                    val downloadNotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

                    downloadNotificationManager?.notify(1, notificationBuilder)
                }
            } else {
                activity.showErrorAndExit()
            }
        }
    }

    /**
     * Turns the read-only and hidden bits into display text. With both set, the read-only label
     * comes first, then " | ", then the hidden label. With one set, only its label is shown; with
     * neither, the normal label.
     */
    private fun getAttributeText(file: MfspHeader): String {
        var result = ""
        val hiddenText = if (file.attributes and MFSP_FILE_ATTR_HIDDEN > 0) {
            getText(StringIds.attr_hidden).toString()
        } else {
            ""
        }

        if (file.attributes and MFSP_FILE_ATTR_READONLY > 0) {
            result = getText(StringIds.attr_readonly).toString()
        }

        if (result.isEmpty() && hiddenText.isEmpty()) {
            result = getText(StringIds.attr_normal).toString()
        } else if (result.isNotEmpty() && hiddenText.isNotEmpty()) {
            result += " | $hiddenText"
        } else if (result.isEmpty()) {
            result = hiddenText
        }

        return result
    }

    /**
     * Used for marked entries, whose fileSize and checksum are both treated as megabyte counts.
     * Each value above 1024 is divided by 1024 and labelled GB; otherwise it is labelled MB. For
     * example, fileSize 2048 and checksum 500 give "2.00GB", then the size_of text, then
     * "500.00MB". The default locale chooses the decimal separator.
     */
    private fun formatGbMbSize(file: MfspHeader): String {
        var mbOrGb = "MB"
        var formatDataSize = file.fileSize.toFloat()

        if (file.fileSize > 0x0400) {
            formatDataSize /= 0x0400
            mbOrGb = "GB"
        }

        // if available > 1GB
        var formatAvaiableSize = file.checksum.toFloat()
        var gbOrTb = "MB"
        if (file.checksum > 0x0400) {
            formatAvaiableSize /= 0x0400
            gbOrTb = "GB"
        }

        return String.format(Locale.getDefault(), "%.2f%s %s %.2f%s",
            formatDataSize, mbOrGb,
            getText(StringIds.size_of), formatAvaiableSize,
            gbOrTb)
    }

    /**
     * Joins fileSize (as the high 32 bits) and checksum (as the low 32 bits) into one byte count,
     * then scales it in steps of 1024. For example, fileSize 0 and checksum 1536 give 1.50KB, and
     * fileSize 1 with checksum 0 gives 4294967296 bytes, shown as 4.00GB.
     */
    private fun formatByteSize(file: MfspHeader): String {
        val formatSize: String
        val fileSize = (file.fileSize shl 32) or file.checksum

        val formatDataSize: Float
        if (fileSize < 1024) {
            formatDataSize = fileSize.toFloat()
            formatSize = "bytes"
        } else if (fileSize < 1048576) {
            formatDataSize = fileSize.toFloat() / 1024
            formatSize = "KB"
        } else if (fileSize < 1073741824) {
            formatDataSize = fileSize.toFloat() / 1048576
            formatSize = "MB"
        } else {
            formatDataSize = fileSize.toFloat() / 1073741824
            formatSize = "GB"
        }
        return String.format(Locale.getDefault(), "%.2f%s",
            formatDataSize, formatSize)
    }


    /**
     * Builds the remote path of an entry in the current directory, using backslash separators.
     * With X\Docs on top and the name a.txt, the result is X\Docs\a.txt. With X\ on top, no extra
     * separator is added. At the root the bare name is returned.
     */
    private fun getFullPath(file: MfspHeader): String {
        var fullPath: String? = file.fileName
        var prevPath = browseHistory[browseHistory.size - 1]
        if (prevPath != "\\") {
            if (prevPath[prevPath.length - 1] != '\\') {
                prevPath += "\\"
            }
            fullPath = prevPath + fullPath
        }
        return fullPath ?: "/"
    }


    /**
     * Clears both kinds of progress indicator, so callers don't need to know which one
     * setProgressVisible showed.
     */
    private fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
        progressBar?.hide()
    }

    /**
     * Re-reads the hidden-files preference, so a change takes effect on the next listing. The list
     * is emptied and the adapter refreshed before the request, so the old directory disappears
     * while the task runs. It does not touch browseHistory; callers push or pop paths themselves.
     */
    private fun browseDirectory(path: String) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        showHidden = preferences.getBoolean("show_hidden_pref", false)
        preferences.getBoolean("hidsystem_pref", true)

        setProgressVisible(loading = false, endless = false)
        fileList.clear()
        updateTitle()
        FileListTask(this).execute(path)
    }

    /**
     * Folders, volumes and marked entries are opened. Any other entry opens its context menu
     * instead.
     */
    private fun onFileTapped(file: MfspHeader, v: View) {
        if (file.attributes and MFSP_FILE_ATTR_FOLDER > 0 || file.isMarked
            || file.attributes and MFSP_FILE_ATTR_VOLUME > 0) {
            val fullPath = getFullPath(file)
            // The task starts before the path is pushed. The synchronous updateTitle inside
            // browseDirectory still sees the old path, but the one in FileListTask.onPostExecute
            // runs later on the main thread and sees the new top.
            browseDirectory(fullPath)
            browseHistory.add(fullPath)
        } else {
            // From API 24 the menu can be anchored at a point inside the view; here that point is
            // the row's bottom-right corner.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                v.showContextMenu(v.measuredWidth.toFloat(), v.measuredHeight.toFloat())
            } else {
                v.showContextMenu()
            }
        }
    }


    /**
     * Saves the remote file under path, using its remote name. The target is rejected if it
     * resolves outside path, which a name containing ".." or a separator could cause.
     * UnsupportedEncodingException is a subclass of IOException, so its catch has to come first.
     */
    private fun downloadFile(file: MfspHeader, path: String) {

        setProgressVisible(loading = true, endless = true)

        try {
            val targetFileName = file.fileName
            FileUtils.instance.ensureDirectory(path)
            val target = File(path, targetFileName)
            if (!isInsideDirectory(target, File(path))) {
                dismissProgress()
                Toast.makeText(applicationContext, resources
                    .getText(StringIds.download_failed), Toast.LENGTH_SHORT).show()
                return
            }
            DownloadTask(this).execute(ByteBuffer.wrap(AndroidUtils.getUTF16LEBytes(getFullPath(file))), target)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
            dismissProgress()
        }

    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before the prefix test. The added
     * separator stops a sibling with a longer name from matching: for the directory /data/dl, the
     * path /data/dl2/x does not start with /data/dl/ and is rejected.
     */
    @Throws(IOException::class)
    private fun isInsideDirectory(target: File, directory: File): Boolean {
        val basePath = directory.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        return target.canonicalPath.startsWith(prefix)
    }

    /**
     * Marked entries cannot be deleted and get no dialog. The message and title depend on the
     * folder bit, and the request is sent only after the positive button is pressed.
     */
    private fun confirmDelete(file: MfspHeader) {
        if (file.isMarked) {
            return
        }

        val dialogBuilder = AlertDialog.Builder(this, StyleRes.AlertDialogTheme)
        val titleStringId: Int
        if (file.attributes and MFSP_FILE_ATTR_FOLDER > 0) {
            dialogBuilder.setMessage("${getText(StringIds.delete_folder_confirm)}\r\n${file.fileName}")
            titleStringId = StringIds.delete_folder
        } else {
            dialogBuilder.setMessage("${getText(StringIds.delete_file_confirm)}\r\n${file.fileName}")
            titleStringId = StringIds.delete_file
        }
        dialogBuilder.setTitle(titleStringId)
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert)
        dialogBuilder.setPositiveButton(getText(StringIds.ok)) { dialog, _ ->
            dialog.dismiss()
            setProgressVisible(loading = false, endless = false)
            try {
                DeleteTask(this).execute(ByteBuffer.wrap(
                    AndroidUtils.getUTF16LEBytes(getFullPath(file))))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        dialogBuilder.setNegativeButton(getText(StringIds.cancel)) { _, _ -> }

        val dialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * The field is pre-filled with the current name. Old and new names are both resolved against
     * the current directory, as in getFullPath; at the root both stay bare names. Marked entries
     * cannot be renamed.
     */
    private fun showRenameDialog(file: MfspHeader) {
        if (file.isMarked) {
            return
        }
        val input = EditText(this)
        input.setText(file.fileName)
        AlertDialog.Builder(this, StyleRes.AlertDialogTheme)
            .setTitle(StringIds.rename_title)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setView(input)
            .setPositiveButton(getText(StringIds.ok)) { _, _ ->
                setProgressVisible(loading = false, endless = false)
                var prevPath = file.fileName
                val newFullPath: String?
                var browsePath = browseHistory[browseHistory.size - 1]
                if (browsePath != "\\") {
                    if (browsePath[browsePath.length - 1] != '\\') {
                        browsePath += "\\"
                    }
                    prevPath = browsePath + prevPath
                    newFullPath = browsePath + input.text
                } else {
                    newFullPath = input.text.toString()
                }
                try {
                    RenameTask(this@MyComputerActivity).execute(ByteBuffer.wrap(
                        AndroidUtils.getUTF16LEBytes(prevPath)), ByteBuffer
                        .wrap(AndroidUtils.getUTF16LEBytes(newFullPath)))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

            }.setNegativeButton(getText(StringIds.cancel), null).show()
    }


    /**
     * Refreshes the adapter and sets the action bar title from the top of browseHistory. At the
     * root it shows the my_computer title and rebuilds the drawer menu with one item per entry,
     * using the description when there is one. A path ending in a backslash shows the whole path.
     * Any other path shows the part after its last backslash, so X\Docs\Work shows Work. A path
     * with no backslash leaves the title unchanged.
     */
    private fun updateTitle() {
        currentAdapter?.notifyDataSetChanged()
        val path = browseHistory[browseHistory.size - 1]
        if (path.endsWith("\\")) {
            if (path == "\\") {
                val actionBar = supportActionBar
                actionBar?.setTitle(StringIds.my_computer)
                val menu = findViewById<NavigationView>(ViewIds.nav_view)!!.menu
                menu.clear()
                for (file in fileList) {
                    menu.add(if (file.description != null) file.description else file.fileName)
                }
            } else {

                val actionBar = supportActionBar
                actionBar?.setTitle(path)
            }
        } else {
            val index = path.lastIndexOf("\\")
            if (index != -1) {
                val actionBar = supportActionBar

                actionBar?.setTitle(path.substring(index + 1))
            }
        }
    }


    /**
     * Sends command 2 followed by the path and returns the one-byte status. With a null connection
     * nothing is sent, and the zeroed buffer yields 0.
     */
    @Throws(IOException::class)
    private fun sendDelete(deletePath: ByteArray): Byte {
        val outData = ByteArray(deletePath.size + 1)
        outData[0] = PTS_DELETE.toByte()
        System.arraycopy(deletePath, 0, outData, 1, deletePath.size)
        connection?.write(outData)
        val result = ByteArray(1)
        connection?.readInto(result)
        return result[0]
    }

    /**
     * The request is command 5, then the old path, two zero bytes and the new path. In UTF-16LE
     * the two zeros form one zero code unit that separates the paths. For a 6-byte old path and an
     * 8-byte new path, the request is 1 + 6 + 2 + 8 = 17 bytes.
     */
    @Throws(IOException::class)
    private fun sendRename(rawPath: ByteArray, newPath: ByteArray): Byte {
        val outData = ByteArray(rawPath.size + 1 + 2 + newPath.size)
        outData[0] = PTS_RENAME.toByte()
        var dataIndex = 1
        for (aData in rawPath) {
            outData[dataIndex++] = aData
        }
        outData[dataIndex++] = 0
        outData[dataIndex++] = 0

        for (aData in newPath) {
            outData[dataIndex++] = aData
        }

        connection?.write(outData)
        val result = ByteArray(1)
        connection?.readInto(result)
        return result[0]
    }

    override fun onDestroy() {
        FileUtils.instance.clearCacheAsync(this)
        super.onDestroy()
    }

    /**
     * Pops the current directory and lists the new top. At the root, going back leaves the
     * activity.
     */
    private fun goBack() {
        if (browseHistory.size > 1) {
            browseHistory.removeAt(browseHistory.size - 1)
            browseDirectory(browseHistory[browseHistory.size - 1])
        } else {
            finish()
        }
    }


    /**
     * When loading is true, this shows a modal ProgressDialog built with create(endless) and wired
     * to handler. When it is false, only the inline progress bar is shown, and the builder goes
     * unused.
     */
    private fun setProgressVisible(loading: Boolean, endless: Boolean) {
        val builder = ProgressDialog.Builder(
            this, StringIds.loading,
            handler)
        if (loading) {
            progressDialog = builder.create(endless)
            progressDialog?.show()
        } else {
            progressBar?.show()
        }
    }

    /**
     * The icon comes from the tag that onBindViewHolder set on the row's image. If the row is off
     * screen no holder is found and the unknown icon is kept; a non-Int tag ends the call without
     * a dialog. Marked entries get no dialog. Folders show name, location, creation date and
     * attributes through buildAlternate; files add size plus modified and accessed dates through
     * build.
     */
    private fun showFileDetails(file: MfspHeader, pos: Int) {
        var icon = DrawableRes.ic_file_unknown

        val foundVH = binding?.menuList?.findViewHolderForAdapterPosition(pos)
        if (foundVH is GridAdapter.GridViewHolder) {
            icon = foundVH.imageView.tag as? Int ?: return
        } else if (foundVH is ListAdapter.ListViewHolder) {
            icon = foundVH.imageView.tag as? Int ?: return
        }

        if (!file.isMarked) {
            val dialog: Dialog?
            if (file.attributes and MFSP_FILE_ATTR_FOLDER > 0) {
                val builder = CustomDialog.Builder(this,
                    StringIds.name_label, file.fileName,
                    StringIds.location_label,
                    browseHistory[browseHistory.size - 1],
                    StringIds.created_label, DateFormat
                        .format(getText(StringIds.date_format), file.createdTime).toString(),
                    StringIds.attributes_label,
                    getAttributeText(file),
                    icon)
                builder.setButton(StringIds.ok) { dialog, _ -> dialog.dismiss() }
                dialog = builder.buildAlternate()
                if (dialog == null) {
                    return
                }
            } else {
                val builder = CustomDialog.Builder(this,
                    StringIds.name_label, file.fileName,
                    StringIds.location_label,
                    browseHistory[browseHistory.size - 1],
                    StringIds.size_label, formatByteSize(file),
                    StringIds.created_label,
                    DateFormat.format(getText(StringIds.date_format),
                        file.createdTime).toString(), StringIds.modified_label,
                    DateFormat.format(getText(StringIds.date_format),
                        file.modifiedTime).toString(), StringIds.accessed_label,
                    DateFormat.format(getText(StringIds.date_format),
                        file.accessedTime).toString(),
                    StringIds.attributes_label,
                    getAttributeText(file),
                    icon)
                builder.setButton(StringIds.ok) { dialog, _ -> dialog.dismiss() }
                dialog = builder.build()
                if (dialog == null) {
                    return
                }
            }
            dialog.show()
        }

    }


    /**
     * Maps the text from the last dot onwards to an icon, ignoring case, so "photo.JPG" gets the
     * image icon. "backup.tar.gz" is judged by ".gz" alone and gets the unknown icon. A name with
     * no dot also gets the unknown icon.
     */
    private fun getFileType(filename: String): Int {
        val index: Int
        if (filename.lastIndexOf('.').also { index = it } != -1) {
            val extension = filename.substring(index)
            if (extension.equals(".jpg", true)
                || extension.equals(".png", true)
                || extension.equals(".gif", true)
                || extension.equals(".tiff", true)
                || extension.equals(".jpeg", true)
                || extension.equals(".bmp", true)) {
                return DrawableRes.ic_file_image
            } else if (extension.equals(".apk", true)) {
                return DrawableRes.ic_file_apk
            } else if (extension.equals(".wav", true)
                || extension.equals(".mp3", true)
                || extension.equals(".wma", true)
                || extension.equals(".aac", true)
                || extension.equals(".ape", true)
                || extension.equals(".midi", true)) {
                return DrawableRes.ic_file_audio
            } else if (extension.equals(".txt", true)
                || extension.equals(".log", true)
                || extension.equals(".ini", true)
                || extension.equals(".chm", true)) {
                return DrawableRes.ic_file_text
            } else if (extension.equals(".zip", true)
                || extension.equals(".rar", true)
                || extension.equals(".7z", true)) {
                return DrawableRes.ic_file_archive
            } else if (extension.equals(".iso", true)
                || extension.equals(".gho", true)
                || extension.equals(".img", true)) {
                return DrawableRes.ic_file_disc
            } else if (extension.equals(".exe", true)) {
                return DrawableRes.ic_file_exe
            } else if (extension.equals(".dll", true)
                || extension.equals(".sys", true)) {
                return DrawableRes.ic_file_system
            } else if (extension.equals(".avi", true)
                || extension.equals(".rm", true)
                || extension.equals(".rmvb", true)
                || extension.equals(".mp4", true)
                || extension.equals(".mov", true)
                || extension.equals(".ASF", true)
                || extension.equals(".wmv", true)
                || extension.equals(".3GP", true)
                || extension.equals(".mkv", true)
                || extension.equals(".flv", true)
                || extension.equals(".f4v", true)
                || extension.equals(".WebM", true)
                || extension.equals(".mpg", true)
                || extension.equals(".vob", true)) {
                return DrawableRes.ic_file_video
            } else if (extension.equals(".doc", true)
                || extension.equals(".docx", true)) {
                return DrawableRes.ic_file_word
            } else if (extension.equals(".xls", true)
                || extension.equals(".xlsx", true)) {
                return DrawableRes.ic_file_excel
            } else if (extension.equals(".ppt", true)
                || extension.equals(".pptx", true)) {
                return DrawableRes.ic_file_ppt
            }
        }
        return DrawableRes.ic_file_unknown
    }

    /**
     * The layout icon starts as the list icon because the grid is shown first.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(FirstResIds.my_computer_menu, menu)

        menu.findItem(ViewIds.mc_quit).setIcon(DrawableRes.ic_close)
        menu.findItem(ViewIds.mc_refresh).setIcon(DrawableRes.ic_refresh)
        menu.findItem(ViewIds.mc_layout).setIcon(DrawableRes.ic_view_list)
        return true
    }


    /**
     * Each item's action view is set to the row view so onContextItemSelected can recover the
     * adapter position. Items are matched later by title, so the titles must stay distinct.
     * Folders get no download item.
     */
    private fun buildContextMenu(menu: ContextMenu, v: View) {
        val pos = binding?.menuList?.getChildAdapterPosition(v) ?: return

        val item = fileList[pos]
        menu.setHeaderTitle(StringIds.file_options)
        menu.add(StringIds.add_shortcut).setActionView(v)
        menu.add(StringIds.open).setActionView(v)
        menu.add(StringIds.stop_share).setActionView(v)
        if (item.attributes and MFSP_FILE_ATTR_FOLDER <= 0) {
            menu.add(StringIds.download).setActionView(v)
        }
        menu.add(StringIds.delete).setActionView(v)
        menu.add(StringIds.rename).setActionView(v)
        menu.add(StringIds.details).setActionView(v)
    }


    /**
     * Handles quit, refresh and the layout toggle. The toggle swaps layout manager and adapter
     * together and creates the target adapter on first use. The icon shows the layout the next tap
     * would switch to. Returns true for any item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == ViewIds.mc_quit -> finish()
            item.itemId == ViewIds.mc_refresh -> refreshCurrent()
            item.itemId == ViewIds.mc_layout -> {
                listMode = !listMode
                item.setIcon(if (listMode) DrawableRes.ic_view_grid else DrawableRes.ic_view_list)
                currentAdapter = if (listMode) {
                    binding?.menuList?.layoutManager = listLayoutManager
                    if (listAdapter == null) {
                        listAdapter = ListAdapter()
                    }
                    listAdapter
                } else {
                    binding?.menuList?.layoutManager = gridLayoutManager
                    if (gridAdapter == null) {
                        gridAdapter = GridAdapter()
                    }
                    gridAdapter
                }
                binding?.menuList?.adapter = currentAdapter
                updateTitle()
            }
        }


        return true
    }

    /**
     * From API 29 this returns true without asking. Below that, it returns false while the
     * permission is not granted, so the download action does nothing until the user repeats it
     * after granting. A rationale dialog comes first when the system asks for one.
     */
    private fun checkStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true
        }

        // here, Build.VERSION.SDK_INT <  Build.VERSION_CODES.Q
        val hasWriteExternalPermission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)

        return if (hasWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                val builder = androidx.appcompat.app.AlertDialog.Builder(this)
                builder.setTitle(StringIds.permission_required)
                    .setMessage(StringIds.storage_permission_rationale)
                    .setPositiveButton(StringIds.grant_permission) { _, _ ->
                        ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), 0)
                    }.create().show()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(WRITE_EXTERNAL_STORAGE), 0)
            }
            false
        } else {
            true
        }
    }

    /**
     * The theme must be set before super.onCreate for it to apply to the inflated layout. A
     * 4-column grid is the first layout, and the root path starts browseHistory. The first listing
     * waits for the connection check in onPostResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(StyleRes.NoActionBarTheme)
        super.onCreate(savedInstanceState)
        val binding: DrawerLayoutBaseBinding = DataBindingUtil.setContentView(this, LayoutIds.activity_my_computer)

        binding.lifecycleOwner = this

        // An ad is shown only while ConnectionMaintainService reports an active connection.
        if (ConnectionMaintainService.isConnectionActive()) {
            showAd(binding.contentPanel)
        }

        Shortcut.ShortcutLoadTask(this, object : Shortcut.ShortcutLoadCallback {
            override fun onShortcutsLoaded(shortcutList: List<Shortcut>) {
                shortcuts = shortcutList.toMutableList()
            }
        }).execute()

        setSupportActionBar(binding.toolbar)
        val toggle = ActionBarDrawerToggle(this, binding.drawerLayout, binding.toolbar,
            StringIds.open,
            StringIds.close)
        binding.drawerLayout.addDrawerListener(toggle)
        toggle.syncState()
        gridLayoutManager = GridLayoutManager(this, 4)
        listLayoutManager = LinearLayoutManager(this)
        gridAdapter = GridAdapter()
        currentAdapter = gridAdapter
        binding.menuList.layoutManager = gridLayoutManager
        binding.menuList.adapter = currentAdapter
        browseHistory.add("\\")

        this.binding = binding
    }

    /**
     * Runs after every resume, so returning with a lost or missing link redoes the handshake,
     * which then reloads the directory.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (connection == null || !connection!!.isConnected) {
            setProgressVisible(loading = false, endless = false)
            ConnectionCheckTask(this).execute()
        }
    }


    /**
     * Lists the top of browseHistory again without changing the history.
     */
    private fun refreshCurrent() {
        browseDirectory(browseHistory[browseHistory.size - 1])
    }

    /**
     * The chosen action is identified by comparing its title with the resource text. The entry is
     * found from the row view stored as the action view in buildContextMenu.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val title = item.title ?: return super.onContextItemSelected(item)
        val pos = binding?.menuList?.getChildAdapterPosition(item.actionView!!) ?: return false

        val mfspFile = fileList[pos]
        when {
            // Downloads go to a temp directory created by FileUtils. No download starts if that
            // directory cannot be created or the permission is missing.
            title == getText(StringIds.download) -> if (checkStoragePermission()) {
                val tempFolder = FileUtils.instance.createTempDirectory(this)
                if (tempFolder != null) {
                    val targetPath = tempFolder.absolutePath
                    downloadFile(mfspFile, targetPath)
                }
            }
            title == getText(StringIds.open) -> onFileTapped(mfspFile, item.actionView!!)
            title == getText(StringIds.delete) -> confirmDelete(mfspFile)
            title == getText(StringIds.rename) -> showRenameDialog(mfspFile)
            title == getText(StringIds.details) -> showFileDetails(mfspFile, pos)
            // Stop-share is sent on a plain thread over ConnectionMaintainService's active
            // connection, not this activity's connection. The layout is command 36, a 4-byte path
            // length, then the path, so a 10-byte path gives 15 bytes. No reply is read.
            title == getText(StringIds.stop_share) -> Thread(Runnable {
                try {
                    val pathBytes = AndroidUtils.getUTF16LEBytes(getFullPath(mfspFile))
                    val buf = ByteArray(5 + pathBytes.size)
                    buf[0] = PTS_STOP_FILE_SHARE.toByte()
                    AndroidUtils.writeIntBE(pathBytes.size, buf, 1)
                    System.arraycopy(pathBytes, 0, buf, 5, pathBytes.size)
                    ConnectionMaintainService.activeConnection?.write(buf)
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }).start()
            // The whole list is saved after each addition, and adding the same path twice stores
            // it twice.
            title == getText(StringIds.add_shortcut) -> {
                shortcuts.add(Shortcut(getFullPath(mfspFile)))
                Shortcut.save(this, shortcuts)
                Toast.makeText(this, StringIds.shortcut_added, Toast.LENGTH_SHORT).show()
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Back first closes an open drawer, and only then steps up the directory history.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(ViewIds.drawer_layout)!!
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            goBack()
        }
    }

    companion object {

        private const val WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"

        // request codes sent to the computer
        private const val PTS_GET_DIR = 0
        private const val PTS_DOWNLOAD_FILE = 1
        private const val PTS_DELETE = 2
        private const val PTS_RENAME = 5
        private const val PTS_GET_SERVICE_DESCRIPTION = 11
        private const val PTS_STOP_FILE_SHARE = 36
        /**
         * Declared as a Byte so it compares directly with a status byte read from the connection.
         */
        private const val PTS_RET_OK: Byte = 4

        // file attribute bits
        private const val MFSP_FILE_ATTR_READONLY = 0x01
        private const val MFSP_FILE_ATTR_HIDDEN = 0x02
        private const val MFSP_FILE_ATTR_FOLDER = 0x10
        private const val MFSP_FILE_ATTR_VOLUME = 0x40

        // progress dialog handler messages
        private const val DIALOG_FINISHED_MSG = -1
        private const val DOWNLOAD_FINISHED_MSG = 2
    }


    /**
     * List layout showing an icon, a title and a detail line per entry. As a SectionIndexer, it
     * maps a letter code to the position of the first name starting with it.
     */
    inner class ListAdapter : RecyclerView.Adapter<ListAdapter.ListViewHolder>(), SectionIndexer {
        /**
         * Snapshot of names, rebuilt each time a view holder is created. Entries with null names
         * are left out.
         */
        private var nameList: ArrayList<String>? = null

        override fun getItemCount(): Int = fileList.size

        override fun onBindViewHolder(holder: ListViewHolder, position: Int) {
            val file = fileList[position]
            if (file.description != null) {
                holder.titleView.text = file.description
            } else {
                holder.titleView.text = file.fileName
            }


            var icon: Int
            val detail: CharSequence
            // Marked entries show the size summary from formatGbMbSize, folders and volumes their
            // modified date, and files their formatted byte size.
            if (file.isMarked) {
                // For marked entries, attributes selects the drive icon: 2 is removable, 5 is CD-ROM,
                // and any other value is a plain drive.
                if (file.attributes == 2) {
                    icon = DrawableRes.ic_drive_removable
                } else if (file.attributes == 5) {
                    icon = DrawableRes.ic_drive_cdrom
                } else {
                    icon = DrawableRes.ic_drive
                }

                detail = formatGbMbSize(file)
                holder.detailView.text = detail
            } else if (file.attributes and MFSP_FILE_ATTR_FOLDER > 0
                || file.attributes and MFSP_FILE_ATTR_VOLUME > 0) {
                icon = DrawableRes.ic_folder
                detail = DateFormat.format(getText(StringIds.date_format), file.modifiedTime)
                holder.detailView.text = detail
            } else {
                icon = DrawableRes.ic_file_unknown
                val name = file.fileName
                if (name != null) {
                    icon = getFileType(name)
                }
                detail = formatByteSize(file)
                holder.detailView.text = detail
            }
            holder.imageView.setImageResource(icon)
            // The tag keeps the icon id so showFileDetails can reuse it.
            holder.imageView.tag = icon
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(LayoutIds.mc_list_item, parent, false)
            nameList = ArrayList()
            for (file in fileList) {
                val name = file.fileName ?: continue
                nameList?.add(name)
            }
            return ListViewHolder(v)
        }


        /**
         * '#' maps to position 0. Otherwise this returns the index of the first name whose
         * upper-cased first character, or upper-cased LetterResolver first letter, has code
         * sectionIndex; for example, "docs" matches 'D'.code. It returns -1 when nothing matches
         * or no holder has been created yet.
         */
        override fun getPositionForSection(sectionIndex: Int): Int {
            if (sectionIndex == '#'.code) {
                return 0
            }

            val letterResolver = LetterResolver()
            val names = nameList ?: return -1
            for (n in names.indices) {
                val s = names[n]
                if (s.uppercase(Locale.getDefault())[0].code == sectionIndex
                    || letterResolver.getFirstLetter(s).uppercase(Locale.getDefault())[0].code == sectionIndex) {
                    return n
                }
            }

            return -1
        }

        override fun getSectionForPosition(i: Int): Int {
            return 0
        }


        override fun getSections(): Array<Any>? {
            return null
        }

        /**
         * Each holder attaches the shared click and context-menu listeners, so rows behave the
         * same in both layouts.
         */
        inner class ListViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            init {
                v.setOnClickListener(itemClickListener)
                v.setOnCreateContextMenuListener(contextMenuListener)
            }

            val imageView: ImageView = v.findViewById(ViewIds.mc_img)!!
            val titleView: TextView = v.findViewById(ViewIds.mc_title)!!
            val detailView: TextView = v.findViewById(ViewIds.mc_detail)!!
        }
    }

    /**
     * Grid layout showing only an icon and a title per entry, with the same icon rules and section
     * lookup as ListAdapter.
     */
    inner class GridAdapter : RecyclerView.Adapter<GridAdapter.GridViewHolder>(), SectionIndexer {

        private var nameList: ArrayList<String>? = null

        override fun getItemCount(): Int = fileList.size

        override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
            val file = fileList[position]
            if (file.description != null) {
                holder.titleView.text = file.description
            } else {
                holder.titleView.text = file.fileName
            }


            val icon: Int
            if (file.isMarked) {
                if (file.attributes == 2) {
                    icon = DrawableRes.ic_drive_removable
                } else if (file.attributes == 5) {
                    icon = DrawableRes.ic_drive_cdrom
                } else {
                    icon = DrawableRes.ic_drive
                }
            } else if (file.attributes and MFSP_FILE_ATTR_FOLDER > 0
                || file.attributes and MFSP_FILE_ATTR_VOLUME > 0) {
                icon = DrawableRes.ic_folder
            } else {
                // A null name falls back to the unknown icon.
                icon = file.fileName?.let { getFileType(it) } ?: DrawableRes.ic_file_unknown
            }
            holder.imageView.setImageResource(icon)
            // The icon id is stored for showFileDetails, as in the list layout.
            holder.imageView.tag = icon
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val v = inflater.inflate(LayoutIds.mc_grid_item, parent, false)
            nameList = ArrayList()
            for (file in fileList) {
                val name = file.fileName ?: continue
                nameList?.add(name)
            }
            return GridViewHolder(v)
        }

        override fun getSectionForPosition(i: Int): Int {
            return 0
        }

        /**
         * Same lookup as ListAdapter: '#' gives 0, the first matching name gives its index, and -1
         * means no match.
         */
        override fun getPositionForSection(sectionIndex: Int): Int {
            if (sectionIndex == '#'.code) {
                return 0
            }

            val names = nameList ?: return -1
            val resolver = LetterResolver()
            for (n in names.indices) {
                val s = names[n]
                if (s.uppercase(Locale.getDefault())[0].code == sectionIndex
                    || resolver.getFirstLetter(s).uppercase(Locale.getDefault())[0].code == sectionIndex) {
                    return n
                }
            }
            return -1
        }

        override fun getSections(): Array<Any>? {
            return null
        }

        inner class GridViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            init {
                v.setOnClickListener(itemClickListener)
                v.setOnCreateContextMenuListener(contextMenuListener)
            }

            val imageView: ImageView = v.findViewById(ViewIds.mc_image_grid)!!
            val titleView: TextView = v.findViewById(ViewIds.mc_title_grid)!!
        }
    }


}
