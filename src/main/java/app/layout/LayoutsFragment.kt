/*
 * Shows layouts in a four-column grid: built-in layouts first, then user layouts, with a toolbar
 * fragment above it that holds the refresh button, the add menu and a controller card. onCreate
 * attaches the toolbar, registers a listener on ConnectionMaintainService.profileStore and calls
 * refreshLayout. refreshLayout loads the lists on an IO coroutine and hands them to
 * LayoutListCallback, which swaps the lists and notifies the adapter. The two fragments find each
 * other through the tags "layout_fragment" and "layout_toolbar_fg". Sha1s queued in the
 * companion's pendingLayouts are added to the user list on the next onResume.
 */
package app.layout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.CardItemBinding
import app.binding.RecyclerItemBinding
import app.connection2.DrawableRes
import app.connection2.InputController
import app.connection2.LayoutIds
import app.connection2.MenuIds
import app.connection2.StringIds
import app.connection2.ViewIds
import app.dialogs.ConfirmDialogFragment
import app.gamepad.DeviceManager
import app.joystick.LayoutStore
import main.MainActivity
import com.zenrimex.controls.ResourceFile
import com.zenrimex.core.ui.login.LoginActivity
import com.zenrimex.layout.CustomizedLayoutActivity
import com.zenrimex.layout.LayoutBuildActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.ui.MToolbar
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LayoutsFragment : Fragment() {

    /**
     * Built-in layouts take adapter positions 0 until their size, and userLayouts take the
     * positions after them; a null list counts as zero items everywhere.
     */
    var buildInLayouts: List<ResourceFile>? = null
    var userLayouts: List<ResourceFile>? = null
    /**
     * The same callback instance is passed to loadLayouts on every refresh.
     */
    private val statusListener = LayoutListCallback()
    /**
     * Set in onCreateView; until then it is null, so every notify call made through it is skipped.
     */
    var adapter: LayoutAdapter? = null
        private set
    var binding: RecyclerItemBinding? = null
        private set

    /**
     * Does not use the outer instance: it looks the layouts fragment up again under the tag
     * "layout_fragment", so it only updates a fragment added with that tag.
     */
    inner class LayoutListCallback : LayoutWorker.LoadCallback {
        override fun onLoaded(buildInLayouts: List<ResourceFile>, userLayouts: List<ResourceFile>) {
            // parentFragmentManager throws IllegalStateException when the fragment is not attached
            // to a manager; that case is only printed, and the lists stay unchanged.
            try {
                val toolbarFragment =
                    parentFragmentManager.findFragmentByTag("layout_toolbar_fg") as? LayoutToolbarFragment

                // Reverses what refreshLayout did: the refresh button comes back and the spinner
                // hides.
                toolbarFragment?.binding?.apply {
                    secondaryButton.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                }

                val layoutFragment =
                    parentFragmentManager.findFragmentByTag("layout_fragment") as? LayoutsFragment
                        ?: return

                // Removes everything and then inserts everything. Example: 3 built-in + 2 user
                // gives notifyItemRangeRemoved(0, 5); new lists of 3 + 4 give
                // notifyItemRangeInserted(0, 7).
                val oldBuildInCount = layoutFragment.buildInLayouts?.size ?: 0
                val oldAll = oldBuildInCount + (layoutFragment.userLayouts?.size ?: 0)

                // The lists are cleared before the removal notice so getItemCount returns 0 at
                // that moment, which matches the removed range.
                layoutFragment.buildInLayouts = null
                layoutFragment.userLayouts = null
                layoutFragment.adapter?.notifyItemRangeRemoved(0, oldAll)

                layoutFragment.buildInLayouts = buildInLayouts
                layoutFragment.userLayouts = userLayouts
                val newBuildInCount = layoutFragment.buildInLayouts?.size ?: 0
                val newAll = newBuildInCount + (layoutFragment.userLayouts?.size ?: 0)

                layoutFragment.adapter?.notifyItemRangeInserted(0, newAll)

            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Card shown in the activity toolbar. It displays two bytes of the plugged-in controller
     * configuration and offers refresh, file import and new-layout actions.
     */
    class LayoutToolbarFragment :
        Fragment() {
        var binding: CardItemBinding? = null
            private set

        /**
         * Reads the configuration on an IO coroutine and only accepts arrays of exactly 5 bytes.
         * Byte 1 goes to the subtitle and byte 4 to the title, both as signed decimal numbers. The
         * views are updated on the main dispatcher; if the view was destroyed in between, binding
         * is null and nothing is written.
         */
        private fun loadPluggedInDevices() {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val deviceManager = DeviceManager()
                    val configBytes = deviceManager.getPluggedInDevices()
                    configBytes?.let { config ->
                        if (config.size == 5) {
                            CoroutineScope(Dispatchers.Main).launch {
                                val id1 = config[1]
                                val id2 = config[4]
                                binding?.apply {
                                    subtitleText.text = id1.toString()
                                    titleText.text = id2.toString()
                                }
                            }
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Uses the same 5-byte rule as loadPluggedInDevices, but writes to the binding captured
         * when the click happened, not the current field.
         */
        private fun onControllerManageClick(binding: CardItemBinding, view: View) {
            val fragment = ControllerManagementDialog.newInstance()
            fragment.listener = object : ControllerManagementDialog.ControllerDataListener {
                override fun onConfigReceived(configBytes: ByteArray) {
                    configBytes?.let { config ->
                        if (config.size == 5) {
                            val id1 = config[1]
                            val id2 = config[4]
                            binding.apply {
                                subtitleText.text = id1.toString()
                                titleText.text = id2.toString()
                            }
                        }
                    }
                }
            }
            fragment.show(parentFragmentManager, "controller_management_dlg")
        }

        /**
         * Does nothing when no LayoutsFragment is registered under "layout_fragment".
         */
        private fun onRefreshClick(view: View) {
            (parentFragmentManager.findFragmentByTag("layout_fragment") as? LayoutsFragment)
                ?.refreshLayout(true)
        }

        /**
         * The popup is anchored to the tapped action button, and its items are handled by
         * onAddMenuItemClick.
         */
        private fun showAddMenu(view: View) {
            val menu = PopupMenu(context, view)
            activity?.menuInflater?.inflate(MenuIds.layoutAdd, menu.menu)
            menu.setOnMenuItemClickListener { item -> onAddMenuItemClick(item) }
            menu.show()
        }

        /**
         * Every branch returns true, so the click is consumed even for unknown item ids.
         */
        private fun onAddMenuItemClick(item: MenuItem): Boolean {
            return when (item.itemId) {
                ViewIds.menuOpenFile -> {
                    // Request code 0 is the code onActivityResult checks to recognise this file
                    // pick. If no app can handle the chooser, a toast is shown instead.
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    try {
                        startActivityForResult(
                            Intent.createChooser(intent, resources.getString(StringIds.chooseFile)), 0
                        )
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(activity, resources.getString(StringIds.openFileFailed), Toast.LENGTH_SHORT).show()
                    }
                    true
                }

                // The portrait and landscape entries differ only in the "orientation" extra given
                // to LayoutBuildActivity.
                ViewIds.menuPortrait -> {
                    val intent = Intent(activity, LayoutBuildActivity::class.java)
                    intent.putExtra("orientation", "portrait")
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    true
                }

                ViewIds.menuLandscape -> {
                    val intent = Intent(activity, LayoutBuildActivity::class.java)
                    intent.putExtra("orientation", "landscape")
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                    true
                }

                else -> true
            }
        }

        /**
         * Loading starts after onCreateView, so binding is already set when the result arrives.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            loadPluggedInDevices()
        }

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            // Stored in a field because LayoutListCallback and refreshLayout reach into it from
            // the other fragment to toggle secondaryButton and progressBar.
            val result = CardItemBinding.inflate(inflater, container, false)
            binding = result

            result.imageView.setOnClickListener { view ->
                onControllerManageClick(result, view)
            }

            result.secondaryButton.setOnClickListener { view ->
                onRefreshClick(view)
            }

            result.actionButton.setOnClickListener { view ->
                showAddMenu(view)
            }

            return result.root
        }

        /**
         * Cleared so late coroutine results and the other fragment's callbacks skip UI updates
         * once the view is gone.
         */
        override fun onDestroyView() {
            super.onDestroyView()
            binding = null
        }

        /**
         * Acts only on RESULT_OK with non-null data for request 0. The picked URI becomes the data
         * of an ACTION_VIEW intent to CustomizedLayoutActivity; a null URI is ignored.
         */
        override fun onActivityResult(
            requestCode: Int, resultCode: Int, rd: Intent?
        ) {
            super.onActivityResult(requestCode, resultCode, rd)

            if (Activity.RESULT_OK == resultCode && rd != null) {
                if (0 == requestCode) {
                    // layout import file
                    val uri = rd.data
                    if (null != uri) {
                        val fileIntent = Intent(activity, CustomizedLayoutActivity::class.java)
                        fileIntent.action = Intent.ACTION_VIEW
                        fileIntent.data = uri
                        startActivity(fileIntent)
                    }
                }
            }
        }

        /**
         * Arguments are an empty bundle; nothing reads them here.
         */
        companion object LayoutToolbarFactory {
            fun newInstance(): LayoutToolbarFragment {
                val args = Bundle()
                val fragment = LayoutToolbarFragment()
                fragment.arguments = args
                return fragment
            }
        }

    }

    /**
     * One adapter instance is the click and long-click listener for every card. The tapped
     * position is recovered from the RecyclerView, not stored per holder.
     */
    inner class LayoutAdapter : RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder>(),
        View.OnClickListener, View.OnLongClickListener {

        inner class LayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val iconView: ImageView = itemView.findViewById(ViewIds.icon)
            val statusView: ImageView = itemView.findViewById(ViewIds.status)
            val progressBar: ProgressBar = itemView.findViewById(ViewIds.progress)
            val titleView: TextView = itemView.findViewById(ViewIds.title)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(LayoutIds.layoutCard, parent, false)
                    .apply {
                        // The card view is passed to onClick and onLongClick, which map it back to
                        // a position with getChildAdapterPosition.
                        setOnClickListener(this@LayoutAdapter)
                        setOnLongClickListener(this@LayoutAdapter)
                    }
            return LayoutViewHolder(view)
        }

        override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
            // A position outside both lists leaves the recycled holder as it was.
            val layout = findLayout(position) ?: return

            // The icon is looked up by sha1. A missing context, a null result or any exception all
            // lead to the placeholder drawable.
            val icon: Bitmap? = try {
                context?.let { context ->
                    LayoutStore.INSTANCE.findLayoutIcon(context, layout.sha1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (icon == null) holder.iconView.setImageResource(DrawableRes.placeholder)
            else holder.iconView.setImageBitmap(icon)

            // The card title shows the layout's version field.
            holder.titleView.text = layout.version

            // Reset on every bind because holders are recycled; each syncState branch then sets
            // the status icon and spinner it needs.
            holder.progressBar.visibility = View.GONE
            when (layout.syncState) {
                ResourceFile.SyncState.BuildIn,
                ResourceFile.SyncState.Synced -> {
                    holder.statusView.visibility = View.GONE
                }

                ResourceFile.SyncState.Cloud -> {
                    holder.statusView.visibility = View.VISIBLE
                    holder.statusView.setImageResource(DrawableRes.cloud)
                }

                ResourceFile.SyncState.Local -> {
                    holder.statusView.visibility = View.VISIBLE
                    holder.statusView.setImageResource(DrawableRes.local)
                }

                // States with a transfer in progress show the spinner instead of a status icon.
                ResourceFile.SyncState.Uploading,
                ResourceFile.SyncState.Downloading,
                ResourceFile.SyncState.Removing -> {
                    holder.statusView.visibility = View.GONE
                    holder.progressBar.visibility = View.VISIBLE
                }
            }
        }

        /**
         * Must match the index mapping in findLayout: built-in count plus user count.
         */
        override fun getItemCount(): Int {
            val buildInCount = buildInLayouts?.size ?: 0
            val userCount = userLayouts?.size ?: 0
            return buildInCount + userCount
        }

        /**
         * getChildAdapterPosition gives -1 for a view it cannot place, and findLayout turns that
         * into null. The preference "openLayoutDirectly" (default false) chooses between
         * openLayout and the detail dialog with false as its second argument.
         */
        override fun onClick(v: View) {
            val position = binding?.recyclerView?.getChildAdapterPosition(v) ?: return
            val layout = findLayout(position) ?: return
            val context = this@LayoutsFragment.context ?: return
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val openDirectly = preferences.getBoolean("openLayoutDirectly", false)
            if (openDirectly) {
                openLayout(layout)
            } else {
                val infoDialog = LayoutDetailFragment.Companion!!.newInstance(
                    layout, false
                )
                infoDialog.show(parentFragmentManager, "layout_property_dlg")
            }
        }

        /**
         * Always opens the detail dialog with true as its second argument. It returns true,
         * consuming the press, even when no layout is found; it returns false only when there is
         * no binding.
         */
        override fun onLongClick(v: View): Boolean {
            val binding = binding ?: return false
            val position = binding.recyclerView.getChildAdapterPosition(v)
            val layout = findLayout(position)
            if (isAdded && layout != null) {
                LayoutDetailFragment.Companion!!.newInstance(
                    layout, true
                ).show(parentFragmentManager, "layout_property_dlg")
            }
            return true
        }

    }

    /**
     * Maps a grid position onto the two lists. Example with 3 built-in and 2 user layouts: 1 gives
     * built-in[1], 4 gives user[1], and 5 or -1 give null.
     */
    private fun findLayout(position: Int): ResourceFile? {
        if (position < 0) return null
        val buildInCount = buildInLayouts?.size ?: 0
        val userCount = userLayouts?.size ?: 0

        return if (position < buildInCount) {
            buildInLayouts?.get(position)
        } else {
            if (position < buildInCount + userCount) {
                userLayouts?.get(position - buildInCount)
            } else {
                null
            }
        }
    }

    private fun ignoreDialog(
        dialogInterface: DialogInterface,
        which: Int
    ) {
    }

    /**
     * The dialog arguments are unused. Without a login it opens LoginActivity and does not start
     * the download.
     */
    private fun importCloudLayout(
        act: FragmentActivity,
        layout: ResourceFile,
        dialogInterface: DialogInterface,
        which: Int
    ) {
        if (!ConnectionMaintainService.connectionEvents.isLoggedIn) {
            // ask for login
            activity?.startActivity(Intent(activity, LoginActivity::class.java))
            return
        }
        ConnectionMaintainService.profileStore.startDownload(act, layout)
    }

    /**
     * A Cloud layout asks first and downloads on confirm. Any other layout opens in
     * CustomizedLayoutActivity with "orientation" set to its platform and a cache path of the
     * layout directory plus sha1, joined without adding a separator.
     */
    fun openLayout(layout: ResourceFile) {
        val act = activity ?: return
        if (layout.syncState == ResourceFile.SyncState.Cloud) {
            AlertDialog.Builder(act)
                .setTitle(StringIds.infoTitle)
                .setMessage(StringIds.cloudImportMessage)
                .setPositiveButton(StringIds.confirm) { dialogInterface, which ->
                    importCloudLayout(act, layout, dialogInterface, which)
                }
                .setNegativeButton(StringIds.cancel) { dialogInterface, which ->
                    ignoreDialog(dialogInterface, which)
                }
                .create()
                .show()
        } else {
            val intent = Intent(
                act, CustomizedLayoutActivity::class.java
            )
            // Nothing is launched unless the host activity is a MainActivity.
            val parent = activity as? MainActivity
            if (parent != null) {
                val adController = parent.adController
                // With a controller and an active connection, the activity starts only from the
                // listener's onConnected; otherwise it starts at once with the same extras.
                if (null != adController && ConnectionMaintainService.isConnectionActive()) {
                    adController.attachListener(parent, object : InputController.Listener {

                        override fun onConnected() {
                            intent.putExtra("orientation", layout.platform)
                            intent.putExtra(
                                "layout_cache_path",
                                LayoutStore.INSTANCE.getLayoutPath(act) + layout.sha1
                            )
                            startActivity(intent)
                        }

                    })
                } else {
                    intent.putExtra("orientation", layout.platform)
                    intent.putExtra(
                        "layout_cache_path",
                        LayoutStore.INSTANCE.getLayoutPath(act) + layout.sha1
                    )
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * The whole ResourceFile is passed as a Parcelable under "layoutInfo".
     */
    fun openLayoutBuilder(layoutInfo: ResourceFile) {
        val intent = Intent(
            activity, LayoutBuildActivity::class.java
        )
        val bundle = Bundle()
        bundle.putParcelable("layoutInfo", layoutInfo)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * Finds the layout by equality in the user list only, removes it and notifies its grid
     * position. Example: 3 built-in layouts and user index 1 give position 4. The list is cast to
     * MutableList before removing.
     */
    fun deleteLayout(layoutInfo: ResourceFile) {
        val userLayouts = userLayouts ?: return
        val index = userLayouts.indexOf(layoutInfo)
        if (-1 != index) {
            (userLayouts as MutableList).removeAt(index)
            Log.e("ds", "onLayoutDelete," + index + ", " + ((buildInLayouts?.size ?: 0) + index))
            adapter?.notifyItemRemoved((buildInLayouts?.size ?: 0) + index)
        }
    }

    /**
     * Only which == 1 stores IMPORT_LAYOUT_CONFIRMED, which stops onCreate from showing the hint
     * again. Every button dismisses the dialog.
     */
    private fun onImportHintResult(
        activity: FragmentActivity,
        dialog: DialogInterface,
        which: Int
    ) {
        if (1 == which) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit {
                putBoolean("IMPORT_LAYOUT_CONFIRMED", true)
            }
        }
        dialog.dismiss()
    }

    /**
     * Puts the toolbar into its loading state (refresh hidden, spinner shown);
     * LayoutListCallback.onLoaded reverses this when the lists arrive.
     */
    private fun refreshLayout(isShowLoading: Boolean) {
        val toolbarFragment =
            parentFragmentManager.findFragmentByTag("layout_toolbar_fg") as? LayoutToolbarFragment
        toolbarFragment?.binding?.apply {
            secondaryButton.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
        }
        context?.let { context ->
            CoroutineScope(Dispatchers.IO).launch {
                val syncManager = ConnectionMaintainService.profileStore
                syncManager.loadLayouts(context, isShowLoading, statusListener)
            }
        }
    }

    companion object {

        /**
         * Shared by every instance of the fragment. It holds sha1s waiting to be parsed into
         * userLayouts on the next onResume, after which it is cleared.
         */
        val pendingLayouts: ArrayList<String> = ArrayList()

        /**
         * Keeps each sha1 at most once, so a layout is not appended twice on resume.
         */
        fun addSha1IfAbsent(sha1: String) {
            if (!pendingLayouts.contains(sha1)) {
                pendingLayouts.add(sha1)
            }
        }

        /**
         * Returns null when the given fragment is not added, since parentFragmentManager is only
         * read after that check.
         */
        fun findFrom(fragment: Fragment): LayoutsFragment? {
            return if (fragment.isAdded) {
                val fm = fragment.parentFragmentManager
                fm.findFragmentByTag("layout_fragment") as? LayoutsFragment
            } else null
        }

        /**
         * Arguments are an empty bundle; nothing reads them here.
         */
        fun newInstance(): LayoutsFragment {
            val args = Bundle()
            val fragment = LayoutsFragment()
            fragment.arguments = args
            return fragment
        }

    }

    /**
     * Parses each pending sha1's header from the layout directory and appends it to userLayouts,
     * then sends one insert for the new range. Example: 5 items and 2 parsed layouts give
     * notifyItemRangeInserted(5, 2). A failed parse is printed and skipped, and the queue is
     * cleared either way.
     */
    override fun onResume() {
        super.onResume()
        if (pendingLayouts.isEmpty()) return
        val context = this.context ?: return
        val oldItemCount = (buildInLayouts?.size ?: 0) + (userLayouts?.size ?: 0)
        val basePath = LayoutStore.INSTANCE.getLayoutPath(context)
        for (sha1 in pendingLayouts) {
            try {
                val layoutPath = "$basePath$sha1"
                (userLayouts as? MutableList)?.add(
                    LayoutStore.INSTANCE.parseLayoutHeader(
                        sha1,
                        layoutPath
                    )
                ) ?: continue
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val newItemCount = (buildInLayouts?.size ?: 0) + (userLayouts?.size ?: 0)
        adapter?.notifyItemRangeInserted(oldItemCount, newItemCount - oldItemCount)
        pendingLayouts.clear()
    }

    /**
     * Order matters: the toolbar fragment is attached before refreshLayout runs, because
     * refreshLayout and onLoaded look it up by "layout_toolbar_fg".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let { act ->
            act.findViewById<MToolbar>(ViewIds.toolbar)?.attachFragment(
                act,
                LayoutToolbarFragment.newInstance(),
                "layout_toolbar_fg"
            )
            val preferences = PreferenceManager.getDefaultSharedPreferences(act)
            // The import hint is shown until the user gives the answer that onImportHintResult
            // stores.
            val showDialog = !preferences.getBoolean("IMPORT_LAYOUT_CONFIRMED", false)
            if (showDialog) {
                ConfirmDialogFragment.FACTORY.newInstance(
                    getString(StringIds.infoTitle),
                    getString(StringIds.importLayout),
                    null
                ) { dialog, which ->
                    onImportHintResult(act, dialog, which)
                }.show(parentFragmentManager, "hint_dlg")
            }
        }

        // Download and removal events from profileStore are matched to user layouts by sha1, and
        // only those positions are redrawn.
        ConnectionMaintainService.profileStore.listener = (object :
            LayoutWorker.Listener {

            override fun onError(message: String) {
                context?.let { c ->
                    Toast.makeText(c, message, Toast.LENGTH_LONG).show()
                }
            }

            // Removes the first user layout with this sha1 and notifies its grid position (index
            // plus built-in count). The return inside forEach exits onRemoved at once, so the list
            // is not iterated further after removeAt.
            override fun onRemoved(sha1: String) {
                Log.e("ds", "statusChangeListener onRemove, $sha1")
                val userLayouts = userLayouts ?: return
                val startIndex = (buildInLayouts?.size ?: 0)
                var index = 0
                run repeat@{
                    userLayouts.forEach { layout ->
                        if (layout.sha1 == sha1) {
                            (userLayouts as MutableList).removeAt(index)
                            adapter
                                ?.notifyItemRemoved(index + startIndex)
                                ?: return
                            return
                        }
                        ++index
                    }
                }
            }

            // Progress is only logged; the card spinner depends on syncState at bind time.
            override fun onProgress(sha1: String, progress: Int) {
                Log.e("ds", "statusChangeListener onProgress, $sha1, $progress")
            }

            // Redraws the first matching card so onBindViewHolder picks up the new syncState; the
            // list itself is unchanged.
            override fun onDownloaded(sha1: String) {
                Log.e("ds", "statusChangeListener, onChange, $sha1")
                val userLayouts = userLayouts ?: return
                val startIndex = (buildInLayouts?.size ?: 0)
                var index = 0
                run repeat@{
                    userLayouts.forEach { layout ->
                        if (layout.sha1 == sha1) {
                            adapter
                                ?.notifyItemChanged(index + startIndex)
                                ?: return
                            return
                        }
                        ++index
                    }
                }
            }

        })

        refreshLayout(false)

    }

    /**
     * Builds a 4-column grid and keeps the adapter in the fragment's field so the callbacks and
     * onResume can send change notices.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = RecyclerItemBinding.inflate(inflater, container, false)
        binding?.recyclerView?.apply {
            layoutManager = GridLayoutManager(this@LayoutsFragment.context, 4)
            adapter = LayoutAdapter().also { newAdapter ->
                this@LayoutsFragment.adapter = newAdapter
            }
        }
        return binding?.root!!
    }

}
