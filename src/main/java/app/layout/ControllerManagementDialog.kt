/*
 * Shows and edits controller settings: a vibration toggle and two player-slot spinners saved to
 * the default SharedPreferences, two switches kept in step with the DeviceManager profile, and two
 * five-column grids of plugged-in devices. On view creation an IO coroutine reads the profile,
 * then the plugged-in config, retrying each up to five times on timeout, and posts the results to
 * the main thread. configBytes is the shared state: both DeviceAdapter instances read their count
 * from it, byte 1 for the xbox grid and byte 4 for the dinput grid. Every refresh replaces it,
 * notifies both grids and passes it to listener. Tapping a grid cell opens a confirmation alert
 * whose confirm action changes the devices and then reads the config again.
 */
package app.layout

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.binding.SettingsFormBinding
import app.gamepad.DeviceManager
import app.gamepad.JoystickStateSender
import app.gamepad.X360Report
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.concurrent.TimeoutException

class ControllerManagementDialog : DialogFragment() {

    /**
     * Set in onCreateView; creation code reads it with !!, while later callbacks use ?. so they do
     * nothing once it is null.
     */
    var binding: SettingsFormBinding? = null
        private set
    /**
     * Treated as valid only when it holds exactly 5 bytes; any other size, or null, gives empty
     * grids and makes cell clicks do nothing.
     */
    var configBytes: ByteArray? = null
    /**
     * The one DeviceManager this dialog uses for the profile, the device list and every add or
     * remove, always called from IO coroutines.
     */
    private val controller = DeviceManager()
    /**
     * Holds the outer loading coroutine so onDismiss can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * True only while a switch is being turned back after a failed profile update, so the listener
     * fired by that reset returns early instead of sending another update.
     */
    private var restoringSwitch = false

    /**
     * Called on the main thread with each new config, after configBytes is replaced and both grids
     * are notified.
     */
    interface ControllerDataListener {
        fun onConfigReceived(config: ByteArray)
    }

    var listener: ControllerDataListener? = null

    companion object {
        /**
         * Gives the fragment an empty argument bundle and the DialogTheme style; no other setup is
         * done here.
         */
        fun newInstance(): ControllerManagementDialog {
            val fragment = ControllerManagementDialog()

            fragment.arguments = Bundle()
            fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme)
            return fragment
        }
    }

    /**
     * The button only closes the dialog, which in turn runs onDismiss and cancels loading.
     */
    private fun onAddClick(v: View) {
        dismiss()
    }

    /**
     * Stores the new switch state under the same key onCreateView reads; apply() writes in the
     * background, and buttonView is not used.
     */
    private fun saveVibrationSetting(prefs: SharedPreferences, buttonView: CompoundButton, isChecked: Boolean) {
        with(prefs.edit()) {
            putBoolean("enable_controller_vibration", isChecked)
            apply()
        }
    }

    /**
     * Cancels the outer load job so its retry loops stop once the dialog is gone.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        loadJob?.cancel()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated first, because every line below, including the coroutine, reads this binding.
        binding = SettingsFormBinding.inflate(inflater, container, false)

        binding!!.button.setOnClickListener(::onAddClick)
        val context = this.context
        // All widget wiring needs a Context, so none of it runs when the fragment is detached; the
        // load coroutine below starts either way.
        context?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(it)
            // Vibration defaults to on when nothing is saved yet.
            binding!!.switchTwo.isChecked = prefs.getBoolean("enable_controller_vibration", true)
            binding!!.switchTwo.setOnCheckedChangeListener { buttonView, isChecked ->
                saveVibrationSetting(prefs, buttonView, isChecked)
            }
            // Each spinner shows its saved slot, defaulting to position 0, the "none" entry;
            // setSelection may fire the select listener, which stores the same value again and
            // passes it to the report class.
            binding!!.spinnerSecond.adapter = PlayerSlotAdapter(it)
            binding!!.spinnerSecond.onItemSelectedListener = XboxPlayerSelectListener(prefs)
            binding!!.spinnerSecond.setSelection(prefs.getInt("xbox_player_id", 0))
            binding!!.spinner.adapter = PlayerSlotAdapter(it)
            binding!!.spinner.onItemSelectedListener = DinputPlayerSelectListener(prefs)
            binding!!.spinner.setSelection(prefs.getInt("dinput_player_id", 0))
            // The flag picks the count byte: true makes the list grid read byte 1 (xbox), false
            // makes recyclerView read byte 4 (dinput).
            binding!!.list.layoutManager =
                GridLayoutManager(it, 5)
            binding!!.list.adapter = DeviceAdapter(true)
            binding!!.recyclerView.layoutManager = GridLayoutManager(it, 5)
            binding!!.recyclerView.adapter = DeviceAdapter(false)
        }
        // Captured once so the coroutine lambdas can reach the views without !!.
        val currentBinding = binding!!
        loadJob = GlobalScope.launch(Dispatchers.IO) {
            // Retry loop: a TimeoutException goes on to the next of five tries, while success, a
            // null result or an IOException ends the loop at once.
            for (i in 0 until 5) {
                try {
                    val uProfile = controller.getProfile()
                    if (uProfile != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            // A two-element profile sets switchThree from index 0 and switchOne
                            // from index 1. Listeners are attached only after this, so the initial
                            // values do not send an update; they are attached even if the size is
                            // not 2.
                            if (uProfile.size == 2) {
                                binding?.switchThree?.isChecked = uProfile[0]
                                binding?.switchOne?.isChecked = uProfile[1]
                            }
                            // Each toggle sends both switch states to the device. If it throws
                            // IOException, the switch is turned back on the main thread with
                            // restoringSwitch set, so the reset does not send again.
                            currentBinding.switchThree.setOnCheckedChangeListener { buttonView, isChecked ->
                                Log.e("ds", "x360UnplugSwitch setOnCheckedChangeListener, $isChecked")
                                if (restoringSwitch) return@setOnCheckedChangeListener
                                GlobalScope.launch(Dispatchers.IO) {
                                    try {
                                        controller.updateProfile(isChecked, currentBinding.switchOne.isChecked)
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        GlobalScope.launch(Dispatchers.Main) {
                                            restoringSwitch = true
                                            buttonView.isChecked = !isChecked
                                            restoringSwitch = false
                                        }
                                    }
                                }
                            }
                            // Mirror of the handler above: this switch supplies the second
                            // argument and switchThree's current state supplies the first.
                            currentBinding.switchOne.setOnCheckedChangeListener { buttonView, isChecked ->
                                Log.e("ds", "dinputUnplugSwitch setOnCheckedChangeListener, $isChecked")
                                if (restoringSwitch) return@setOnCheckedChangeListener
                                GlobalScope.launch(Dispatchers.IO) {
                                    try {
                                        controller.updateProfile(currentBinding.switchThree.isChecked, isChecked)
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        GlobalScope.launch(Dispatchers.Main) {
                                            restoringSwitch = true
                                            buttonView.isChecked = !isChecked
                                            restoringSwitch = false
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached after any answer, null included, so only a timeout leads to another
                    // try.
                    break
                } catch (e: TimeoutException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
            // Runs only after the profile loop ends, so the two device reads never overlap; same
            // retry rules.
            for (i in 0 until 5) {
                try {
                    val config = controller.getPluggedInDevices()
                    if (config != null) {
                        // configBytes is written on the main thread, the same thread the adapters
                        // read it on, so a bind never sees a half-done update.
                        GlobalScope.launch(Dispatchers.Main) {
                            configBytes = config
                            currentBinding.list.adapter?.notifyDataSetChanged()
                            currentBinding.recyclerView.adapter?.notifyDataSetChanged()
                            listener?.onConfigReceived(config)
                        }
                    }
                    break
                } catch (e: TimeoutException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                    break
                }
            }
        }
        return binding!!.root
    }

    /**
     * Position 0–4 from PlayerSlotAdapter is both saved and passed straight to
     * X360Report.setPlayerSlot, so the report's slot changes the moment the user picks it.
     */
    private class XboxPlayerSelectListener(private val prefs: SharedPreferences) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(prefs.edit()) {
                putInt("xbox_player_id", position)
                X360Report.setPlayerSlot(position)
                apply()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Same as the xbox listener, but it writes the dinput key and sets the slot on
     * JoystickStateSender.
     */
    private class DinputPlayerSelectListener(private val prefs: SharedPreferences) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            with(prefs.edit()) {
                putInt("dinput_player_id", position)
                JoystickStateSender.setPlayerSlot(position)
                apply()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Always five rows, "none" and then players one to four. getItem and getItemId return
     * constants, so only the position carries meaning.
     */
    inner class PlayerSlotAdapter(private val context: Context) : BaseAdapter() {

        override fun getCount(): Int {
            return 5
        }

        override fun getItem(position: Int): Any {
            return 0
        }

        override fun getItemId(position: Int): Long {
            return 0L
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses convertView when given; it is inflated with no parent, so the layout's root
            // layout params are not applied.
            val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.playerSlot, null)
            val textView = view.findViewById<TextView>(R.id.itemText)
            when (position) {
                0 -> textView.text = getString(R.string.playerNone)
                1 -> textView.text = getString(R.string.playerOne)
                2 -> textView.text = getString(R.string.playerTwo)
                3 -> textView.text = getString(R.string.playerThree)
                4 -> textView.text = getString(R.string.playerFour)
            }
            return view
        }
    }

    /**
     * One adapter per grid; xbox decides whether byte 1 or byte 4 of configBytes is the device
     * count used for binding, sizing and clicks.
     */
    inner class DeviceAdapter(private val xbox: Boolean) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>(), View.OnClickListener {

        inner class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.icon)
            val removeButton: ImageView = itemView.findViewById(R.id.remove)
        }

        /**
         * With count n, cells below n show the plugged icon and a remove button, and cell n shows
         * the active-slot icon without one. For n = 2, cells 0 and 1 are plugged and cell 2 is the
         * add slot.
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            val bytes = configBytes
            if (bytes != null && bytes.size == 5) {
                if (xbox) {
                    if (position == bytes[1].toInt()) {
                        holder.icon.setImageResource(R.drawable.slotActive)
                        holder.removeButton.visibility = View.GONE
                        return
                    } else if (position < bytes[1]) {
                        holder.icon.setImageResource(R.drawable.xboxPlugged)
                        holder.removeButton.visibility = View.VISIBLE
                        return
                    }
                } else {
                    if (position == bytes[4].toInt()) {
                        holder.icon.setImageResource(R.drawable.slotActive)
                        holder.removeButton.visibility = View.GONE
                        return
                    } else if (position < bytes[4]) {
                        holder.icon.setImageResource(R.drawable.dinputPlugged)
                        holder.removeButton.visibility = View.VISIBLE
                    }
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): DeviceViewHolder {
            // Clicks on every cell go to this adapter's onClick, which finds the position from the
            // grid.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.deviceItem, parent, false)
            view.setOnClickListener(this)
            return DeviceViewHolder(view)
        }

        /**
         * Adds one extra cell for the add slot only while the count is below 4. For example, a
         * count of 2 gives 3 cells, while a count of 4 gives 4 plugged cells and no add slot.
         */
        override fun getItemCount(): Int {
            val bytes = configBytes
            if (bytes == null || bytes.size != 5) {
                return 0
            }
            val total = (if (xbox) bytes[1] else bytes[4]).toInt()
            return if (total >= 4) total else (total + 1)
        }

        /**
         * Rebuilds the whole device list with one more xbox device: type value 3 for indexes
         * 0..xbox (xbox + 1 entries), then type value 2 for 0 until dinput. For xbox = 1 and
         * dinput = 2 that adds (3,0), (3,1), (2,0), (2,1). Only the apply and re-read sit inside
         * the try.
         */
        private fun confirmXboxAdd(d: ControllerManagementDialog, xbox: Byte, dinput: Byte, dialog: DialogInterface, which: Int) {
            GlobalScope.launch(Dispatchers.IO) {
                d.controller.clearDevices()
                for (i in 0..xbox) {
                    d.controller.addDevice(DeviceManager.DeviceMeta(
                        3,
                        i.toByte()
                    ))
                }
                for (i in 0 until dinput) {
                    d.controller.addDevice(DeviceManager.DeviceMeta(
                        2,
                        i.toByte()
                    ))
                }
                try {
                    d.controller.applyDevices()
                    val config = d.controller.getPluggedInDevices()
                    if (config != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            configBytes = config
                            binding?.list?.adapter?.notifyDataSetChanged()
                            binding?.recyclerView?.adapter?.notifyDataSetChanged()
                            listener?.onConfigReceived(config)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Does nothing; the alert closes itself when the button is pressed.
         */
        private fun dismissXboxAdd(dialog: DialogInterface, which: Int) {
        }

        /**
         * Always asks for the single pair (3, 1) to be removed, whatever cell was tapped, then
         * shows the config returned by that call.
         */
        private fun confirmXboxRemove(d: ControllerManagementDialog, dialog: DialogInterface, which: Int) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val config = d.controller.removePluggedInDevice(arrayOf(Pair<Byte, Byte>(
                        3,
                        1
                    )))
                    if (config != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            configBytes = config
                            binding?.list?.adapter?.notifyDataSetChanged()
                            binding?.recyclerView?.adapter?.notifyDataSetChanged()
                            listener?.onConfigReceived(config)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        private fun dismissXboxRemove(dialog: DialogInterface, which: Int) {
        }

        /**
         * Mirror of confirmXboxAdd: xbox entries keep their count (0 until xbox) while dinput
         * gains one (0..dinput). For xbox = 1 and dinput = 2 that adds (3,0), (2,0), (2,1), (2,2).
         */
        private fun confirmDinputAdd(d: ControllerManagementDialog, xbox: Byte, dinput: Byte, dialog: DialogInterface, which: Int) {
            GlobalScope.launch(Dispatchers.IO) {
                d.controller.clearDevices()
                for (i in 0 until xbox) {
                    d.controller.addDevice(DeviceManager.DeviceMeta(
                        3,
                        i.toByte()
                    ))
                }
                for (i in 0..dinput) {
                    d.controller.addDevice(DeviceManager.DeviceMeta(
                        2,
                        i.toByte()
                    ))
                }
                try {
                    d.controller.applyDevices()
                    val config = d.controller.getPluggedInDevices()
                    if (config != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            configBytes = config
                            binding?.list?.adapter?.notifyDataSetChanged()
                            binding?.recyclerView?.adapter?.notifyDataSetChanged()
                            listener?.onConfigReceived(config)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        private fun dismissDinputAdd(dialog: DialogInterface, which: Int) {
        }

        /**
         * Same as the xbox remove, with the pair (2, 1).
         */
        private fun confirmDinputRemove(d: ControllerManagementDialog, dialog: DialogInterface, which: Int) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val config = d.controller.removePluggedInDevice(arrayOf(Pair<Byte, Byte>(
                        2,
                        1
                    )))
                    if (config != null) {
                        GlobalScope.launch(Dispatchers.Main) {
                            configBytes = config
                            binding?.list?.adapter?.notifyDataSetChanged()
                            binding?.recyclerView?.adapter?.notifyDataSetChanged()
                            listener?.onConfigReceived(config)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        private fun dismissDinputRemove(dialog: DialogInterface, which: Int) {
        }

        /**
         * Maps the tapped cell to its adapter position in this adapter's own grid. A position
         * equal to the count opens an add alert, a smaller one opens a remove alert, and anything
         * else closes without showing an alert.
         */
        override fun onClick(caller: View) {
            val context = this@ControllerManagementDialog.context
            if (context == null) {
                return
            }
            val bytes = configBytes
            if (bytes != null && bytes.size == 5) {
                // Counts are read when the cell is tapped, and the add handlers rebuild from these
                // values, not from a later configBytes.
                val xbox = bytes[1]
                val dinput = bytes[4]
                var builder: AlertDialog.Builder
                var negativeListener: DialogInterface.OnClickListener
                if (this.xbox) {
                    val position = binding?.list?.getChildAdapterPosition(caller) ?: return
                    if (position == xbox.toInt()) {
                        builder = AlertDialog.Builder(context).setTitle(R.string.controllerManagement).setMessage(R.string.addXboxConfirm).setPositiveButton(R.string.confirm) { dialog, which ->
                            this@DeviceAdapter.confirmXboxAdd(this@ControllerManagementDialog, xbox, dinput, dialog, which) }
                        negativeListener = DialogInterface.OnClickListener { dialog, which ->
                            this@DeviceAdapter.dismissXboxAdd(dialog, which) }
                    } else if (position < xbox) {
                        builder = AlertDialog.Builder(context).setTitle(R.string.controllerManagement).setMessage(R.string.removeXboxConfirm).setPositiveButton(R.string.confirm) { dialog, which ->
                            this@DeviceAdapter.confirmXboxRemove(this@ControllerManagementDialog, dialog, which) }
                        negativeListener = DialogInterface.OnClickListener { dialog, which ->
                            this@DeviceAdapter.dismissXboxRemove(dialog, which) }
                    } else {
                        return
                    }
                } else {
                    val position = binding?.recyclerView?.getChildAdapterPosition(caller) ?: return
                    if (position == dinput.toInt()) {
                        builder = AlertDialog.Builder(context).setTitle(R.string.controllerManagement).setMessage(R.string.addDinputConfirm).setPositiveButton(R.string.confirm) { dialog, which ->
                            this@DeviceAdapter.confirmDinputAdd(this@ControllerManagementDialog, xbox, dinput, dialog, which) }
                        negativeListener = DialogInterface.OnClickListener { dialog, which ->
                            this@DeviceAdapter.dismissDinputAdd(dialog, which) }
                    } else if (position < dinput) {
                        builder = AlertDialog.Builder(context).setTitle(R.string.controllerManagement).setMessage(R.string.removeDinputConfirm).setPositiveButton(R.string.confirm) { dialog, which ->
                            this@DeviceAdapter.confirmDinputRemove(this@ControllerManagementDialog, dialog, which) }
                        negativeListener = DialogInterface.OnClickListener { dialog, which ->
                            this@DeviceAdapter.dismissDinputRemove(dialog, which) }
                    } else {
                        return
                    }
                }
                // Cancel uses the matching empty dismiss handler, so it only closes the alert.
                builder.setNegativeButton(R.string.cancel, negativeListener).create().show()
            }
        }
    }

}
