/*
 * Manages the app's layout files: it lists built-in, local and cloud layouts, downloads and
 * uploads them in the background, deletes them and restores the saved widget selection. The
 * companion holds name and cloud caches that every instance shares. loadLayouts fills those
 * caches, and startDownload, uploadLayout and removeLayout update them. Downloads and uploads run
 * as IO coroutines kept in maps keyed by sha1, so a second request for the same sha1 is refused
 * while one is running. Results reach the UI on the Main dispatcher through Listener or the
 * per-call callbacks.
 */
package app.layout

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.appcompat.app.AlertDialog
import app.connection2.StringIds
import app.crypto.FileUtils
import app.crypto.HttpClient
import app.joystick.LayoutStore
import main.MainActivity
import com.zenrimex.controls.ResourceFile
import com.zenrimex.network.ConnectionMaintainService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class LayoutWorker {

    /**
     * Listener for the background operations (download/upload/delete/error) so the UI can react.
     */
    interface Listener {
        /**
         * Fired when a download or upload job starts and again when it ends, so the listener
         * should treat it as a refresh for that sha1 rather than as proof of a finished download.
         */
        fun onDownloaded(sha1: String)
        /**
         * Receives the processed value from HttpClient.DownloadListener.onProgress unchanged,
         * posted to Main.
         */
        fun onProgress(sha1: String, progress: Int)
        /**
         * Receives either "Download error(code)" from a failed download or an exception message
         * from a failed upload.
         */
        fun onError(message: String)
        /**
         * Called directly on the caller's thread by removeLayout, before any cloud deletion has
         * finished.
         */
        fun onRemoved(sha1: String)
    }

    /**
     * Callback used by [loadLayouts] to deliver the result. Fired on the MAIN dispatcher.
     * - [builtIn] contains the Widgets shipped with the app (assets).
     * - [local] contains the layouts saved in the user's local directory, plus any cloud layouts
     *   the user owns that have no local copy yet (those are downloadable via [LayoutWorker.startDownload]).
     */
    interface LoadCallback {
        fun onLoaded(builtIn: List<ResourceFile>, local: List<ResourceFile>)
    }

    /** Callback used by [loadSelectedWidgets]. Fired on the MAIN dispatcher. */
    interface SelectionCallback {
        /**
         * isDefaultSelected is true only when neither preference key is stored and the bundled
         * widgets were loaded instead.
         */
        fun onSelected(selected: List<ResourceFile>, isDefaultSelected: Boolean)
    }

    /**
     * These caches are static, so all LayoutWorker instances see them. A null cache means
     * loadLayouts has not filled it yet, and then loadLayouts rebuilds it.
     */
    companion object {
        /**
         * Cached sha1 names of the built-in and the local layouts
         */
        private var builtInNames: ArrayList<String>? = null
        /**
         * Replaced as a whole by loadLayouts, grown by addLocalName and shrunk by removeLayout.
         */
        var localNames: MutableList<String>? = null
            private set
        /**
         * Stays null until a cloud list is fetched or an upload succeeds. While it is null,
         * loadLayouts queries the server, and removeLayout never contacts the cloud.
         */
        var cloudLayouts: MutableMap<String, String>? = null; // sha1 to version of the layouts on the cloud

        /**
         * Appends the sha1 only when the cache is already loaded and does not yet contain it. For
         * example, with [a, b], adding "b" leaves the list unchanged. The fragment is told about
         * the sha1 even when the cache is null.
         */
        fun addLocalName(sha1: String) {
            localNames?.let {
                var isNameExisting = false
                for (i in it)
                    if (sha1 == i) {
                        isNameExisting = true
                        break
                    }

                if (!isNameExisting)
                    it.add(sha1)
            }

            LayoutsFragment.addSha1IfAbsent(sha1)
        }
    }

    /**
     * Receives every callback on Main except onRemoved, which runs on whatever thread calls
     * removeLayout.
     */
    var listener: Listener? = null

    /**
     * Maps sha1 to its running job. Each job removes its own entry as it finishes, and an entry
     * that is present makes a new start request return false.
     */
    private val uploadJobs = hashMapOf<String, Job>()
    private val downloadJobs = hashMapOf<String, Job>()

    /**
     * Returns false when the layout has no sha1 or a download for it is already tracked. Otherwise
     * it launches the job and returns true.
     */
    fun startDownload(context: Context, layoutInfo: ResourceFile):Boolean {
        val sha1 = layoutInfo.sha1 ?: return false

        Log.e("ds", "download begin")
        for (job in downloadJobs.entries) {
            if (sha1 == job.key) {
                return false
            }
        }

        val downloadJob = CoroutineScope(Dispatchers.IO).launch {
            Log.e("ds", "download job begin")

            // The Downloading state is set before the first notification so that the UI shows the
            // layout as busy.
            layoutInfo.setSyncState(ResourceFile.SyncState.Downloading)
            withContext(Dispatchers.Main){
                listener?.onDownloaded(sha1)
            }

            try {
                val connectionModel = ConnectionMaintainService.connectionEvents
                // Returns the path of the downloaded file. The listener methods below are invoked
                // from the download's thread, not from Main.
                val layoutFilePathName = connectionModel.downloadLayout(
                    context, layoutInfo,
                    object : HttpClient.DownloadListener {
                        override fun onProgress(processed: Int) {
                            Log.e("ds", "download onProgress = $processed")
                            // Each progress tick is posted to Main because the download thread
                            // cannot touch the UI.
                            CoroutineScope(Dispatchers.Main).launch {
                                listener?.onProgress(sha1, processed)
                            }
                        }

                        override fun onFailure(code: Int) {
                            Log.e("ds", "download onError")

                            // Reverts to Cloud so the layout shows as available remotely only.
                            layoutInfo.setSyncState(ResourceFile.SyncState.Cloud)
                            // Called on the download's thread, so the error is posted to Main as
                            // the progress is.
                            CoroutineScope(Dispatchers.Main).launch {
                                listener?.onError("Download error($code)")
                            }
                        }

                        override fun onFinish() {
                            Log.e("ds", "download onComplete")

                            layoutInfo.setSyncState(ResourceFile.SyncState.Synced)
                        }
                    }
                )
                // Reads the downloaded file to learn its platform. If loadLayout returns null, the
                // platform is left unchanged.
                LayoutStore.INSTANCE.loadLayout(context, layoutFilePathName, null, null, layoutInfo.isWebResource)?.let {
                    layoutInfo.setPlatform(it.platform)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                // Any thrown failure, including one from loadLayout, reverts the state to Cloud.
                layoutInfo.setSyncState(ResourceFile.SyncState.Cloud)
            }

            // Records the sha1 locally and drops the job entry, so a later startDownload for this
            // sha1 is accepted again.
            addLocalName(sha1)
            downloadJobs.remove(sha1)

            withContext(Dispatchers.Main){
                // The second notification lets the UI show the final state, whether Synced or
                // Cloud.
                listener?.onDownloaded(sha1)
            }

            Log.e("ds", "download job end")
        }
        // The job is registered under its sha1 after launch, which is what the duplicate check
        // above looks for.
        downloadJobs.put(sha1, downloadJob)

        Log.e("ds", "download job added")

        return true
    }

    /**
     * Load the built-in widgets, the local widgets, and (if the user is signed in) the cloud widgets.
     *
     * @param forceReload if true, ignores the cached layout names and the cached cloud list and
     *                    reloads everything. When false, in-memory caches are reused if present.
     */
    suspend fun loadLayouts(context: Context, forceReload: Boolean, callback: LoadCallback) {
        // Takes snapshots of the shared caches so the null checks below stay valid for this whole
        // call.
        val cachedBuiltInNames = builtInNames
        val cachedLocalNames = localNames
        val layoutPath = LayoutStore.INSTANCE.getLayoutPath(context)
        var builtInWidgets: ArrayList<ResourceFile> = ArrayList()
        var localWidgets: ArrayList<ResourceFile> = ArrayList()
        // Starts true only when both name caches exist. It becomes false if parsing any cached
        // entry throws, and that forces the full reload below.
        var loadBufferSuccess = cachedBuiltInNames != null && cachedLocalNames != null

        if (!forceReload && (cachedBuiltInNames != null) && (cachedLocalNames != null)) {
            Log.e("ds", "load local layouts from cache")
            try {
                cachedBuiltInNames
                    .forEach {
                        val layoutRI: ResourceFile =
                        LayoutStore.INSTANCE.parseLayoutHeader(it , layoutPath + it)
                        layoutRI.setSyncState(ResourceFile.SyncState.BuildIn)
                        builtInWidgets.add(layoutRI)
                    }

                if (loadBufferSuccess) {
                    cachedLocalNames
                        .forEach {
                            val layoutRI: ResourceFile =
                                LayoutStore.INSTANCE.parseLayoutHeader(it, layoutPath + it)
                            // Cached local layouts start as Local and may be raised to Synced once
                            // they are matched against the cloud list.
                            layoutRI.setSyncState(ResourceFile.SyncState.Local)
                            localWidgets.add(layoutRI)
                        }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                loadBufferSuccess = false
            }
        }

        Log.e("ds", "loadFromBufferSuccess : $loadBufferSuccess")
        // Example: with forceReload false but builtInNames null, loadBufferSuccess is false, so
        // both lists come from LayoutStore and both name caches are rebuilt from each widget's
        // sha1.
        if (forceReload || !loadBufferSuccess) {
            Log.e("ds", "load layouts from mlo")
            builtInWidgets = LayoutStore.INSTANCE.loadAssetLayouts(context)
            localWidgets = LayoutStore.INSTANCE.loadLayouts(context, false)

            builtInNames = ArrayList()
            for (widget in builtInWidgets) {
                builtInNames?.add(widget.sha1)
            }

            localNames = ArrayList()
            for (widget in localWidgets) {
                localNames?.add(widget.sha1)
            }
        }

        // A user without a user name gets the lists without any cloud matching, and cloudLayouts
        // is left untouched.
        if (!ConnectionMaintainService.connectionEvents.hasUserName()) {
            withContext(Dispatchers.Main) {
                callback.onLoaded(builtInWidgets, localWidgets)
            }
            return
        }

        val cloudWidgets = cloudLayouts
        val extraCloudWidgets = arrayListOf<ResourceFile>()

        // Asks the server only when reloading is forced or nothing is cached yet. Otherwise the
        // sha1-to-version cache is reused.
        if (forceReload || cloudWidgets == null) {
            Log.e("ds", "get cloud layout from cloud")
            try {
                val layoutCloudRIList =
                    ConnectionMaintainService.connectionEvents.getLayouts()

                Log.e("ds", "get layout list len = ${layoutCloudRIList.size}, $layoutCloudRIList")
                val cloudMap = hashMapOf<String, String>()
                // Example: local [a, b] and cloud [b, c] make b Synced and append c as an extra.
                // The cloud map becomes {b: version, c: version}, so it covers every cloud entry,
                // not just the unmatched ones.
                layoutCloudRIList.forEach { layoutRI ->
                    val sha1 = layoutRI.sha1
                    val version = layoutRI.version

                    var exist = false
                    for (localRI in localWidgets) {
                        if (sha1 == localRI.sha1) {
                            localRI.setSyncState(ResourceFile.SyncState.Synced)
                            exist = true
                            break
                        }
                    }

                    if (!exist) {
                        extraCloudWidgets.add(layoutRI)
                    }

                    cloudMap[sha1] = version
                }

                // The cache is replaced only after the whole list has been processed. If
                // getLayouts or the loop throws, the previous cache stays, but any extras
                // collected before the throw are still appended.
                cloudLayouts = cloudMap
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            Log.e("ds", "get cloud layout from cache")
            // The cache holds only sha1 and version, so an unmatched entry becomes a bare
            // ResourceFile with those two values in the Cloud state, ready for startDownload.
            for ((sha1, version) in cloudWidgets) {
                var exist = false
                var localRIS: ResourceFile? = null
                for (layoutRI in localWidgets) {
                    if (sha1 == layoutRI.sha1) {
                        layoutRI.setSyncState(ResourceFile.SyncState.Synced)
                        exist = true
                        break
                    }
                }
                if (!exist) {
                    localRIS = ResourceFile(sha1, null)
                    localRIS.setVersion(version)
                    localRIS.setSyncState(ResourceFile.SyncState.Cloud)
                    extraCloudWidgets.add(localRIS)
                }
            }
        }

        if (extraCloudWidgets.size > 0) {
            // Cloud-only entries follow the local ones in the list that is delivered.
            localWidgets.addAll(extraCloudWidgets)
        }

        withContext(Dispatchers.Main) {
            callback.onLoaded(builtInWidgets, localWidgets)
        }
    }

    /**
     * Load the selected widgets from the activity preferences ("selectedWidgetsSha1", or the
     * legacy "selectedWidgets" list). Reports through [callback] with the list of
     * selected widgets and whether the default selection was loaded.
     */
    suspend fun loadSelectedWidgets(activity: Activity, callback: SelectionCallback) {
        // The keys are checked in order: the sha1 list first, then the default assets when the
        // legacy key is also absent, and otherwise the legacy list.
        val selectedWidgets = arrayListOf<ResourceFile>()
        val sharedPref: SharedPreferences = activity.getPreferences(Context.MODE_PRIVATE)
        val selectedWidgetsString =
            sharedPref.getString("selectedWidgets", null)
        val selectedWidgetsStringSha1 =
            sharedPref.getString("selectedWidgetsSha1", null)
        var isDefaultSelected = false

        try {
            if (selectedWidgetsStringSha1 != null) {
                val selectedWidgetSList = arrayListOf<String>()

                val selectedWidgetsJArr = JSONArray(selectedWidgetsStringSha1)
                // Non-string JSON entries are skipped silently.
                for (i in 0 until selectedWidgetsJArr.length()) {
                    val v = selectedWidgetsJArr.get(i)
                    if (v is String) {
                        selectedWidgetSList.add(v)
                    }
                }

                selectedWidgetSList.forEach { sha1 ->
                    try {
                        val layoutPath = LayoutStore.INSTANCE.getLayoutPath(activity)
                        // Each sha1 is parsed from the layout directory. A layout that fails to
                        // parse is skipped without dropping the others.
                        selectedWidgets.add(LayoutStore.INSTANCE.parseLayoutHeader(sha1 , layoutPath + sha1))
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                Log.e(
                    "ds",
                    "load new selected widgets $selectedWidgetsStringSha1, ${selectedWidgetsJArr.length()}"
                )
            } else if (selectedWidgetsString == null) {
                // load default selected widgets
                Log.e("ds", "load default selected widgets ")
                // Every file under widgets/en is loaded as a web resource. Null results are
                // skipped, and if the folder list is null the selection stays empty while still
                // counting as the default.
                val builtinAssets = activity.assets.list("widgets/en")
                if (builtinAssets != null) {
                    for (builtinAsset in builtinAssets) {
                        val asset = "widgets/en/$builtinAsset"
                        val layout: ResourceFile? =
                            LayoutStore.INSTANCE.loadLayout(activity, null, asset, null, true)
                        if (layout != null) {
                            selectedWidgets.add(layout)
                        }
                    }
                }
                // Set only after the asset loop completes, so an exception thrown inside the loop
                // leaves it false.
                isDefaultSelected = true
            } else {
                // load leagcy selected widgets
                val selectedWidgetsJList = arrayListOf<String>()

                val selectedWidgetsJArr = JSONArray(selectedWidgetsString)
                for (i in 0 until selectedWidgetsJArr.length()) {
                    val v = selectedWidgetsJArr.get(i)
                    if (v is String) {
                        selectedWidgetsJList.add(v)
                    }
                }

                // Legacy entries are paths. One that names an existing file is loaded from disk,
                // and any other is tried as an asset path.
                selectedWidgetsJList.forEach { jsonFile ->
                    val file = File(jsonFile)
                    if (file.exists()) {
                        LayoutStore.INSTANCE.loadLayout(activity,  file, null, null, true)
                            ?.let { selectedWidgets.add(it) }
                    } else {
                        LayoutStore.INSTANCE.loadLayout(activity, null, jsonFile, null, true)
                            ?.let { selectedWidgets.add(it) }
                    }
                }
                Log.e("ds", "load leagcy selected widgets: $selectedWidgetsJList")
            }
        } catch (e: Exception) {
            // Malformed JSON lands here. The callback still fires with whatever was collected
            // before the throw.
            e.printStackTrace()
        }

        withContext(Dispatchers.Main) {
            callback.onSelected(selectedWidgets, isDefaultSelected)
        }
    }

    /**
     * Marks the layout Removing and deletes its files on the caller's thread. The cloud call
     * happens only when the cached cloud map contains this sha1.
     */
    fun removeLayout(context: Context, layoutInfo: ResourceFile ) {
        layoutInfo.setSyncState(ResourceFile.SyncState.Removing)
        // remove local file
        FileUtils.instance.deleteLayoutFiles(context, layoutInfo)
        // remove on cloud
        cloudLayouts?.let {
            if (it[layoutInfo.sha1] != null) {
                Log.e("ds", "remove layout from cloud")
                CoroutineScope(Dispatchers.IO).launch {
                    // The try is inside the coroutine, where the remote call's failure is thrown.
                    try {
                        ConnectionMaintainService.connectionEvents.removeLayout(layoutInfo)
                        // The cached cloud entry is dropped only after the remote removal returns
                        // without throwing.
                        cloudLayouts?.remove(layoutInfo.sha1)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // remove layout in local names
        localNames?.remove(layoutInfo.sha1)
        listener?.onRemoved(layoutInfo.sha1)
    }

    /**
     * Returns false when an upload for this sha1 is already tracked. Otherwise it launches the job
     * and returns true.
     */
    fun uploadLayout(context: Context, layoutInfo: ResourceFile): Boolean {
        val sha1 = layoutInfo.sha1

        Log.e("ds", "upload begin")
        for (job in uploadJobs.entries) {
            if (sha1 == job.key) {
                return false
            }
        }

        val uploadJob = CoroutineScope(Dispatchers.IO).launch {
            Log.e("ds", "upload job begin")

            // onDownloaded doubles as the state-change notice here, so the UI sees the Uploading
            // state.
            layoutInfo.setSyncState(ResourceFile.SyncState.Uploading)
            withContext(Dispatchers.Main){
                listener?.onDownloaded(sha1)
            }

            try {
                val uploadResult = ConnectionMaintainService.connectionEvents
                    .uploadLayout(context, layoutInfo)

                // The server's "result" string selects the branch, and the limit values are read
                // from the same map.
                when (uploadResult["result"]) {
                    "free_user_layout_count_exceed_limit" -> {
                        // The dialog is built on Main. If either limit is not an Int, the cast
                        // throws into the catch below, which sets the state to Local and calls
                        // onError.
                        withContext(Dispatchers.Main) {
                            val freeUserLimitCount = uploadResult["free_user_layout_count_limit"] as Int
                            val vipUserLimitCount = uploadResult["vip_user_layout_count_limit"] as Int
                            AlertDialog.Builder(context)
                                .setTitle(StringIds.layoutLimitTitle)
                                .setMessage(context.resources.getString(
                                    StringIds.freeUserLayoutLimitMessage,
                                    freeUserLimitCount,
                                    vipUserLimitCount))
                                .setPositiveButton(StringIds.purchase) { dialog, id ->
                                    if (context is MainActivity) {
                                        // Purchase is offered only when the context is
                                        // MainActivity. With any other context the button just
                                        // closes the dialog.
                                        context.openPurchase()
                                    }
                                }
                                .setNegativeButton(StringIds.cancel) { dialog, id -> }
                                .create()
                                .show()
                        }
                        // The upload was refused, so the layout remains a local-only copy.
                        layoutInfo.setSyncState(ResourceFile.SyncState.Local)
                    }
                    "vip_user_layout_count_exceed_limit" -> {
                        withContext(Dispatchers.Main) {
                            val vipUserLimitCount =
                                uploadResult["vip_user_layout_count_limit"] as Int

                            AlertDialog.Builder(context)
                                .setTitle(StringIds.layoutLimitTitle)
                                .setMessage(context.resources.getString(StringIds.vipUserLayoutLimitMessage,
                                    vipUserLimitCount))
                                .setPositiveButton(StringIds.ok) { dialog, id -> }
                                .create()
                                .show()
                        }
                        layoutInfo.setSyncState(ResourceFile.SyncState.Local)
                    }
                    "already_uploaded", "success" -> {
                        // Both results mean the server holds the layout. Its version is recorded
                        // in cloudLayouts, creating the map if needed, so that removeLayout and
                        // the next cached loadLayouts treat it as cloud-backed.
                        layoutInfo.setSyncState(ResourceFile.SyncState.Synced)

                        if (cloudLayouts == null) {
                            cloudLayouts = hashMapOf()
                        }
                        cloudLayouts?.let {
                            it[layoutInfo.sha1] = layoutInfo.version
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any thrown failure reverts the state to Local and reports the exception text,
                // falling back to toString when there is no localized message.
                layoutInfo.setSyncState(ResourceFile.SyncState.Local)

                withContext(Dispatchers.Main){
                    listener?.onError(e.localizedMessage ?: e.toString())
                }
            }

            // Clears the job entry so the same sha1 can be uploaded again, and then notifies the
            // UI of the final state.
            uploadJobs.remove(layoutInfo.sha1)
            withContext(Dispatchers.Main){
                listener?.onDownloaded(sha1)
            }

            Log.e("ds", "upload job end")
        }
        uploadJobs.put(sha1, uploadJob)

        Log.e("ds", "upload job added")
        return true
    }
}
