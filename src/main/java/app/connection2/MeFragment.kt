/*
 * Builds the account-and-connection screen: onCreateView inflates DetailScreenBinding, wires click
 * handlers and observes the service's connectionMode and user LiveData, so updateConnectionState
 * and updateUserInfo redraw the header, status and buttons whenever either changes. During
 * onCreate, a nested toolbar fragment is pushed into the host MainActivity's MToolbar. An inner
 * ItemAdapter fills the list with up to six fixed rows, and AdManager.isAdFree and isVipActive
 * decide which of them show. Disconnect, logout, profile refresh and exit start service calls on
 * GlobalScope background dispatchers, so the fragment does not wait for them. The binding field is
 * set only at the end of onCreateView, and onActivityResult reads it.
 */
package app.connection2

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.DetailScreenBinding
import main.MainActivity
import model.UserAccount
import com.zenrimex.core.SettingsActivity
import com.zenrimex.core.ui.about.AboutActivity
import com.zenrimex.core.ui.connection.ConnectToPCActivity
import com.zenrimex.core.ui.login.LoginActivity
import com.zenrimex.ui.MToolbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * A [Fragment] showing the connection state, the signed-in user and a list of app entries.
 */
class MeFragment : Fragment() {

    /**
     * Lets onActivityResult reach the views. It stays null until onCreateView has finished and is
     * never cleared here.
     */
    private var binding: DetailScreenBinding? = null
    /**
     * ItemAdapter's click handler uses this list to turn a clicked view back into a position, and
     * updateUserInfo uses it to rebind the rows.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Content placed in the host toolbar while this fragment is created. It only inflates
     * fragment_me_toolbar and keeps no state.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(
                R.layout.fragment_me_toolbar,
                container, false)
        }

        companion object Factory {
            fun newInstance(): PlaceholderFragment {
                return PlaceholderFragment().apply {
                    arguments = Bundle().apply { }
                }
            }
        }
    }

    /**
     * Only RESULT_OK is handled, and the request code is not checked. The user part is redrawn
     * from the service's current user value, separately from the LiveData observer.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val user = com.zenrimex.network.ConnectionMaintainService.connectionEvents.user.value
            // Returns early if the view has not been created, since binding is assigned only at
            // the end of onCreateView.
            val binding = binding ?: return
            if (user?.name.isNullOrBlank()) {
                binding.headerText.text = "M"
                binding.statusText.text = getString(R.string.not_log_in)
                binding.secondaryButton.visibility = View.GONE
                binding.actionButton.visibility = View.GONE
            }
            else {
                binding.statusText.text = user?.name
                // The header shows the first character of the name, e.g. "Ana" gives "A". The
                // blank check above guarantees that this character exists.
                binding.headerText.text = user?.name?.get(0)?.toString()
                binding.secondaryButton.visibility = View.VISIBLE
                binding.actionButton.visibility = View.VISIBLE
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast makes this a no-op under any other host activity. A fresh
        // PlaceholderFragment is passed to showFragment under the tag me_toolbar_fg.
        val activity = activity as? MainActivity
        activity?.run {
            val toolbar = findViewById<MToolbar>(R.id.toolbar)
            toolbar?.showFragment(this, PlaceholderFragment.newInstance(), "me_toolbar_fg")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val mBinding = DetailScreenBinding.inflate(inflater, container, false)
        mBinding.fragment = this
        // The observer is bound to viewLifecycleOwner, so it stops with the view. LiveData also
        // delivers the current value once the observer becomes active, which draws the initial
        // state.
        com.zenrimex.network.ConnectionMaintainService.connectionMode.observe(viewLifecycleOwner) {
            updateConnectionState(mBinding, this, it)
        }
        val context = activity
        // Without an attached activity, the list gets no layout manager or adapter and shows
        // nothing.
        if (context != null) {

            recyclerView = mBinding.itemsList
            val layoutManager = LinearLayoutManager(context)
            recyclerView?.layoutManager = layoutManager

            val divider = DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL
            )
            recyclerView?.addItemDecoration(divider)

            recyclerView?.adapter = ItemAdapter()
        }

        mBinding.statusText.setOnClickListener(::openLogin)
        com.zenrimex.network.ConnectionMaintainService.connectionEvents.user.observe(viewLifecycleOwner) {
            updateUserInfo(mBinding, this, it)
        }

        mBinding.secondaryButton.setOnClickListener(::showLogoutDialog)
        mBinding.actionButton.setOnClickListener(::reconnect)
        // Assigned last, so onActivityResult sees either null or a fully wired binding.
        binding = mBinding

        return mBinding.root
    }

    /**
     * The UDP, Bluetooth and RTC buttons all use this confirmation. Only the yes button acts.
     */
    private fun showDisconnectDialog(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(R.string.prompt)
                .setMessage(R.string.disconnect_confirm)
                .setPositiveButton(R.string.yes) { dialog, button -> disconnectConnection(context, dialog, button) }
                .setNegativeButton(R.string.no, this::onDisconnectCancelled)
                .create()
                .show()
    }

    private fun disconnectConnection(context: Context, dialog: DialogInterface, button: Int) {
        // cleanUp runs on the IO dispatcher in GlobalScope, so it is not cancelled with the
        // fragment. The dialog and button arguments are unused.
        GlobalScope.launch(Dispatchers.IO) {
            com.zenrimex.network.ConnectionMaintainService.cleanUp(context)
        }
    }

    private fun onDisconnectCancelled(dialog: DialogInterface, button: Int) {

    }


    /**
     * Picks the icon, header text, and the first button's label and click handler from the
     * service's current connectionMode value; the connectionType argument is not read. UDP,
     * Bluetooth and RTC show the station icon and a disconnect button, while DISCONNECT shows the
     * logo and a button that opens ConnectToPCActivity. Any other value, including null, leaves
     * the views unchanged.
     */
    private fun updateConnectionState(binding: DetailScreenBinding, fragment: MeFragment, connectionType: com.zenrimex.network.ConnectionType?) {
        when(com.zenrimex.network.ConnectionMaintainService.connectionMode.value) {
            com.zenrimex.network.ConnectionType.UDP -> {
                binding.iconImage.setImageResource(R.drawable.station)

                binding.headerText.text = com.zenrimex.network.ConnectionMaintainService.localConnection?.server?.name
                binding.firstButton.text = fragment.getString(R.string.disconnect)
                binding.firstButton.setOnClickListener(fragment::onUdpClick)
            }
            com.zenrimex.network.ConnectionType.BLUETOOTH -> {
                // With no bluetoothConnection, the whole branch returns and the views keep their
                // previous content.
                val connection = com.zenrimex.network.ConnectionMaintainService.bluetoothConnection
                    ?: return
                binding.iconImage.setImageResource(R.drawable.station)
                binding.headerText.text = connection.deviceName
                binding.firstButton.text = fragment.getString(R.string.disconnect)
                binding.firstButton.setOnClickListener(fragment::onBluetoothClick)
            }
            com.zenrimex.network.ConnectionType.RTC -> {
                binding.iconImage.setImageResource(R.drawable.station)
                binding.firstButton.text = fragment.getString(R.string.disconnect)
                // Falls back to "Remote PC" when there is no primary session or it has no alias.
                binding.headerText.text = com.zenrimex.network.ConnectionMaintainService.primarySession?.alias ?: "Remote PC"
                binding.firstButton.setOnClickListener(fragment::onRtcClick)
            }
            com.zenrimex.network.ConnectionType.DISCONNECT -> {
                binding.iconImage.setImageResource(R.drawable.logo)
                binding.headerText.text = fragment.getString(R.string.not_connected)
                binding.firstButton.text = fragment.getString(R.string.connect_from_wifi)
                binding.firstButton.setOnClickListener(fragment::openConnectToPc)
            }
            else -> {}
        }
    }

    private fun openConnectToPc(view: View) {
        startActivity(Intent(activity, ConnectToPCActivity::class.java))
    }

    private fun onUdpClick(view: View) {
        // Exits while the fragment is detached. Otherwise context is non-null for the !! on the
        // next line.
        context ?: return
        showDisconnectDialog(context!!)
    }

    private fun onBluetoothClick(view: View) {
        context ?: return
        showDisconnectDialog(context!!)
    }

    private fun onRtcClick(view: View) {
        context ?: return
        showDisconnectDialog(context!!)
    }

    /**
     * Starts LoginActivity for a result with request code 0, but only when hasUserName() is false,
     * so the tap does nothing for a signed-in user. The result arrives in onActivityResult.
     */
    private fun openLogin(view: View) {

        if (!com.zenrimex.network.ConnectionMaintainService.connectionEvents.hasUserName()) {
            startActivityForResult(Intent(activity, LoginActivity::class.java), 0)
        }

    }

    /**
     * Name and email come from the service's current user value, while vipExpireTime comes from
     * the user argument. With no name, only statusText stays visible, showing not_log_in. With a
     * name, the status area is chosen in this order: ad-free hides status and hint, an active VIP
     * shows "VIP" with the expiry, and anything else shows the user label.
     */
    private fun updateUserInfo(binding: DetailScreenBinding, fragment: MeFragment, user: UserAccount?) {
        val userName = com.zenrimex.network.ConnectionMaintainService.connectionEvents.user.value?.name
        if (userName.isNullOrBlank()) {
            binding.headerText.text = ""
            binding.statusText.text = getString(R.string.not_log_in)
            binding.secondaryButton.visibility = View.GONE
            binding.actionButton.visibility = View.GONE
            binding.hintText.visibility = View.GONE
            binding.detailText.visibility = View.GONE
            binding.subtitleText.visibility = View.GONE
            binding.statusText.visibility = View.VISIBLE
        }
        else {
            binding.detailText.text = userName
            binding.subtitleText.text = com.zenrimex.network.ConnectionMaintainService.connectionEvents.user.value?.email
            // A non-blank name has at least one character, so index 0 is in range.
            binding.headerText.text = userName[0].toString()
            binding.secondaryButton.visibility = View.VISIBLE
            binding.actionButton.visibility = View.VISIBLE
            binding.detailText.visibility = View.VISIBLE
            binding.subtitleText.visibility = View.VISIBLE
            if (AdManager.isAdFree(activity)) {
                binding.hintText.visibility = View.GONE
                binding.statusText.visibility = View.GONE
            }
            else if (com.zenrimex.network.ConnectionMaintainService.connectionEvents.isVipActive) {
                // This user has premium
                val expireTime = user?.vipExpireTime
                // When VIP is active but no expiry is present, the status and hint views keep
                // their earlier text and visibility.
                if (expireTime != null) {
                    binding.statusText.visibility = View.VISIBLE
                    binding.statusText.text ="VIP"

                    // The value is read as milliseconds since the epoch and formatted in the
                    // default locale's date-time style.
                    val time = Date(expireTime.toLong())
                    val df = SimpleDateFormat.getDateTimeInstance()

                    val hintText = fragment.getString(R.string.purchase_expire_at)+ " : " + df.format(time)
                    binding.hintText.text = hintText
                    binding.hintText.visibility = View.VISIBLE
                }
            }
            else {
                binding.statusText.visibility = View.VISIBLE
                binding.statusText.text = fragment.getString(R.string.user)
                binding.hintText.visibility = View.GONE

            }
        }
        // Row count and row content depend on isAdFree and isVipActive, so the whole list is
        // rebound after every user change.
        recyclerView?.adapter?.notifyDataSetChanged()
    }

    private fun showLogoutDialog(view: View) {
        context?:return
        AlertDialog.Builder(context!!)
                .setTitle(R.string.prompt)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.yes, this::logout)
                .setNegativeButton(R.string.no, this::onLogoutCancelled)
                .create()
                .show()
    }

    private fun logout(di: DialogInterface, i: Int) {
        // Launched on the IO dispatcher and not awaited; the dialog closes at once.
        GlobalScope.launch(Dispatchers.IO){
            com.zenrimex.network.ConnectionMaintainService.connectionEvents.logout()
        }


    }
    private fun onLogoutCancelled(di: DialogInterface, i: Int) {

    }
    private fun reconnect(view: View) {
        // Does nothing while hasActiveCalls() returns true.
        if (!com.zenrimex.network.ConnectionMaintainService.connectionEvents.hasActiveCalls()) {

            GlobalScope.launch(Dispatchers.Default) {
                // Only an IOException is caught and printed. Any other exception from
                // getUserProfile leaves the coroutine.
                try {
                    com.zenrimex.network.ConnectionMaintainService.connectionEvents.getUserProfile()

                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Models a fixed menu of logical rows 0 to 5 and hides a prefix of them. getItemCount drops
     * rows from the top, and onBindViewHolder and onItemClick add the same offset back to the
     * adapter position.
     */
    inner class ItemAdapter: RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

        /**
         * Holds the icon and the text of one list item.
         */
        inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.icon)
            val text: TextView= view.findViewById(R.id.text)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // Create a new view, which defines the UI of the list item
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_list_item_1, parent, false)
            // Each created view gets one listener, and the position is looked up at click time, so
            // a recycled view still maps to its current row.
            view.setOnClickListener(this::onItemClick)

            return ItemViewHolder(view)
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            // Ad-free hides two leading rows (4 items), active VIP hides one (5), and otherwise
            // all 6 show. Ad-free is checked first, so it wins when both hold.
            return if (AdManager.isAdFree(context)) 4
            else if (com.zenrimex.network.ConnectionMaintainService.connectionEvents.isVipActive) 5 else 6
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Shifted by the number of hidden rows. For example, when ad-free, position 0 becomes
            // 2 (settings); with VIP, 0 becomes 1; otherwise the position is unchanged.
            var finalPosition = holder.adapterPosition
            finalPosition = if (AdManager.isAdFree(context)) finalPosition + 2
            else if (com.zenrimex.network.ConnectionMaintainService.connectionEvents.isVipActive) finalPosition + 1
            else finalPosition

            //vip,sensors,
            val context = context?: return
            when (finalPosition) {
                0 -> {
                    // Rows 0 and 1 tint both the icon and the text red.
                    val vipRed = ContextCompat.getColor(context, R.color.red)
                    holder.icon.setColorFilter(vipRed)
                    holder.icon.setImageResource(R.drawable.diamond)
                    holder.text.setTextColor(vipRed)
                    holder.text.setText(R.string.become_vip)
                }
                1 -> {

                    val vipRed = ContextCompat.getColor(context, R.color.red)
                    holder.icon.setColorFilter(vipRed)
                    holder.icon.setImageResource(R.drawable.handshake)
                    holder.text.setTextColor(vipRed)
                    holder.text.setText(R.string.use_sensor)
                }
                2 -> {
                    holder.icon.setImageResource(R.drawable.settings)
                    holder.text.setText(R.string.settings)

                }

                3 -> {
                    holder.icon.setImageResource(R.drawable.info)
                    holder.text.setText(R.string.about)

                }
                4 -> {

                    holder.icon.setImageResource(R.drawable.stop)
                    holder.text.setText(R.string.stop_server)
                }
                5 -> {

                    holder.icon.setImageResource(R.drawable.exit)
                    holder.text.setText(R.string.exit)
                }

            }
        }
            private fun onItemClick(view: View) {
                // Maps the clicked view back to its adapter position through the stored
                // recyclerView, and returns if that reference is null.
                val position = recyclerView?.getChildAdapterPosition(view) ?: return
                // Uses the same offsets as onBindViewHolder, so a row resolves to the index it was
                // bound with.
                val finalPosition = if (AdManager.isAdFree(context)) position + 2
                else if (com.zenrimex.network.ConnectionMaintainService.connectionEvents.isVipActive) position + 1
                else position
                context ?: return
                when (finalPosition) {
                    0 -> {
                        val activity = (activity as? MainActivity) ?: return
                        // If adController is null, the click does nothing. An empty
                        // InputController.Callback object is passed to attachSensors.
                        val controller = activity.adController

                        controller?.attachSensors(activity, object: InputController.Callback { })

                    }
                    1 -> (activity as? MainActivity)?.openPurchase()
                    2-> startActivity(Intent(activity, SettingsActivity::class.java))
                    3 -> startActivity(Intent(activity, AboutActivity::class.java))
                    4 -> {
                        val activity = activity ?: return
                        activity.startActivity(Intent(activity, ConnectToPCActivity::class.java))
                    }
                    5 -> {
                        // The activity is read inside the coroutine when it starts on the IO
                        // dispatcher, and cleanUp runs only if the activity is non-null at that
                        // moment. finish() below does not wait for it.
                        GlobalScope.launch(Dispatchers.IO) {
                            activity?.run { com.zenrimex.network.ConnectionMaintainService.cleanUp(this) }

                        }
                        activity?.finish()
                    }
                }

            }

        }






    /**
     * Creates the fragment with an empty arguments Bundle; nothing in this class reads arguments.
     */
    companion object Factory {
        fun newInstance(): MeFragment {
            return MeFragment().apply {
                arguments = Bundle().apply { }
            }
        }
    }

}
