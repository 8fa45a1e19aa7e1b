/*
 * Shows pages of controls one at a time: a list of control groups feeds a single MRatioLayout
 * child, and a horizontal RecyclerView tab bar is added above it when there are two or more pages.
 * Assigning pageList resets the selection to page 0 and calls updateViews, which creates or
 * removes the two children; loadCurrentPage then gives the selected page's controls to the layout
 * and rebuilds the physical button list. selectedPageID is shared state: the tab adapter reads it
 * to colour tabs, and tab clicks, addPage and the page dialog's delete write it.
 * setLayoutCachePath parses pages from a path, then on an IO coroutine applies devices and
 * registers a listener with either the open primary session or the connection tracker, and
 * onDetachedFromWindow removes both. A nested dialog fragment renames or deletes one page through
 * the container's adapter.
 */
package com.zenrimex.controls

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.connection2.ColorRes
import app.connection2.DrawableRes
import app.connection2.LayoutIds
import app.connection2.StringIds
import app.connection2.StyleRes
import app.connection2.ViewIds
import app.crypto.AndroidUtils
import app.crypto.ControlSession
import app.gamepad.DeviceManager
import app.joystick.ControlGroup
import app.joystick.LayoutStore
import app.joystick.PhysicalButton
import app.joystick.RatioControlView
import com.zenrimex.layout.LayoutBuildActivity
import com.zenrimex.network.ConnectionMaintainService
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MRatioLayoutContainer : ViewGroup {

    /**
     * Sets the listener on every control of every page, not just the visible one; controls added
     * later through addControl or addPage do not get it unless this is called again.
     */
    fun setOnCreateContextMenuListenerToChild(listener: View.OnCreateContextMenuListener) {
        for (page in pageList)
            page.controls.forEach {
                it.setOnCreateContextMenuListener(listener)
            }
    }

    /**
     * Index into pageList of the page on screen; readers use getOrNull, so an out-of-range value
     * shows and edits nothing instead of throwing.
     */
    var selectedPageID = 0
    var mRatioLayout: MRatioLayout? = null
    private var editMode = false
    var tabRecyclerView: RecyclerView? = null
    private var tabsAdapter: TabsAdapter? = null
    /**
     * Passes the flag to the layout's isDeferredLoad and redraws it, rebinds every tab so the edit
     * icons appear or hide, and scrolls the tab bar to the selected page.
     */
    fun setEditMode(b: Boolean) {
        editMode = b
        mRatioLayout?.apply {
            isDeferredLoad = editMode
            invalidate()
        }
        tabsAdapter?.notifyDataSetChanged()
        tabRecyclerView?.smoothScrollToPosition(selectedPageID)
    }
    fun isEditMode() = editMode

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * UI related part
     */
    var pageList: ArrayList<ControlGroup> = arrayListOf()
    set(value) {
        // Reset before updateViews so an index from the old list is not used against the new one.
        field = value
        selectedPageID = 0

        updateViews()
    }

    /**
     * Keeps the children in step with the page count: zero pages leaves neither child, one page
     * gives only the ratio layout, two or more also add the tab bar. Each child is built only when
     * null, so repeated calls reuse it. The final requestLayout is needed because adding or
     * dropping the tab bar moves the layout's top edge.
     */
    private fun updateViews() {
        if (pageList.isNotEmpty()) {
            if (mRatioLayout == null) {
                mRatioLayout = MRatioLayout(context)
                addView(mRatioLayout)
            }
        } else {
            removeView(mRatioLayout)
            mRatioLayout = null
        }

        if (pageList.size > 1) {
            if (tabRecyclerView == null) {
                tabRecyclerView = RecyclerView(context).apply {
                    setHasFixedSize(true)
                    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                    // Stored on the container so addPage, setEditMode and the page dialog can send
                    // notify calls to the same adapter.
                    tabsAdapter = TabsAdapter()
                    adapter = tabsAdapter
                    background = ContextCompat.getDrawable(context, DrawableRes.tabBarBackground)

                    // Qualified because inside apply, this is the RecyclerView.
                    this@MRatioLayoutContainer.addView(this)
                }
            }
        } else {
            removeView(tabRecyclerView)
            tabRecyclerView = null
            tabsAdapter = null
        }

        loadCurrentPage()
        requestLayout()
    }

    /**
     * Adds only to the selected page; with no pages nothing is added, but the page is still
     * reloaded.
     */
    fun addControl(childView: RatioControlView) {
        val currentPage = pageList.getOrNull(selectedPageID)
        currentPage?.controls?.apply {
            add(childView)
        }
        loadCurrentPage()
    }

    /**
     * Order matters: the old selected tab is rebound first so it loses the selected colour, then
     * the index moves to the new last page and that insertion is announced. Example: with 2 pages
     * and page 0 selected, tab 0 is refreshed, selectedPageID becomes 2 and position 2 is
     * inserted. When the list grows from one page to two, tabsAdapter is still null here, and
     * updateViews creates a tab bar whose adapter reads the whole list.
     */
    fun addPage(page: ControlGroup) {
        pageList.add(page)
        tabsAdapter?.notifyItemChanged(selectedPageID)
        selectedPageID = pageList.size - 1
        tabsAdapter?.notifyItemInserted(selectedPageID)
        updateViews()
        tabRecyclerView?.smoothScrollToPosition(selectedPageID)
    }

    /**
     * Holds only the current page's controls that are PhysicalButton instances, in page order;
     * loadCurrentPage rebuilds it.
     */
    val mPhysicalButtonList = ArrayList<PhysicalButton>()

    /**
     * The list is cleared before the null check, so with an out-of-range index it ends up empty
     * while the ratio layout keeps the controls it last received.
     */
    fun loadCurrentPage() {
        val currentPage = pageList.getOrNull(selectedPageID)
        mPhysicalButtonList.clear()
        currentPage?.let {
            mRatioLayout?.setControls(it.controls)
            it.controls.forEach { control ->
                val physicalButton = control as? PhysicalButton
                physicalButton?.let {
                    mPhysicalButtonList.add(physicalButton)
                }
            }
        }
    }

    /**
     * Reloads only when remove found the view in the current page; a view belonging to another
     * page is left where it is.
     */
    fun removeControl(view: RatioControlView) {
        val currentPage = pageList.getOrNull(selectedPageID)
        var result = false
        currentPage?.controls?.apply {
            result = remove(view)
        }
        if (result) loadCurrentPage()
    }

    /**
     * One tab per page. It reads the container's pageList and selectedPageID directly, so callers
     * must notify it after changing either.
     */
    inner class TabsAdapter : RecyclerView.Adapter<TabsAdapter.TabViewHolder>() {

        inner class TabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameText: TextView = itemView.findViewById(ViewIds.name)
            val editButton: ImageView = itemView.findViewById(ViewIds.edit)

        }

        override fun onBindViewHolder(holder: TabViewHolder, i: Int) {
            val cg = pageList.getOrNull(i)
            cg?.apply {

                // The selected tab's text and edit icon get tabSelected; every other tab gets
                // tabNormal.
                val tabTextColorRes = if (this@MRatioLayoutContainer.selectedPageID ==  i)
                    ColorRes.tabSelected
                else
                    ColorRes.tabNormal

                holder.nameText.setTextColor(
                    ContextCompat.getColor(
                        this@MRatioLayoutContainer.context,
                        tabTextColorRes
                    )
                )
                holder.editButton.setColorFilter(ContextCompat.getColor(this@MRatioLayoutContainer.context, tabTextColorRes))
                holder.nameText.text = name
                // Rebinding through setEditMode's notifyDataSetChanged is what shows or hides this
                // icon.
                holder.editButton.visibility = if (this@MRatioLayoutContainer.isEditMode()) View.VISIBLE else View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): TabViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return TabViewHolder(inflater.inflate(LayoutIds.pageTabItem, parent, false)).apply {
                itemView.setOnClickListener {
                    // The position is read at click time instead of being captured at creation,
                    // because holders are recycled and pages can be inserted or removed. A value
                    // of -1 means the item currently has no adapter position; a click on the
                    // already selected tab is also ignored.
                    val targetPosition = tabRecyclerView?.getChildAdapterPosition(it) ?: return@setOnClickListener
                    if (targetPosition == -1 || targetPosition == this@MRatioLayoutContainer.selectedPageID) return@setOnClickListener

                    // Same two-step refresh as addPage: rebind the old tab, switch and load the
                    // page, then rebind the new tab.
                    this@TabsAdapter.notifyItemChanged(this@MRatioLayoutContainer.selectedPageID)
                    this@MRatioLayoutContainer.selectedPageID = targetPosition
                    this@MRatioLayoutContainer.loadCurrentPage()
                    this@TabsAdapter.notifyItemChanged(this@MRatioLayoutContainer.selectedPageID)
                }

                // Needs a FragmentActivity to show the dialog. The builder is marked as having
                // unsaved changes before the dialog opens, even if the user then cancels.
                itemView.findViewById<View>(ViewIds.edit).setOnClickListener {
                    val currentActivity = this@MRatioLayoutContainer.context as? FragmentActivity ?: return@setOnClickListener
                    val pageIndex = tabRecyclerView?.getChildAdapterPosition(this@apply.itemView) ?: return@setOnClickListener
                    (currentActivity as? LayoutBuildActivity)?.layoutBuilder?.setUnsavedChanges(true)
                    PageInfoDialog.newInstance(this@MRatioLayoutContainer, pageIndex)
                        .show(currentActivity.supportFragmentManager, "page_info_edit_dlg")
                }
            }
        }

        override fun getItemCount(): Int {
            return pageList.size
        }
    }

    /**
     * Life cycle part
     */
    var enableVibration = true
    /**
     * The vibration preference is read again on every attach and defaults to true.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        enableVibration = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_controller_vibration", true)
    }
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Pairs with the addListener in setLayoutCachePath, which only runs when a session was
        // connected, and with the tracker's addMotionListener, which runs otherwise.
        ConnectionMaintainService.primarySession?.removeListener(connectionListener)
        ConnectionMaintainService.connectionTracker.removeMotionListener(vibrationInterface)
    }

    /**
     * When the tab bar exists it takes a strip 40 + 10 dp tall across the full width, and the
     * ratio layout fills the rest; otherwise the ratio layout fills the whole container.
     * Coordinates are relative to this view, hence r - l and b - t. Example: 400 px tall at
     * density 2.0 gives a bar of about 0..100 and the layout about 100..400.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        var topOffset = 0
        tabRecyclerView?.let {
            val recyclerViewHeight = AndroidUtils.dpToPx(context, 40f + 10f)
            it.layout(0, topOffset, r - l, topOffset + recyclerViewHeight)
            topOffset += recyclerViewHeight
            mRatioLayout?.layout(0, topOffset, r - l, b - t)
        } ?: mRatioLayout?.layout(0, 0, r - l, b - t)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The ratio layout receives the container's own measure specs unchanged.
        mRatioLayout?.measure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Layout IO part
     */
    @Throws(FileNotFoundException::class)
    fun setLayoutCachePath(pathString: String) {
        // reset page list and view
        removeAllViews()
        // Nulled after removeAllViews so the updateViews triggered by the pageList assignment
        // below builds fresh children instead of keeping references to detached ones.
        mRatioLayout = null
        tabRecyclerView = null
        tabsAdapter = null
        // Passed to parsePages, then its applyDevices runs off the main thread.
        val bluetoothDeviceList = DeviceManager()
        pageList = LayoutStore.INSTANCE.parsePages(context, pathString, bluetoothDeviceList)
        // Runs on the IO dispatcher after pageList is set. An IOException from applyDevices is
        // printed, and listener registration still follows. Which listener is registered depends
        // on whether the primary session's channel is open at that moment.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                bluetoothDeviceList.applyDevices()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // listen to the running session if there is one, otherwise hand the vibration interface to the tracker
            if (ConnectionMaintainService.primarySession?.isChannelOpen == true)
                ConnectionMaintainService.primarySession?.addListener(connectionListener)
            else {
                ConnectionMaintainService.connectionTracker.addMotionListener(vibrationInterface)
            }
        }


        invalidate()
    }

    /**
     * Registered with the connection tracker when no session channel is open.
     */
    val vibrationInterface: ControlSession.MotionListener = VibrationFeedback(this)

    /**
     * Registered with the primary session when its channel is open.
     */
    private val connectionListener = ContainerHandler(this)

    /**
     * Holds the container and page index in plain fields, not in the arguments bundle, so a dialog
     * rebuilt through the no-argument constructor has a null container and onViewCreated dismisses
     * it.
     */
    class PageInfoDialog : AppCompatDialogFragment() {
        var container: MRatioLayoutContainer? = null
        var pageIndex: Int = 0
        companion object FACTORY {
            fun newInstance(layoutContainer: MRatioLayoutContainer, i: Int): PageInfoDialog {
                val newDialog = PageInfoDialog()
                val args = Bundle()
                newDialog.arguments = args
                newDialog.container = layoutContainer
                newDialog.pageIndex = i
                // Style 0 is DialogFragment.STYLE_NORMAL; only the theme changes.
                newDialog.setStyle(0, StyleRes.dialogTheme)
                return newDialog;
            }
        }
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(LayoutIds.pageInfoDialog, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            if (container == null) {
                dismiss()
                return
            }
            // The buttons are wired only when the page exists and the container has a tab adapter,
            // which updateViews creates only for two or more pages.
            val cg =
                this@PageInfoDialog.container?.let { it.pageList.getOrNull(pageIndex) }
            cg?.apply {
                val ratioLayoutContainer = container?: return

                val pageList = ratioLayoutContainer.pageList
                val tabsAdapter = ratioLayoutContainer.tabsAdapter ?: return

                view.findViewById<View>(ViewIds.cancel).setOnClickListener { dismiss() }

                val nameEdit = view.findViewById<EditText>(ViewIds.name)
                nameEdit.setText(name)
                view.findViewById<View>(ViewIds.ok).setOnClickListener {
                    val nameStr = nameEdit.text.toString()
                    // An empty name is rejected with a toast, and the dialog stays open.
                    if (nameStr.isEmpty()) {
                        Toast.makeText(context, StringIds.pageNameEmpty, Toast.LENGTH_LONG)
                            .show()
                    } else {
                        // Through the apply receiver, this sets the page's own name.
                        name = nameStr
                        dismiss()
                        tabsAdapter.notifyItemChanged(pageIndex)
                    }
                }

                view.findViewById<View>(ViewIds.delete).setOnClickListener {
                    val ctx = context ?: return@setOnClickListener
                    // At least one page must remain.
                    if (pageList.size == 1)
                        Toast.makeText(context, StringIds.lastPageNotDeletable, Toast.LENGTH_LONG)
                            .show()
                    else {
                        AlertDialog.Builder(ctx)
                            .setTitle(StringIds.deletePage)
                            .setMessage(StringIds.deletePageConfirm)
                            .setPositiveButton(StringIds.ok) { _, _ ->
                                pageList.removeAt(pageIndex)
                                tabsAdapter.notifyItemRemoved(pageIndex)
                                // If the selected index now points past the end, it moves to the
                                // last page. Example: 3 pages with page 2 selected; deleting page
                                // 1 leaves size 2, and since 2 >= 2 selectedPageID becomes 1.
                                if ((this@PageInfoDialog.container?.selectedPageID?: 0) >= pageList.size) {
                                    this@PageInfoDialog.container?.apply {
                                        selectedPageID = pageList.size - 1
                                    }
                                }
                                // updateViews drops the tab bar when only one page remains and
                                // reloads the selected page.
                                this@PageInfoDialog.container?.updateViews()
                                dismiss()
                            }
                            .setNegativeButton(StringIds.cancel) { _, _ -> }
                            .create().show()
                    }
                }
            }
        }

        // Every dismissal, including after OK or delete, asks the build activity to schedule a UI
        // restart.
        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            (activity as? LayoutBuildActivity)?.scheduleUiRestart()
        }
    }

}
