/*
 * Builds and edits an on-screen controller layout held in an MRatioLayoutContainer, then saves it
 * through LayoutStore. On construction it either points the container at the cache directory of an
 * existing layout or seeds one empty page, switches to edit mode, and installs a shared
 * context-menu listener and an edit listener. Each add method creates a control sized in fractions
 * of the container, attaches it to the container and the fragment manager, and marks the layout
 * dirty. Saving runs from onSaveRequested or confirmExit into showSaveDialog and then onSaveClick,
 * which hashes the saved bytes and unzips them into the cache. Icon picking starts with request
 * code 1, so the host activity must pass its result on to onActivityResult.
 */
package app.layout

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.ContextMenu
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.connection2.ColorRes
import app.connection2.DrawableRes
import app.connection2.LayoutIds
import app.connection2.StringIds
import app.connection2.StyleRes
import app.connection2.ViewIds
import app.crypto.BitmapUtils
import app.crypto.FileUtils
import app.crypto.ZipUtils
import app.gamepad.BaseInput
import app.gamepad.GamePadInput
import app.gamepad.KeyboardEvent
import app.joystick.ControlGroup
import app.joystick.DPad
import app.joystick.JoystickView
import app.joystick.LayoutStore
import app.joystick.PhysicalButton
import app.joystick.RatioControlView
import app.joystick.ScriptButton
import app.joystick.SensorControl
import app.joystick.SliderControl
import app.joystick.TouchPadView
import app.joystick.VolumeController
import com.zenrimex.controls.MRatioLayoutContainer
import com.zenrimex.controls.ResourceFile
import java.io.InputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * isNewLayout is passed to both saveLayout and sha1Of, and when it is false the new hash is also
 * registered with LayoutWorker. A null pageInfo starts an empty layout instead of loading a cached
 * one.
 */
class LayoutBuilder(
    private val isNewLayout: Boolean,
    private val finishListener: OnFinishListener?,
    private val activity: FragmentActivity,
    private val layoutContainer: MRatioLayoutContainer,
    private val pageInfo: ResourceFile?,
    val orientation: String,
) {
    /**
     * Called when the editor should close: after a failed load in init, after a save started from
     * confirmExit, or after the user discards changes.
     */
    interface OnFinishListener {
        fun onComplete()
    }

    /**
     * Used by loadIcon, which calls it on the main dispatcher and only when decoding produced a
     * bitmap.
     */
    interface OnIconLoadedListener {
        fun onIconLoaded(bitmap: Bitmap)
    }

    /**
     * Set only in onActivityResult and passed to saveLayout, so it stays null unless the user
     * picked a picture.
     */
    private var iconBitmap: Bitmap? = null
    /**
     * Holds the open save dialog, because onSaveClick and onActivityResult read their fields and
     * the icon view through it; it is cleared whenever the dialog is dismissed.
     */
    private var dialog: Dialog? = null
    /**
     * Set by the add methods, by control drags and releases, and by showPhysicalButtonsSetup, and
     * cleared only after a successful save; confirmExit checks it.
     */
    private var hasUnsavedChanges = false
    /**
     * Fixed at 1.0 and passed next to scale to saveLayout.
     */
    private val initialScale = 1.0f
    var scale = 1.0f
    /**
     * The edit listener reads the activity through this reference and skips attaching a fragment
     * manager once it has been cleared.
     */
    private val activityRef = WeakReference(activity)
    /**
     * A single instance that is set on every control this class creates and on the container's
     * existing children in init.
     */
    private val contextMenuListener = View.OnCreateContextMenuListener { menu, v, menuInfo ->
        addContextMenuItems(menu, v, menuInfo)
    }

    init {
        var needsInitPage = true
        val context = activityRef.get()
        // A cached layout is loaded only when pageInfo is given and the activity is still
        // referenced.
        if (pageInfo != null && context != null) {
            try {
                // The directory is the layout path plus the sha1, the same scheme onSaveClick uses
                // for its unzip target, so a saved layout reopens from where it was written.
                val path = LayoutStore.INSTANCE.getLayoutPath(context) + pageInfo.sha1
                layoutContainer.setLayoutCachePath(path)
                needsInitPage = false
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(activity, StringIds.loadLayoutFailed, Toast.LENGTH_SHORT).show()
                finishListener?.onComplete()
            }
        }
        if (needsInitPage) {
            layoutContainer.addPage(ControlGroup("page 1", arrayListOf(), 0))
        }
        layoutContainer.setEditMode(true)
        // The listener is registered through RatioControlView's companion rather than on a single
        // control.
        RatioControlView::Companion.get().setOnEditModeListener(object : RatioControlView.EditModeListener {
            override fun onControlChanged(control: RatioControlView) {
                Log.e("ds", "onCreateContextMenu")
                // On API 24 and above the menu is anchored at the control's measured bottom-right
                // corner; older versions use the no-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    control.showContextMenu(control.measuredWidth.toFloat(), control.measuredHeight.toFloat())
                } else control.showContextMenu()
            }

            override fun onControlDragged(event: MotionEvent) {
                hasUnsavedChanges = true
            }

            // After a drag ends, the control is reattached to the fragment manager, but only while
            // the activity is still referenced.
            override fun onControlReleased(control: RatioControlView) {
                hasUnsavedChanges = true
                val manager = activityRef.get()?.supportFragmentManager
                if (manager != null) {
                    control.attachFragmentManager(manager)
                }
            }
        })
        layoutContainer.setOnCreateContextMenuListenerToChild(contextMenuListener)
    }

    /**
     * A new Dialog replaces the stored reference on each call. finishAfterSave is carried to the
     * save button: it is true on the confirmExit path and false from onSaveRequested.
     */
    private fun showSaveDialog(finishAfterSave: Boolean) {
        val inflater = LayoutInflater.from(activity)
        dialog = Dialog(activity, StyleRes.dialogTheme)
        val view = inflater.inflate(LayoutIds.saveLayoutDialog, null)
        dialog?.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        dialog?.setCanceledOnTouchOutside(false)

        // When an existing layout is being edited, the fields are prefilled from pageInfo.
        pageInfo?.let {
            (view.findViewById<View>(ViewIds.layoutName) as? TextView)?.text = it.version
            (view.findViewById<View>(ViewIds.layoutAuthor) as? TextView)?.text = it.author
            (view.findViewById<View>(ViewIds.layoutDescription) as? TextView)?.text = it.description
            (view.findViewById<View>(ViewIds.layoutContact) as? TextView)?.text = it.signature
        }
        view.findViewById<View>(ViewIds.saveButton).setOnClickListener { onSaveClick(finishAfterSave) }
        view.findViewById<View>(ViewIds.cancelButton).setOnClickListener { onCancelClick() }
        // The icon view stays tinted until a picture is chosen, and onActivityResult clears the
        // filter when it shows the bitmap.
        val imageView = view.findViewById<ImageView>(ViewIds.layoutIcon)
        imageView.setColorFilter(ContextCompat.getColor(activity, ColorRes.iconTint))
        imageView.setOnClickListener { onPickImageClick() }
        dialog?.show()
    }

    /**
     * Steps run in order: check the name, save, hash, unzip, then show the success toast and
     * close. For example, "my pad" is rejected because of its space, as is an empty name; any
     * failure returns before the dirty flag is cleared.
     */
    private fun onSaveClick(finishAfterSave: Boolean) {
        // If the field cannot be found, the name falls back to the text "null", which passes the
        // check below.
        val name = (dialog?.findViewById<View>(ViewIds.layoutName) as? EditText)?.text?.toString() ?: "null"
        if (name.isEmpty() || name.contains(" ")) {
            Toast.makeText(activity, StringIds.invalidLayoutName, Toast.LENGTH_SHORT).show()
            return
        }
        val author = (dialog?.findViewById<View>(ViewIds.layoutAuthor) as? EditText)?.text?.toString() ?: "null"
        val description = (dialog?.findViewById<View>(ViewIds.layoutDescription) as? EditText)?.text?.toString() ?: "null"
        val contact = (dialog?.findViewById<View>(ViewIds.layoutContact) as? EditText)?.text?.toString() ?: "null"
        try {
            val layoutBytes = LayoutStore.INSTANCE.saveLayout(
                activity,
                isNewLayout,
                layoutContainer.pageList,
                orientation,
                name,
                iconBitmap,
                author,
                description,
                contact,
                initialScale,
                scale,
                true.toString()
            )
            // The hash of the saved bytes becomes the directory name, matching the path init
            // builds from pageInfo.sha1.
            val sha1 = FileUtils.instance.sha1Of(
                layoutBytes.inputStream(),
                isNewLayout
            )
            val layoutPageCacheDir = LayoutStore.INSTANCE.getLayoutPath(activity)
            val targetFilePath = layoutPageCacheDir + sha1
            // A second stream over the same bytes is unzipped, because the first one was consumed
            // by hashing.
            ZipUtils.companion.unzip(layoutBytes.inputStream(), targetFilePath)
            // Only layouts that were not new get their sha1 registered through
            // LayoutWorker.addLocalName.
            if (!isNewLayout) {
                LayoutWorker.addLocalName(sha1)
            }
        } catch (e: Exception) {
            // Any exception from saving, hashing or unzipping shows a toast and returns, which
            // leaves the dialog open and the dirty flag unchanged.
            return e.printStackTrace().run {
                Toast.makeText(
                    activity,
                    activity.resources.getText(StringIds.saveLayoutFailed),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        Toast.makeText(activity, activity.resources.getText(StringIds.layoutSaved), Toast.LENGTH_LONG).show()
        hasUnsavedChanges = false
        // This flag is true only when the save came through onSaveConfirmed from the exit prompt.
        if (finishAfterSave) {
            finishListener?.onComplete()
        }
        dialog?.dismiss()
        dialog = null
    }

    private fun onCancelClick() {
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Request code 1 must match the check in onActivityResult, and the result goes to the
     * activity, which has to forward it.
     */
    private fun onPickImageClick() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        activity.startActivityForResult(intent, 1)
    }

    /**
     * Positive button of the exit prompt: opens the save dialog with finishAfterSave set, so the
     * editor closes after a successful save.
     */
    private fun onSaveConfirmed(di: DialogInterface, i: Int) {
        di.dismiss()
        showSaveDialog(true)
    }

    /**
     * Negative button of the exit prompt: closes the editor without saving.
     */
    private fun onDiscardConfirmed(di: DialogInterface, i: Int) {
        di.dismiss()
        finishListener?.onComplete()
    }

    /**
     * The long-pressed view is attached to each of the three items as its action view.
     */
    private fun addContextMenuItems(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        menu.setHeaderTitle(StringIds.controlMenuTitle)
        menu.add(StringIds.controlActionPrimary).setActionView(v)
        menu.add(StringIds.controlActionSecondary).setActionView(v)
        menu.add(StringIds.controlActionTertiary).setActionView(v)
    }

    fun setUnsavedChanges(unsaved: Boolean) {
        hasUnsavedChanges = unsaved
    }

    /**
     * Returns true when the caller may exit right away. It returns false after showing the prompt,
     * and the exit then happens through onDiscardConfirmed or a finishing save. A dirty layout
     * whose container has no children still returns true.
     */
    fun confirmExit(): Boolean {
        val childCount = layoutContainer.childCount
        if (hasUnsavedChanges && childCount != 0) {
            AlertDialog.Builder(activity, StyleRes.dialogTheme)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(StringIds.saveChanges) { d, w -> onSaveConfirmed(d, w) }
                .setNegativeButton(StringIds.discardChanges) { d, w -> onDiscardConfirmed(d, w) }
                .setMessage(StringIds.unsavedChangesMessage)
                .show()
            return false
        }
        return true
    }

    fun addJoystickControl(): ScriptButton {
        hasUnsavedChanges = true
        // The second size value is multiplied by width/height, so on a 1920x1080 container
        // 0.15*1920 and 0.15*1.78*1080 both give about 288 px. Float division by a zero height
        // gives Infinity, or NaN if the width is also zero.
        val ratio = layoutContainer.width.toFloat() / layoutContainer.height
        val control = ScriptButton(
            activity,
            "8",
            0.75f,
            0f,
            0.15f,
            0.15f * ratio,
            GamePadInput(1, 0, 8),
            GamePadInput(1, 1, 8)
        )
        control.setBackgroundResource(DrawableRes.buttonBackground)
        control.setOnCreateContextMenuListener(contextMenuListener)
        layoutContainer.addControl(control)
        control.attachFragmentManager(activity.supportFragmentManager)
        return control
    }

    /**
     * The down and up lists each hold four KeyboardEvents. They pair up by index with the same
     * second argument, using first argument 0 for down and 1 for up.
     */
    fun addButtonPad(): DPad {
        hasUnsavedChanges = true
        val keyStart = KeyboardEvent(0, 26)
        val keyB = KeyboardEvent(0, 22)
        val keyC = KeyboardEvent(0, 4)
        val keyEnd = KeyboardEvent(0, 7)
        val keyStop1 = KeyboardEvent(1, 26)
        val keyStop2 = KeyboardEvent(1, 22)
        val keyStop3 = KeyboardEvent(1, 4)
        val keyStop4 = KeyboardEvent(1, 7)
        val keysDown = arrayListOf<BaseInput>(keyStart, keyB, keyC, keyEnd)
        val keysUp = arrayListOf<BaseInput>(keyStop1, keyStop2, keyStop3, keyStop4)
        // Only the last size value depends on orientation: 0.4 in landscape and 0.14 otherwise.
        val control =
            if (orientation == "landscape")
                DPad(activity, 0.15f, 0.47f, 0.25f, 0.4f, keysDown, keysUp)
            else
                DPad(activity, 0.15f, 0.47f, 0.25f, 0.14f, keysDown, keysUp)
        control.setOnCreateContextMenuListener(contextMenuListener)
        layoutContainer.addControl(control)
        control.attachFragmentManager(activity.supportFragmentManager)
        return control
    }

    /**
     * Builds the same down and up key lists as addButtonPad, sets the axis types, and installs the
     * lists through the internal setters.
     */
    fun addAxisControl(): JoystickView {
        hasUnsavedChanges = true
        val keyStart = KeyboardEvent(0, 26)
        val keyB = KeyboardEvent(0, 22)
        val keyC = KeyboardEvent(0, 4)
        val keyEnd = KeyboardEvent(0, 7)
        val keyStop1 = KeyboardEvent(1, 26)
        val keyStop2 = KeyboardEvent(1, 22)
        val keyStop3 = KeyboardEvent(1, 4)
        val keyStop4 = KeyboardEvent(1, 7)
        val keysDown = arrayListOf<BaseInput>(keyStart, keyB, keyC, keyEnd)
        val keysUp = arrayListOf<BaseInput>(keyStop1, keyStop2, keyStop3, keyStop4)
        val control =
            if (orientation == "landscape")
                JoystickView(activity, DrawableRes.joystickPad, DrawableRes.joystickStick, 0.45f, 0.47f, 0.25f, 0.4f)
            else
                JoystickView(activity, DrawableRes.joystickPad, DrawableRes.joystickStick, 0.45f, 0.47f, 0.25f, 0.14f)
        control.setXAxisType(4)
        control.setYAxisType(5)
        control.`setDownInputList$core_release`(keysDown)
        control.`setUpInputList$core_release`(keysUp)
        control.setOnCreateContextMenuListener(contextMenuListener)
        layoutContainer.addControl(control)
        control.attachFragmentManager(activity.supportFragmentManager)
        return control
    }

    fun addNewPage() {
        layoutContainer.addPage(ControlGroup("new page", arrayListOf(), 0))
    }

    /**
     * The control is added to the container before its images are set. Both images are rendered
     * from drawables at 100x100 pixels.
     */
    fun addSensorControl(): SensorControl {
        hasUnsavedChanges = true
        val ratio = layoutContainer.width.toFloat() / layoutContainer.height
        val control =
            SensorControl(activity, "Sensor", 0.25f, 0.0f, 0.15f, 0.15f * ratio)
        layoutContainer.addControl(control)
        control.setOnImage(
            BitmapUtils.drawableToBitmap(
                ContextCompat.getDrawable(activity, DrawableRes.sensorOn),
                100,
                100
            )
        )
        control.setOffImage(
            BitmapUtils.drawableToBitmap(
                ContextCompat.getDrawable(activity, DrawableRes.sensorOff),
                100,
                100
            )
        )
        control.setOnCreateContextMenuListener(contextMenuListener)
        control.attachFragmentManager(activity.supportFragmentManager)
        return control
    }

    /**
     * The slider is built without a size and is centered after being added to the container.
     */
    fun addSliderControl(): SliderControl {
        hasUnsavedChanges = true
        val slider = SliderControl(activity)
        layoutContainer.addControl(slider)
        slider.setBarImage(DrawableRes.sliderBar)
        slider.setThumbImage(DrawableRes.sliderThumb)
        slider.setCenter(0.3f, 0.6f)
        slider.setOnCreateContextMenuListener(contextMenuListener)
        slider.attachFragmentManager(activity.supportFragmentManager)
        return slider
    }

    /**
     * A touch pad sized 0.35 with the same width/height correction as the other square controls,
     * and with touch input turned on.
     */
    fun addTouchPad(): TouchPadView {
        hasUnsavedChanges = true
        val ratio = layoutContainer.width.toFloat() / layoutContainer.height
        val control =
            TouchPadView(activity, "Touch pad", 0.2f, 0.0f, 0.35f, 0.35f * ratio)
        control.setBackgroundResource(DrawableRes.touchPadBackground)
        control.setOnCreateContextMenuListener(contextMenuListener)
        control.`setTouchEnabled$core_release`(true)
        layoutContainer.addControl(control)
        control.attachFragmentManager(activity.supportFragmentManager)
        return control
    }

    /**
     * Builds a VolumeController with a transparent background, corrected by the width/height ratio
     * like the other square controls.
     */
    fun addBlankControl(): VolumeController {
        hasUnsavedChanges = true
        val ratio = layoutContainer.width.toFloat() / layoutContainer.height
        val control =
            VolumeController(activity, 0.15f, 0.1f, 0.65f, 0.65f * ratio)
        control.setBackgroundColor(Color.TRANSPARENT)
        control.setOnCreateContextMenuListener(contextMenuListener)
        layoutContainer.addControl(control)
        control.attachFragmentManager(activity.supportFragmentManager)
        return control
    }

    /**
     * Acts only outside edit mode and uses the first PhysicalButton whose keyCode matches.
     * ACTION_DOWN sends downInputs and ACTION_UP sends upInputs. Any other action, or no match,
     * returns false so the caller can pass the event on.
     */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!layoutContainer.isEditMode()) {
            var pb: PhysicalButton? = null
            var list: List<BaseInput>? = null
            for (component in layoutContainer.mPhysicalButtonList) {
                if (component.keyCode == event.keyCode) {
                    pb = component
                    break
                }
            }
            if (pb != null) {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> list = pb.downInputs
                    KeyEvent.ACTION_UP -> list = pb.upInputs
                }
                if (list != null) {
                    pb.sendInputs(list)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Handles only request code 1 with RESULT_OK, and returns when the intent has no data.
     */
    fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == Activity.RESULT_OK && requestCode == 1 -> {
                val uri = data?.data ?: return
                var ins: InputStream? = context.contentResolver.openInputStream(uri)
                // Decoding runs on the Default dispatcher. It makes a bounds-only pass, picks
                // inSampleSize for a 256x256 target, then reopens the stream because the first one
                // was consumed. With inSampleSize 4, BitmapFactory decodes at a quarter of the
                // width and height.
                CoroutineScope(Dispatchers.Default).launch {
                    // First pass reads only the bounds to choose a sample size, then the stream is reopened
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeStream(ins, null, options)
                    ins?.close()
                    options.inSampleSize =
                        BitmapUtils.calculateInSampleSize(options, 256, 256)
                    options.inJustDecodeBounds = false
                    ins = withContext(Dispatchers.IO) {
                        context.contentResolver.openInputStream(uri)
                    }
                    val src = BitmapFactory.decodeStream(ins, null, options)
                    ins?.close()
                    if (src != null) {
                        val result =
                            BitmapUtils.scaleBitmap(src, 256, 256)
                        // The field and the view are updated on the main dispatcher. If the dialog
                        // is no longer showing, the bitmap is only stored for the next saveLayout
                        // call.
                        CoroutineScope(Dispatchers.Main).launch {
                            iconBitmap = result
                            if (dialog?.isShowing == true) {
                                dialog?.findViewById<ImageView>(ViewIds.layoutIcon)?.let { imageView ->
                                    imageView.clearColorFilter()
                                    imageView.setImageBitmap(iconBitmap)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the layout dirty as soon as the dialog opens, before anything is changed, and shows
     * the setup list under a fixed fragment tag.
     */
    fun showPhysicalButtonsSetup() {
        hasUnsavedChanges = true
        val dlg = PhysicalButton.PhysicalButtonListFragment.factory.create(layoutContainer)
        dlg.show(activity.supportFragmentManager, "physical_buttons_setup_dlg")
    }

    fun onSaveRequested() {
        // Refuses to save when every page has no controls and there are no physical buttons. all()
        // on an empty page list is true, so that case is refused too.
        if (layoutContainer.pageList.all { it.controls.isEmpty() } && layoutContainer.mPhysicalButtonList.isEmpty()) {
            Toast.makeText(activity, StringIds.emptyLayout, Toast.LENGTH_LONG).show()
            return
        }
        showSaveDialog(false)
    }

    /**
     * Flips edit mode, and handleKeyEvent only forwards keys while it is off.
     */
    fun toggleLayoutLock() {
        layoutContainer.setEditMode(!layoutContainer.isEditMode())
    }

    companion object {
        /**
         * Decodes a 256x256-sampled bitmap on the Default dispatcher and delivers it on Main. When
         * decoding returns null, the listener is never called.
         */
        fun loadIcon(context: Context, uri: Uri, iconLoadedListener: OnIconLoadedListener) {
            CoroutineScope(Dispatchers.Default).launch {
                val targetBitmap =
                    BitmapUtils.decodeSampledUri(context, uri, 256, 256)
                if (targetBitmap != null) {
                    CoroutineScope(Dispatchers.Main).launch {
                        iconLoadedListener.onIconLoaded(targetBitmap)
                    }
                }
            }
        }
    }
}
