/*
 * A bottom sheet of touch pad extras: a sensitivity slider, shortcuts that start the typewriter
 * keyboard, numeric keypad and function key screens, a create dialog, and a four-column grid of
 * layouts. Every action reaches the touch pad through TouchPadFragment.find, and each action does
 * nothing on its own when that lookup fails. The layout list is loaded on an IO coroutine, and the
 * adapter is attached on the main thread once the list exists. The list and the adapter are shared
 * fields, so any removal must update both. When AdManager reports the app as unlocked, the
 * sensitivity is saved to the default shared preferences on dismiss.
 */
package app.connection2

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.joystick.LayoutStore
import app.layout.LayoutDetailFragment
import app.layout.RemoteControlDialog
import com.zenrimex.controls.ResourceFile
import com.zenrimex.layout.FunctionKeys
import com.zenrimex.layout.NumericKeypad
import com.zenrimex.layout.TypewriterKeyboard
import com.zenrimex.network.ConnectionMaintainService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TouchPadMoreFragment: BottomSheetDialogFragment() {
    companion object {
        /**
         * The style is set here, before the sheet is shown, so the sheet theme applies when its
         * dialog is created.
         */
        fun newInstance(): TouchPadMoreFragment {
            val f =
                TouchPadMoreFragment()
            f.setStyle(DialogFragment.STYLE_NORMAL, StyleRes.sheetTheme)
            return f
        }
    }

    /**
     * Passes null as the layout to the widget editor, then dismisses the sheet even if no touch
     * pad fragment was found.
     */
    private fun openSettings(v: View ) {
        val touchPadFragment =
            TouchPadFragment.find(this)
        touchPadFragment?.let {
            activity?.let{act->
                it.showWidgetEditor(act, null)
            }
        }
        dismiss()
    }

    private fun showCreateDialog(v: View) {
        activity?.let {
            RemoteControlDialog(it, StyleRes.alertTheme, false).show()
        }
        dismiss()
    }

    /**
     * Read by onBindViewHolder to show or hide the remove buttons, and by onClick to choose
     * between confirming a removal and toggling a widget.
     */
    private var removeMode = false
    /**
     * Tints the tapped button with the accent colour while remove mode is on. It then rebinds
     * every row so the remove buttons appear or disappear; if the list has not loaded yet, nothing
     * is rebound.
     */
    private fun toggleRemoveMode(v: View) {
        removeMode = !removeMode
        val button = v as? ImageButton
        if (removeMode) {
            context?.let {
                button?.setColorFilter(ContextCompat.getColor(it, ColorRes.accent))
            }
        } else {
            button?.clearColorFilter()
        }

        layoutList?.let {
            adapter?.notifyItemRangeChanged(0, it.size)
        }
    }

    private fun openTypewriterKeyboard(v: View) {
        startActivity(Intent(activity, TypewriterKeyboard::class.java))
        dismiss()
    }
    private fun openNumericKeypad(v: View) {
        startActivity(Intent(activity, NumericKeypad::class.java))
        dismiss()
    }

    private fun openFunctionKeys(v: View) {
        startActivity(Intent(activity, FunctionKeys::class.java))
        dismiss()
    }

    /**
     * Stays null until the background load finishes. It holds the built-in layouts first and the
     * synced layouts after them, and its indices are the adapter positions.
     */
    private var layoutList: MutableList<com.zenrimex.controls.ResourceFile>? = null
    private var adapter: TouchPadMoreFragment.LayoutAdapter? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Removes the widget from the touch pad and the row from the grid, but leaves the profile
     * store untouched, unlike removeLayoutConfirmed. If no touch pad fragment is found it returns
     * before the list changes. Rows are located with indexOf, so equality decides which one goes.
     */
    public fun removeLayout(layoutInfo: ResourceFile) {
        val touchPadFragment =
            TouchPadFragment.find(this) ?:return
        activity?.let { activity ->
            touchPadFragment.removeWidget(activity, layoutInfo)
        }

        layoutList?.let {
            val pos = it.indexOf(layoutInfo)
            if (pos != -1) {
                it.removeAt(pos)
                adapter?.notifyItemRemoved(pos)
            }
        }
    }


    public fun editLayout(layoutInfo: ResourceFile) {
        val touchPadFragment =
            TouchPadFragment.find(this)
        touchPadFragment?.let {
            activity?.let{act->
                it.showWidgetEditor(act, layoutInfo)
            }
        }
        dismiss()
    }

    /**
     * The key and the value match what onCreateView reads back, so a slider change survives the
     * next opening. context!! throws if the sheet is already detached when it is dismissed.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (AdManager.isUnlocked(activity)) {
            val touchPadFragment =
                TouchPadFragment.find(this)
            touchPadFragment?.let {
                val perf = PreferenceManager.getDefaultSharedPreferences(context!!)
                val edit = perf.edit()
                edit.putFloat("Track pad Sensitivity", it.getSensitivity())
                edit.apply()

                it.touchPadView?.setSensitivity(touchPadFragment.getSensitivity())
            }

        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            LayoutIds.touchPadMore,
            container, false
        )
        view.findViewById<View>(ViewIds.settings).setOnClickListener {
            v -> openSettings(v)
        }

        view.findViewById<View>(ViewIds.removeMode).setOnClickListener {
            v -> toggleRemoveMode(v)
        }


        view.findViewById<View>(ViewIds.typewriterKeyboard).setOnClickListener {
            v -> openTypewriterKeyboard(v)
        }
        view.findViewById<View>(ViewIds.numericKeypad).setOnClickListener {
            v -> openNumericKeypad(v)
        }
        view.findViewById<View>(ViewIds.functionKeys).setOnClickListener {
            v -> openFunctionKeys(v)
        }

        view.findViewById<View>(ViewIds.createLayout).setOnClickListener {
            v -> showCreateDialog(v)
        }

        // Without a touch pad fragment the slider and its label keep their inflated state and get
        // no listener.
        TouchPadFragment.find(this)?.let { touchPadFragment ->
            val seekBar = view.findViewById<SeekBar>(ViewIds.sensitivitySeekBar)
            val text = view.findViewById<TextView>(ViewIds.sensitivityText)

            val perf = PreferenceManager.getDefaultSharedPreferences(activity!!)
            if (AdManager.isUnlocked(context)) {
                // Restores the saved value, which defaults to 1.2 when nothing has been stored.
                touchPadFragment.setSensitivity(perf.getFloat("Track pad Sensitivity", 1.2f))
                seekBar.isEnabled = true
                seekBar.setOnSeekBarChangeListener(object :
                    SeekBar.OnSeekBarChangeListener {
                    override fun onStartTrackingTouch(arg0: SeekBar) {}
                    override fun onStopTrackingTouch(arg0: SeekBar) {}
                    override fun onProgressChanged(
                        arg0: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // The progress set in code further down does not pass this check, so only
                        // a drag changes the touch pad.
                        if (fromUser) {
                            val touchPad2 = TouchPadFragment.find(this@TouchPadMoreFragment)
                            if (touchPad2 != null) {
                                // progress 0..100 maps to sensitivity 0.5..2.5
                                touchPad2.setSensitivity(progress.toFloat() / 100 * 2.0f + 0.5f)
                            }
                        }
                    }
                })

                text.setText(StringIds.sensitivity)


            } else {
                // A locked app always runs at the default of 1.2, with the slider disabled and the
                // label in red.
                touchPadFragment.setSensitivity(1.2f)
                seekBar.isEnabled = false
                text.setTextColor(Color.RED)
            }

            // This is the inverse of the listener mapping: a sensitivity of 1.2 gives ((1.2 - 0.5)
            // / 2) * 100 = 35.
            seekBar.progress =
                (((touchPadFragment.getSensitivity() - 0.5f) / 2.0f) * 100).toInt()

        }


        recyclerView = view.findViewById(ViewIds.recyclerView)

        val gridLayoutManager = GridLayoutManager(activity, 4)
        recyclerView?.layoutManager = gridLayoutManager
        // Load built-in and synced layouts in the background, then attach the adapter on the main thread
        CoroutineScope(Dispatchers.IO).launch{
            // Returns without loading anything if the fragment has already lost its context.
            val context = context ?: return@launch
            val buildInFiles = LayoutStore.INSTANCE.loadAssetWidgets(context)
            // The built-in list object itself becomes layoutList, so the synced layouts are
            // appended to that same list.
            layoutList = buildInFiles
            val syncedFiles = LayoutStore.INSTANCE.loadLayouts(context, true)
            layoutList?.addAll(syncedFiles)

            // The adapter is created only once the list exists, so the grid never binds against a
            // null list.
            withContext(Dispatchers.Main){
                layoutList?.let{
                    adapter = LayoutAdapter()
                    recyclerView?.setAdapter(adapter)
                }
            }
        }

        return view
    }

    /**
     * One adapter instance listens for clicks and long presses on every row. It finds the row's
     * position from the view, because each holder carries no position of its own.
     */
    inner class LayoutAdapter: RecyclerView.Adapter<LayoutAdapter.LayoutViewHolder>(),
        View.OnClickListener, View.OnLongClickListener
    {
        inner class LayoutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val removeButton: ImageView = itemView.findViewById(ViewIds.remove)
            val selectButton: ImageView = itemView.findViewById(ViewIds.select)
            val iconView: ImageView = itemView.findViewById(ViewIds.icon)
            val nameView: TextView = itemView.findViewById(ViewIds.name)
        }

        override fun onBindViewHolder(holder: LayoutViewHolder, position: Int) {
            val item = layoutList?.get(position) ?: return
            // The remove button shows only in remove mode and never for built-in layouts.
            if (removeMode && item.syncState != ResourceFile.SyncState.BuildIn) {
                holder.removeButton.visibility = View.VISIBLE
            } else {
                holder.removeButton.visibility = View.GONE
            }

            TouchPadFragment.find(this@TouchPadMoreFragment)?.let {touchPad->
                context?.let {context->
                    val colorRes = if (touchPad.findWidget(item) != null) {
                        ColorRes.accent
                    } else {
                        android.R.color.darker_gray
                    }
                    holder.selectButton.setColorFilter(ContextCompat.getColor(context, colorRes))
                }

            }

            // The icon is looked up by the layout's sha1. A missing sha1 or a failed lookup leaves
            // the bitmap null, and the placeholder image is shown instead.
            var bitmap : Bitmap? = null
            try {
                context?.let { context->
                    item.sha1?.let {
                        bitmap = LayoutStore.INSTANCE.findLayoutIcon(context, it)
                    }
                }

            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            holder.iconView.let {
                bitmap?.let { bit ->
                    it.setImageBitmap(bit)
                } ?: run {
                    it.setImageResource(DrawableRes.layoutPlaceholder)
                }
            }
            // The row label shows the layout's version field.
            holder.nameView.text = item.version
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): LayoutViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                LayoutIds.layoutItem,
                parent, false
            )

            // Listeners go on the whole item view, and onClick and onLongClick turn that view back
            // into a position.
            view.setOnClickListener(this)
            view.setOnLongClickListener(this)
            return LayoutViewHolder(view)
        }

        override fun getItemCount(): Int {
            Log.e("ds","getItemCount ${layoutList?.size}")
            // Reports zero while the list is still null.
            return layoutList?.size ?: 0
        }

        // Runs when the confirmation dialog's positive button is pressed. It deletes the layout
        // from the profile store, removes its widget from the touch pad, then drops the row and
        // notifies the adapter so the grid animates the removal.
        private fun removeLayoutConfirmed(
            activity: FragmentActivity,
            layoutInfo: ResourceFile,
            touchPadFragment: TouchPadFragment,
            fragment: TouchPadMoreFragment,
            dialog: DialogInterface,
            which: Int
        ) {
            ConnectionMaintainService.profileStore.removeLayout(
                activity,
                layoutInfo
            )
            touchPadFragment.removeWidget(activity, layoutInfo)
            fragment.layoutList?.let {
                val pos = it.indexOf(layoutInfo)
                if (pos != -1) {
                    it.removeAt(pos)
                    fragment.adapter?.notifyItemRemoved(pos)
                }
            }
        }

        override fun onClick(v: View) {
            var activity = activity ?: return
            // Returns quietly if any piece is missing. A view without an adapter position yields
            // -1, and getOrNull turns that into null.
            val position = recyclerView?.getChildAdapterPosition(v) ?:return
            val item = layoutList?.getOrNull(position) ?: return
            val touchPadFragment =
                TouchPadFragment.find(this@TouchPadMoreFragment) ?:return
            // In remove mode a tap asks for confirmation before deleting. This path does not check
            // whether the layout is built in.
            if(removeMode) {
                val builder =
                    AlertDialog.Builder(activity, StyleRes.alertTheme)
                        .setMessage(getText(StringIds.removeLayoutMessage).toString())
                        .setTitle(StringIds.removeLayoutTitle)
                        .setPositiveButton(
                            getText(StringIds.yes)
                        ) { dialog, which ->
                            removeLayoutConfirmed(activity, item, touchPadFragment,this@TouchPadMoreFragment , dialog, which)
                        }
                        .setNegativeButton(getText(StringIds.no), null)
                builder.create().show()
            } else {
                // Outside remove mode a tap toggles the widget: it is removed if the touch pad has
                // one for this layout and added if not. The row is then rebound to refresh the
                // select tint.
                touchPadFragment.findWidget(item)?.let {
                    touchPadFragment.removeWidget(activity, it)
                } ?: run {
                    touchPadFragment.addWidget(activity, item)
                }

                notifyItemChanged(position)
            }
        }

        override fun onLongClick(v: View): Boolean {
            val position = recyclerView?.getChildAdapterPosition(v) ?:return false
            val layoutFile = layoutList?.getOrNull(position) ?: return false
            // A long press opens the layout detail dialog through the parent fragment manager, so
            // the dialog is not tied to this sheet's own child fragments.
            val fetchResultDialog =
                LayoutDetailFragment.Companion!!.newInstance(
                    layoutFile,
                    true
                )
            fetchResultDialog.show(
                this@TouchPadMoreFragment.parentFragmentManager,
                "layout_property_dlg"
            )

            // Returning true consumes the long press so no click follows.
            return true
        }
    }

}
