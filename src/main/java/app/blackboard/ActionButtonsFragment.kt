/*
 * Puts a floating action menu over the stream screen of a ScreenReceiverActivity. A floating
 * button expands an animated row of buttons that toggle the FTP server, switch touch mode, open
 * the soft keyboard, start camera capture, open the blackboard, pick a layout and open a menu of
 * remote commands. A layout chosen in LayoutsSelectorDialog reaches showLayout, which attaches an
 * MRatioLayoutContainer to the activity's overlay container and copies its physical buttons into
 * layoutButtons. dispatchKeyEvent then matches forwarded key events against those buttons. Remote
 * commands are framed as byte packets and sent on a new thread over the local connection.
 */
package app.blackboard

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrimex.controls.MRatioLayoutContainer
import com.zenrimex.controls.ResourceFile
import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.utilitytools.FTPServerService
import com.zenrimex.utilitytools.StreamTextureView
import app.connection2.AnimRes
import app.connection2.ColorRes
import app.connection2.StringIds
import app.connection2.LayoutIds
import app.connection2.DrawableRes
import app.connection2.StyleRes
import app.connection2.ViewIds
import app.joystick.LayoutStore
import app.joystick.PhysicalButton
import app.joystick.RatioControlView
import app.layout.LayoutWorker
import app.binding.FabMenuBinding
import app.crypto.AndroidUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Shared state: binding is set in onCreateView, layoutButtons is filled by showLayout and read by
 * dispatchKeyEvent, and layoutContainer stays null until the first showLayout and again after
 * detachLayoutContainer.
 */
class ActionButtonsFragment : Fragment() {

    /**
     * This stays null until onCreateView runs, so every other method reads it through safe calls.
     */
    var binding: FabMenuBinding? = null
        private set

    private val layoutButtons = ArrayList<PhysicalButton>()
    /**
     * Created once and reused by later showLayout calls. detachLayoutContainer sets it back to
     * null, so the next showLayout builds and attaches a new one.
     */
    private var layoutContainer: MRatioLayoutContainer? = null

    companion object {
        fun newInstance(): ActionButtonsFragment {
            return ActionButtonsFragment().apply {
                arguments = Bundle()
            }
        }

        /**
         * Shows all layouts in a grid. A tap stores the entry and dismisses the dialog, and
         * onDismiss passes that entry to the listener.
         */
        class LayoutsSelectorDialog : AppCompatDialogFragment() {
            interface LayoutSelectedListener {
                fun onLayoutSelected(layout: ResourceFile?)
            }

            lateinit var layoutRecyclerView: RecyclerView
            val layoutInfoList: ArrayList<ResourceFile> = arrayListOf()
            /**
             * Set only by Factory.newInstance.
             */
            private var layoutSelectedListener: LayoutSelectedListener? = null
            /**
             * Stays null when the dialog closes without a tap, for example by back or an outside
             * touch, so the listener then receives null.
             */
            private var selectedLayout: ResourceFile? = null
            private lateinit var layoutsGridAdapter: LayoutsGridAdapter

            override fun onDismiss(dialog: DialogInterface) {
                super.onDismiss(dialog)
                // Reporting here rather than in onClick means closing the dialog by any route
                // reaches the listener, with null when nothing was picked.
                layoutSelectedListener?.onLayoutSelected(selectedLayout)
            }

            override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
                val root = inflater.inflate(LayoutIds.dialog_layouts_selector, container, false)

                layoutRecyclerView = root.findViewById<View>(ViewIds.recycler_view) as RecyclerView
                layoutRecyclerView.layoutManager = GridLayoutManager(activity, 4)
                layoutsGridAdapter = LayoutsGridAdapter()
                layoutRecyclerView.adapter = layoutsGridAdapter

                // Without a context, the empty grid is returned and no layouts are loaded.
                val ctx: Context = this@LayoutsSelectorDialog.context ?: return root

                // The callback clears and refills the list before notifying the adapter. Built-in
                // layouts come first and user layouts follow: with 3 built-in and 2 user layouts,
                // positions 0–2 are built-in and 3–4 are user layouts.
                CoroutineScope(Dispatchers.Main).launch {
                    ConnectionMaintainService.profileStore.loadLayouts(ctx, false, object : LayoutWorker.LoadCallback{
                        override fun onLoaded(buildInLayouts: List<ResourceFile>, userLayouts: List<ResourceFile>) {
                            // Clearing first keeps a repeated callback from duplicating entries.
                            layoutInfoList.clear()
                            layoutInfoList.addAll(buildInLayouts)
                            layoutInfoList.addAll(userLayouts)
                            layoutsGridAdapter.notifyDataSetChanged()
                        }
                    })
                }

                return root
            }

            companion object Factory {
                /**
                 * The style and listener are set on the new instance before any show call.
                 */
                fun newInstance(layoutSelectedListener: LayoutSelectedListener): LayoutsSelectorDialog {
                    return LayoutsSelectorDialog().apply {
                        arguments = Bundle().apply {}
                        setStyle(DialogFragment.STYLE_NORMAL, StyleRes.dialog_theme)
                        this.layoutSelectedListener = layoutSelectedListener
                    }
                }
            }

            /**
             * Reads the enclosing dialog's layoutInfoList. This single instance handles clicks for
             * every row and works out the row position from the clicked view.
             */
            inner class LayoutsGridAdapter : RecyclerView.Adapter<LayoutsGridAdapter.LayoutViewHolder>(), View.OnClickListener, View.OnLongClickListener {

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LayoutViewHolder {
                    val view = LayoutInflater.from(parent.context).inflate(LayoutIds.item_layout, parent, false)
                    // The row position is looked up at click time, not captured at bind time, so
                    // recycled row views still map to the right entry.
                    view.setOnClickListener(this)
                    view.setOnLongClickListener(this)
                    return LayoutViewHolder(view)
                }

                override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
                    val layout = layoutInfoList[position]
                    var iconBitmap: Bitmap? = null
                    context?.let {
                        try {
                            // If there is no context, the sha1 is null or the lookup throws,
                            // iconBitmap stays null and the default icon is shown.
                            layout.sha1?.let { sha1 ->
                                iconBitmap = LayoutStore.INSTANCE.findLayoutIcon(it, sha1)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // The remove and select controls in the item layout are always hidden in this
                    // picker.
                    holder.removeButton.visibility = View.GONE
                    holder.selectButton.visibility = View.GONE
                    if (iconBitmap == null) {
                        holder.iconView.setImageResource(DrawableRes.default_layout_icon)
                    } else {
                        holder.iconView.setImageBitmap(iconBitmap)
                    }
                    // The label shows the layout's version field.
                    holder.nameView.text = layout.version
                }

                override fun getItemCount(): Int {
                    return layoutInfoList.size
                }

                override fun onClick(v: View) {
                    // Gives the tapped view's position in the adapter, which is used as an index
                    // into layoutInfoList.
                    val itemPosition = layoutRecyclerView.getChildAdapterPosition(v)
                    selectedLayout = layoutInfoList[itemPosition]
                    dismiss()
                }

                override fun onLongClick(v: View): Boolean {
                    return false
                }

                /**
                 * Looks up the four child views once per holder, so binding does not search the
                 * view tree again.
                 */
                inner class LayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

                    val removeButton: ImageView = itemView.findViewById<View>(ViewIds.remove) as ImageView
                    val selectButton: ImageView = itemView.findViewById<View>(ViewIds.select) as ImageView
                    val iconView: ImageView = itemView.findViewById<View>(ViewIds.icon) as ImageView
                    val nameView: TextView = itemView.findViewById<View>(ViewIds.name) as TextView
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    /**
     * Returns true only when a button in the current layout has the event's key code and the
     * action is down or up. If several buttons share a key code, the first one wins. Other actions
     * produce null inputs and return false, which leaves the event to the caller.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val button = layoutButtons.firstOrNull { it.keyCode == event.keyCode }
        if (button != null) {
            val inputs = when (event.action) {
                KeyEvent.ACTION_DOWN -> button.downInputs
                KeyEvent.ACTION_UP -> button.upInputs
                else -> null
            }
            if (inputs != null) {
                button.sendInputs(inputs)
                return true
            }
        }
        return false
    }

    /**
     * Does nothing unless the host activity is a ScreenReceiverActivity.
     */
    fun showLayout(layout: ResourceFile) {
        val streamActivity = this@ActionButtonsFragment.activity as? ScreenReceiverActivity
            ?: return
        // The container is translucent. It is also clickable, so touches that land on it are
        // consumed instead of reaching the views behind it.
        if (layoutContainer == null) {
            layoutContainer = MRatioLayoutContainer(streamActivity).apply {
                alpha = 0.618f
                isClickable = true
            }
            // It is added only if overlay_container exists and is a ViewGroup. Otherwise the
            // container is still created and kept, but it never appears on screen.
            streamActivity.findViewById<View>(ViewIds.overlay_container)?.let { if (it is ViewGroup) it.addView(layoutContainer) }
        }
        try {
            // The cache path is the layout directory string with sha1 appended directly; no
            // separator is added here.
            layoutContainer?.setLayoutCachePath(LayoutStore.INSTANCE.getLayoutPath(streamActivity) + layout.sha1)
            // The list is rebuilt from the container's physical buttons, so buttons from the
            // previous layout stop receiving key events.
            layoutButtons.clear()
            layoutContainer?.let {
                layoutButtons.addAll(it.mPhysicalButtonList)
            }
            // Collapses the menu row once the layout is loaded. If an earlier step throws, this
            // line is skipped and layoutButtons may still hold the previous layout's buttons.
            binding?.rootLayout?.visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only when an overlay was removed, so the caller can tell whether it handled the
     * request. It also makes the menu row visible again.
     */
    fun detachLayoutContainer(streamActivity: ScreenReceiverActivity): Boolean {
        if (layoutContainer != null) {
            (streamActivity.findViewById<View>(ViewIds.overlay_container) as? ViewGroup)?.removeView(layoutContainer)
            layoutContainer = null
            binding?.rootLayout?.visibility = View.VISIBLE
            return true
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val dataBinding = FabMenuBinding.inflate(inflater, container, false)
        this.binding = dataBinding

        // Connectivity is checked only when the view is created. Buttons hidden here stay hidden
        // if the connection comes up later.
        val networkConnected = ConnectionMaintainService.localConnection?.isConnected == true
        if (!networkConnected) {
            dataBinding.editButton.visibility = View.GONE
            dataBinding.closeButton.visibility = View.GONE
            dataBinding.helpButton.visibility = View.GONE
            dataBinding.settingsButton.visibility = View.GONE
        }
        // The floating button hides itself while the row is open, and deleteButton reverses both
        // changes.
        dataBinding.fabView.setOnClickListener {
            animateButtonsVisibility(true)
            it.visibility = View.GONE
        }
        // The row starts collapsed until the floating button is tapped.
        dataBinding.rootLayout.visibility = View.GONE
        dataBinding.deleteButton.setOnClickListener {
            dataBinding.fabView.visibility = View.VISIBLE
            animateButtonsVisibility(false)
        }
        dataBinding.editButton.setOnClickListener {
            val streamActivity = this@ActionButtonsFragment.activity as? ScreenReceiverActivity
                ?: return@setOnClickListener
            streamActivity.toggleFtpServer()
        }
        // The FTP highlight reflects the server state only at view creation. The editButton
        // handler below toggles the server but does not change this tint.
        if (FTPServerService.isRunning()) {
            activity?.let {
                dataBinding.editButton.setColorFilter(ContextCompat.getColor(it, ColorRes.highlight))
            }
        } else {
            dataBinding.editButton.clearColorFilter()
        }
        dataBinding.closeButton.setOnClickListener {
            showBlackBoard()
        }
        // Collapses the menu, focuses the stream view and toggles the soft keyboard against that
        // view's window token.
        dataBinding.moveButton.setOnClickListener {
            val streamActivity = this@ActionButtonsFragment.activity as? ScreenReceiverActivity
                ?: return@setOnClickListener
            val touchView = (this@ActionButtonsFragment.activity as? ScreenReceiverActivity)
                ?.binding?.streamView
                ?: return@setOnClickListener
            dataBinding.fabView.visibility = View.VISIBLE
            animateButtonsVisibility(false)
            val imm = streamActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            touchView.requestFocus()
            imm?.toggleSoftInputFromWindow(touchView.windowToken, 0, 0)
        }

        val streamActivity =
            this@ActionButtonsFragment.activity as? ScreenReceiverActivity
        if (streamActivity != null) {
            // The initial tint matches the stream view's current touch mode.
            val mouseMode = streamActivity.binding?.streamView?.touchMode
            if (mouseMode == StreamTextureView.TouchMode.MULTITOUCH) {
                dataBinding.shareButton.setColorFilter(ContextCompat.getColor(streamActivity, ColorRes.highlight))
            } else {
                dataBinding.shareButton.clearColorFilter()
            }
        }
        dataBinding.shareButton.setOnClickListener {
            val streamActivity = this@ActionButtonsFragment.activity as? ScreenReceiverActivity
                ?: return@setOnClickListener
            val touchView = (this@ActionButtonsFragment.activity as? ScreenReceiverActivity)
                ?.binding?.streamView
                ?: return@setOnClickListener

            // Any mode other than TRACKPAD becomes TRACKPAD. So TRACKPAD → MULTITOUCH, and
            // MULTITOUCH → TRACKPAD.
            if (touchView.touchMode == StreamTextureView.TouchMode.TRACKPAD) {
                touchView.touchMode = StreamTextureView.TouchMode.MULTITOUCH
            } else {
                touchView.touchMode = StreamTextureView.TouchMode.TRACKPAD
            }

            if (touchView.touchMode == StreamTextureView.TouchMode.MULTITOUCH) {
                dataBinding.shareButton.setColorFilter(ContextCompat.getColor(streamActivity, ColorRes.highlight))
                streamActivity.binding.previewImage.visibility = View.INVISIBLE
            } else {
                dataBinding.shareButton.clearColorFilter()
                streamActivity.binding.previewImage.visibility = View.VISIBLE
                // When switching back to trackpad mode, this sets the shared trackpad sender's
                // mouse state to fixed values.
                RatioControlView.Companion!!.trackPadSender.mouse.setAll(
                    false, false, false, 1, 0, 0
                )
            }
        }
        dataBinding.helpButton.setOnClickListener {
            val streamActivity = this@ActionButtonsFragment.activity as? ScreenReceiverActivity
                ?: return@setOnClickListener
            // Below API level 23 there are no runtime permissions, so capture starts without a
            // check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || streamActivity.checkCameraPermission(streamActivity)) {
                streamActivity.launchCameraCapture(streamActivity)
            }
        }
        dataBinding.copyButton.setOnClickListener {
            val selectDlg = LayoutsSelectorDialog.newInstance(
                object : LayoutsSelectorDialog.LayoutSelectedListener {
                    override fun onLayoutSelected(layout: ResourceFile?) {
                        layout?.let {
                            showLayout(layout)
                        }
                    }
                }
            )
            // childFragmentManager needs the fragment to be attached, so the dialog is shown only
            // while isAdded is true.
            if (isAdded) {
                selectDlg.show(childFragmentManager, "layout_selector_dlg")
                val streamActivity =
                    this@ActionButtonsFragment.activity as? ScreenReceiverActivity
                streamActivity?.scheduleHideSystemUi(1000)
            }
        }

        // Item titles come from string resources, and onContextItemSelected matches on those same
        // titles.
        dataBinding.settingsButton.setOnCreateContextMenuListener { menu, v, _ ->
            menu.apply {
                setHeaderTitle(StringIds.remote_tools)
                add(StringIds.screenshot).setActionView(v)
                add(StringIds.task_manager).setActionView(v)
                add(StringIds.device_manager).setActionView(v)
            }
        }

        dataBinding.settingsButton.setOnClickListener {
            it.showContextMenu()
        }

        return dataBinding.root
    }

    private fun animateButtonsVisibility(show: Boolean) {
        val root = binding?.rootLayout ?: return
        val ctx = activity ?: return
        val animResId = if (show) {
            root.visibility = View.VISIBLE
            AnimRes.menu_show
        } else {
            root.visibility = View.GONE
            AnimRes.menu_hide
        }
        root.startAnimation(AnimationUtils.loadAnimation(ctx, animResId))
    }

    /**
     * Collapses the menu, then reuses the blackboard fragment found by tag or creates one. The
     * fragment is added only if it is not already added, so repeated taps do not stack boards.
     */
    fun showBlackBoard() {
        binding?.rootLayout?.visibility = View.GONE
        val streamActivity = this.activity as? ScreenReceiverActivity ?: return
        val touchView = (this.activity as? ScreenReceiverActivity)
            ?.binding?.streamView ?: return

        if (isAdded) {
            val blackBoard = childFragmentManager
                .findFragmentByTag("black_board_fg") as? BlackboardFragment
                ?: BlackboardFragment.factory.newInstance(
                    0,
                    object : BlackboardFragment.BoardListener {
                        override fun onUndoRequested() {
                            binding?.fabView?.visibility = View.VISIBLE
                            val displayMetrics = DisplayMetrics()
                            streamActivity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                            // Stretches the stream view to the full display width and keeps its
                            // current height.
                            touchView.layout(0, 0, displayMetrics.widthPixels, touchView.height)

                            val blackboardFragment = childFragmentManager.findFragmentByTag("black_board_fg") as? BlackboardFragment
                                ?: return
                            // Removing the fragment by tag lets the next showBlackBoard create a
                            // fresh board.
                            childFragmentManager.beginTransaction().remove(blackboardFragment).commit()
                        }

                        override fun onBoardSizeChanged(width: Int, height: Int) {
                        }
                    }
                )
            if (!blackBoard.isAdded) childFragmentManager
                .beginTransaction()
                .add(ViewIds.blackboard_container, blackBoard, "black_board_fg")
                .commit()
        }
    }

    /**
     * Dispatches by comparing the item title with the same string resources used when the menu was
     * built. The result is always whatever super returns.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        val streamActivity = this@ActionButtonsFragment.activity as? ScreenReceiverActivity
            ?: return super.onContextItemSelected(item)
        when (item.title) {
            getString(StringIds.task_manager) -> {
                runCommandAsync("taskmgr")
            }
            getString(StringIds.screenshot) -> {
                streamActivity.takeScreenshot()
            }
            getString(StringIds.device_manager) -> {
                runCommandAsync("devmgmt.msc")
            }
        }

        return super.onContextItemSelected(item)
    }

    /**
     * Each command gets its own new thread, so sending stays off the UI thread that delivers menu
     * selections.
     */
    private fun runCommandAsync(command: String) {
        Thread { sendCommand(command) }.start()
    }

    private fun sendCommand(command: String) {
        try {
            // For a command that converts to 7 bytes, the packet is 12 bytes long: the type at
            // index 0, the length 7 at indices 1–4, and the command at indices 5–11. Only
            // IOException is caught, and with no local connection nothing is sent.
            val commandBytes = AndroidUtils.stringToBytes(command)
            // Packet: type byte 36, 4-byte length at offset 1, command bytes from offset 5
            val packet = ByteArray(commandBytes.size + 5)
            packet[0] = 36
            AndroidUtils.intToBytes(commandBytes.size, packet, 1)
            System.arraycopy(commandBytes, 0, packet, 5, commandBytes.size)
            ConnectionMaintainService.localConnection?.send(packet)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
