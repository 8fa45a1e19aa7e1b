/*
 * Builds a touch-pad control screen and keeps a list of selected widget resources for it.
 * onCreateView places a pad surface, three ScriptButton presses along the bottom strip and a
 * SwipeControlView on the right into a ratio layout, then applies the stored vibration and
 * sensitivity settings. The widget list is loaded asynchronously in onCreate and then changed
 * through addWidget and removeWidget. Both notify the adapter of the fragment found by
 * ControlPadFragment.findInstance and save the list's sha1 values to preferences. Until the load
 * callback runs, widgets is null, so add and remove calls do nothing.
 */
package app.connection2

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import app.gamepad.MouseButtonInput
import app.joystick.RatioControlView
import app.joystick.ScriptButton
import app.joystick.SwipeControlView
import app.joystick.TouchPadView as TouchpadControl
import app.layout.LayoutWorker
import com.zenrimex.controls.MRatioLayout
import com.zenrimex.controls.ResourceFile
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.ui.MToolbar
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import androidx.lifecycle.Lifecycle
import org.json.JSONArray

class TouchPadFragment() : Fragment() {

    /**
     * Null until loadSelectedWidgets calls back; the positions sent to the adapter are indices
     * into this list.
     */
    var widgets: MutableList<ResourceFile>? = null

    private var loadJob: Job? = null

    /**
     * Stores the sha1 of each widget as a JSON array string under "selectedWidgetsSha1" in the
     * activity's private preferences, and does nothing while widgets is null.
     */
    private fun saveSelectedWidgets(activity: Activity){
        val w = widgets ?: return
        val selected = mutableListOf<String>()
        // A null sha1 skips only that element, so the saved array can be shorter than widgets.
        w.forEach { resourceFile -> selected.add(resourceFile.sha1 ?: return@forEach) }
        val sp = activity.getPreferences(Context.MODE_PRIVATE)
        val jsonArray = JSONArray(selected)
        sp.edit {
            putString("selectedWidgetsSha1", jsonArray.toString())
        }
        Log.e("ds", "updateSelectedWidgets: $jsonArray, $selected")
    }

    /**
     * Appends only when no widget with the same sha1 is present, so duplicates are ignored. After
     * the add, size minus one is the new row, so a list of 3 grows to 4 and notifyItemInserted(3)
     * is sent.
     */
    fun addWidget(activity: Activity, layoutInfo: ResourceFile) {
        // 如果本来包含，则跳过添加
        findWidget(layoutInfo) ?: run {
            // When widgets is null this returns before anything is notified or saved.
            widgets?.add(layoutInfo) ?: return
            val index = (widgets ?: return).size
            ControlPadFragment.Companion!!.findInstance(this@TouchPadFragment)
                ?.adapter
                ?.notifyItemInserted(index - 1)
            saveSelectedWidgets(activity)
        }
    }

    /**
     * Removes the preview child fragment only if one with this tag exists; commit is applied
     * asynchronously.
     */
    fun hideWidgetContainer() {
        val widgetContainerFg =
            childFragmentManager.findFragmentByTag("widget_container_fg") as? PreviewFragment
        widgetContainerFg?.let {
            childFragmentManager.beginTransaction().remove(widgetContainerFg).commit()
        }
    }

    /**
     * Returns without change until the view exists, because its height sizes a new
     * HeightAdjustFragment. An existing editor found by tag is reused. Since replace clears the
     * container, any preview shown by showWidgetContainer is dropped, and the toolbar switches to
     * a ToolbarFragment for layoutF.
     */
    fun showWidgetEditor(activity: Activity, layoutF: ResourceFile?) {
        val v = view ?: return
        val widgetEditorFragment =
            childFragmentManager.findFragmentByTag("widget_editor_fragment") as? HeightAdjustFragment
                ?: HeightAdjustFragment.Companion.newInstance(v.height)
        childFragmentManager.beginTransaction()
            .replace(
                ViewIds.fragmentContainer,
                widgetEditorFragment,
                "widget_editor_fragment"
            )
            .commit()
        (activity as? FragmentActivity)?.apply {
            val tb: MToolbar = findViewById(ViewIds.toolbar)
            tb.showFragment(
                this,
                ToolbarFragment.Companion!!.newInstance(layoutF),
                "widget_editor_toolbar_fg"
            )
        }

    }

    /**
     * Removes the editor if present and puts ControlPadFragment back in the toolbar under the same
     * "tp_tb_frg" tag that onCreateView uses.
     */
    fun hideWidgetEditor(activity: Activity) {
        val widgetEditorFg =
            (childFragmentManager.findFragmentByTag("widget_editor_fragment") as? HeightAdjustFragment)

        widgetEditorFg?.let {
            childFragmentManager.beginTransaction().remove(widgetEditorFg).commit()
        }
        (activity as? FragmentActivity)?.apply {
            val tb: MToolbar = findViewById(ViewIds.toolbar)
            tb.showFragment(this, ControlPadFragment.Companion!!.newInstance(), "tp_tb_frg")
        }
    }

    /**
     * Matches by sha1, not identity, and returns the first match. The result is null when widgets
     * is null or nothing matches.
     */
    fun findWidget(layoutInfo: ResourceFile): ResourceFile? {
        widgets?.forEach { resourceFile ->
            if (layoutInfo.sha1 == resourceFile.sha1) {
                return resourceFile
            }
        }
        return null
    }

    /**
     * Uses the current view height; if newInstance returns null or there is no view, nothing is
     * committed.
     */
    fun showWidgetContainer(layoutInfo: ResourceFile) {
        view?.apply {
            PreviewFragment.Companion.newInstance(height, layoutInfo)?.apply {
                this@TouchPadFragment.childFragmentManager.beginTransaction()
                    .replace(
                        ViewIds.fragmentContainer,
                        this,
                        "widget_container_fg"
                    )
                    .commit()
            }
        }
    }

    /**
     * Removes the stored instance that matched by sha1. Its index is read before removal, because
     * notifyItemRemoved needs the old position.
     */
    fun removeWidget(activity: Activity, layoutInfo: ResourceFile) {
        val w = findWidget(layoutInfo) ?: return
        val index =
            widgets?.indexOf(w) ?: return
        widgets?.remove(w)
        ControlPadFragment.Companion!!.findInstance(this@TouchPadFragment)
            ?.adapter
            ?.notifyItemRemoved(index)
        saveSelectedWidgets(activity)
    }

    /**
     * Set in onCreateView so sensitivity can be pushed to the pad view.
     */
    var touchPadView: TouchpadControl? = null
        private set

    /**
     * Default 1.2, replaced in onCreateView from preferences.
     */
    private var sensitivity = 1.2f
    fun getSensitivity(): Float {
        return sensitivity
    }

    /**
     * Only updates the field; the pad view keeps the value it was given in onCreateView.
     */
    fun setSensitivity(sensitivity: Float) {
        this.sensitivity = sensitivity
    }

    companion object {
        fun find(fragment: Fragment): TouchPadFragment? {
            // Returns null for a detached fragment; otherwise it looks up the activity-level
            // manager by the "touch_pad_fragment" tag.
            return if (fragment.isAdded) {
                fragment.requireActivity().supportFragmentManager.findFragmentByTag(
                    "touch_pad_fragment"
                ) as? TouchPadFragment
            } else null
        }

        fun newInstance(): TouchPadFragment {
            return TouchPadFragment().apply { arguments = Bundle() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { activity ->
            loadJob = CoroutineScope(Dispatchers.Main).launch {
                ConnectionMaintainService.profileStore
                    .loadSelectedWidgets(activity, object : LayoutWorker.SelectionCallback {
                        override fun onSelected(widgets: List<ResourceFile>, selected: Boolean) {
                            // The callback can arrive after the fragment is destroyed, so it is
                            // ignored then.
                            if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
                            // The loader must supply a mutable list, since add and remove later
                            // modify it in place.
                            this@TouchPadFragment.widgets = widgets as MutableList<ResourceFile>
                            // The whole list is announced as rows starting at 0.
                            ControlPadFragment.Companion!!.findInstance(this@TouchPadFragment)
                                ?.adapter
                                ?.notifyItemRangeInserted(0, widgets.size)

                            // Saves only when the callback reports selected as true.
                            if (selected) saveSelectedWidgets(activity)
                        }
                    })
            }
        }
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(StringIds.touchPadTitle)
    }

    override fun onDestroy() {
        // Cancelling ends the load job; late callbacks are still screened by the lifecycle check.
        loadJob?.cancel()
        loadJob = null
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            LayoutIds.touchPadLayout, container,
            false
        )
        val activity = activity ?: return view

        val mRatioLayout = view.findViewById<MRatioLayout>(ViewIds.ratioLayout)

        // The numbers read as x, y, width and height fractions. The pad takes the top-left 0.9 by
        // 0.9, leaving the bottom 0.1 for buttons and the right 0.1 for the wheel.
        val touchpadControl = TouchpadControl(activity, 0f, 0f, 0.9f, 0.9f)
        touchPadView = touchpadControl
        touchpadControl.setTouchEnabled(true)
        mRatioLayout.addView(touchpadControl)


        val background = DrawableRes.buttonBackground

        // The three buttons span 0–0.41, 0.42–0.58 and 0.59–1.0 across the bottom strip, with 0.01
        // gaps between them.
        val leftButton = ScriptButton(
            activity, "", 0f, 0.9f, 0.41f, 0.1f,
            MouseButtonInput(0, 0, 0),
            MouseButtonInput(0, 1, 0)
        )
        leftButton.setBackgroundResource(background)
        leftButton.setHoldTriggerDuration(1000L)
        mRatioLayout.addView(leftButton)

        val middleButton =  ScriptButton(
            activity, "", 0.42f, 0.9f, 0.16f, 0.1f,
            MouseButtonInput(0, 0, 1),
            MouseButtonInput(0, 1, 1)
        )
        middleButton.setBackgroundResource(background)
        middleButton.setHoldTriggerDuration(1000L)
        mRatioLayout.addView(middleButton)

        val rightButton = ScriptButton(
            activity, "", 0.59f, 0.9f, 0.41f, 0.1f,
            MouseButtonInput(0, 0, 2),
            MouseButtonInput(0, 1, 2)
        )
        rightButton.setBackgroundResource(background)
        rightButton.setHoldTriggerDuration(1000L)
        mRatioLayout.addView(rightButton)


        // Fills the right strip above the buttons: x 0.9, height 0.9.
        val wheel = SwipeControlView(activity, 0.9f, 0.0f, 0.1f, 0.9f)
        mRatioLayout.addView(wheel)


        PreferenceManager.getDefaultSharedPreferences(activity).apply {
            // 设置震动
            val bs: Boolean = getBoolean("key_vibrate", true)
            RatioControlView.Companion!!.initVibration(activity, bs)

            // The stored sensitivity is read only for premium users; all others get the fixed 1.2.
            sensitivity = if(AdManager.isPremium(context)) {
                getFloat("Track pad Sensitivity", 1.2f)
            }
            else 1.2f
            touchPadView?.setSensitivity(sensitivity)
        }

        // Without a toolbar, the view is returned and no toolbar fragment is shown.
        val toolbar = activity.findViewById<MToolbar>(ViewIds.toolbar) ?: return view
        toolbar.showFragment(activity, ControlPadFragment.Companion!!.newInstance(), "tp_tb_frg")

        return view
    }

}
