/*
 * Hosts a bottom navigation bar that swaps five fragments in one container, plus a content area
 * that shows a connect prompt, a connected banner or an ad, depending on the connection mode
 * observed from ConnectionMaintainService. Volume key presses become broadcasts. The inner
 * receiver, registered in onCreate and unregistered in onDestroy, receives them and opens a media
 * dashboard dialog that hides itself after 3000 ms without a touch or key. promptView and
 * connectSuccessView are filled by inflateConnectView and cleared when a banner finishes. binding
 * is assigned near the end of onCreate, and the public helpers that read it do nothing while it is
 * null.
 */
package main

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import model.UserAccount
import app.binding.BottomNavScreenBinding
import app.connection.BluetoothChannel
import app.connection2.AdManager
import app.connection2.AnimationRes
import app.connection2.ConnectionActivity
import app.connection2.DrawableRes
import app.connection2.LayoutIds
import app.connection2.MeFragment
import app.connection2.StringIds
import app.connection2.StyleRes
import app.connection2.TouchPadFragment
import app.connection2.ToolbarFragment
import app.connection2.ViewIds
import app.blackboard.UtilityToolsFragment
import app.crypto.AndroidUtils
import app.crypto.FileUtils
import app.dialogs.ConfirmDialogFragment
import app.layout.LayoutsFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.core.ui.connection.ConnectToPCActivity
import com.zenrimex.layout.MediaDashboardView
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import game.devices.GameCenterFragment
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MainActivity : ConnectionActivity() {
    /**
     * Shake target inside the connect layout; null whenever that layout is not inflated, which
     * makes shakeView do nothing.
     */
    private var promptView: View? = null
    /**
     * Banner view inside the connect layout; starts invisible and is only shown by the fade-in in
     * showConnectedBanner.
     */
    private var connectSuccessView: View? = null
    /**
     * Runs the 2000 ms banner reset; onDestroy drops all of its pending callbacks so that the
     * reset cannot run after the activity is gone.
     */
    private val handler = Handler()
    /**
     * Item whose icon is currently drawn in its selected state; set only through
     * onNavItemSelected.
     */
    private var selectedMenuItem: MenuItem? = null

    /**
     * Created with the activity so that onCreate and onDestroy register and unregister the same
     * instance.
     */
    private val dashboardReceiver = MediaDashboardReceiver()

    /**
     * Null until the end of onCreate; showConnectedBanner, selectNavItem and toggleFullscreen
     * check it before use.
     */
    private var binding: BottomNavScreenBinding? = null

    /**
     * Swaps icons only when the item changes, so reselecting the current tab does nothing. On the
     * first call there is no previous item to reset.
     */
    private fun selectMenuItem(menuItem: MenuItem) {
        if (menuItem != selectedMenuItem) {
            selectedMenuItem?.let { updateMenuIcon(it, false) }
            updateMenuIcon(menuItem, true)
            selectedMenuItem = menuItem
        }
    }

    /**
     * inflate with a root attaches the layout and returns that root, so the lookups below search
     * the whole content area. Any ad or banner already there is removed first.
     */
    private fun inflateConnectView(contentLayout: ViewGroup) {
        contentLayout.removeAllViews()
        val connectView = layoutInflater.inflate(LayoutIds.connectViewLayout, contentLayout)
        promptView = connectView.findViewById<View>(ViewIds.shakeView)
        connectSuccessView = connectView.findViewById<View>(ViewIds.connectSuccessView)
        // Kept invisible but laid out, so the banner can later fade in without shifting the
        // prompt.
        connectSuccessView?.visibility = View.INVISIBLE
        connectView.findViewById<View>(ViewIds.connectButton).setOnClickListener { onConnectClick(it) }
    }

    /**
     * The clicked view is ignored; the button always opens the PC connection screen.
     */
    private fun onConnectClick(v: View?) {
        val intent = Intent(this@MainActivity, ConnectToPCActivity::class.java)
        startActivity(intent)
    }

    /**
     * For each known id, reuses the fragment found under its tag, or creates one, then replaces
     * the container. The touch pad tag must match the one used in onCreate, or a recreated
     * activity would stack a second instance. An unknown id commits an empty transaction.
     */
    private fun onNavItemSelected(item: MenuItem): Boolean {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        when (item.itemId) {
            ViewIds.navTouchPad -> {
                val touchPadFragment: TouchPadFragment =
                    fm.findFragmentByTag("touch_pad_fragment") as? TouchPadFragment
                        ?: TouchPadFragment.newInstance()
                transaction.replace(ViewIds.fragmentContainer, touchPadFragment, "touch_pad_fragment")
            }

            ViewIds.navGameCenter -> {
                val fragment: GameCenterFragment =
                    fm.findFragmentByTag("GameCenter") as? GameCenterFragment
                        ?: GameCenterFragment.newInstance()
                transaction.replace(ViewIds.fragmentContainer, fragment, "GameCenter")
            }

            ViewIds.navLayouts -> {
                val layoutsFragment: LayoutsFragment =
                    fm.findFragmentByTag("layout_fragment") as? LayoutsFragment
                        ?: LayoutsFragment.newInstance()
                transaction.replace(ViewIds.fragmentContainer, layoutsFragment, "layout_fragment")
            }

            ViewIds.navUtility -> {
                val utilityFragment: UtilityToolsFragment =
                    fm.findFragmentByTag("utility_fragment") as? UtilityToolsFragment
                        ?: UtilityToolsFragment.Factory.newInstance()
                transaction.replace(ViewIds.fragmentContainer, utilityFragment, "utility_fragment")
            }

            ViewIds.navMore -> {
                val meFragment: MeFragment =
                    fm.findFragmentByTag("more_fragment") as? MeFragment ?: MeFragment.newInstance()
                transaction.replace(ViewIds.fragmentContainer, meFragment, "more_fragment")
            }
        }
        // commit schedules the replacement rather than running it at once, so the fragment is not
        // attached yet when the icon is updated below.
        transaction.commit()
        selectMenuItem(item)
        // Returning true tells BottomNavigationView to show the item as selected.
        return true
    }

    /**
     * Tokens are saved on every account change. The content area is cleared only when ads are
     * enabled, a connection is up, and the first child's simple class name equals "AdView"
     * ignoring case.
     */
    private fun onServiceStateChanged(
        binding: BottomNavScreenBinding,
        it: UserAccount?
    ) {
        ConnectionMaintainService.connectionEvents.saveTokens(this@MainActivity)
        if (AdManager.shouldShowAds(this@MainActivity)) {
            if (ConnectionMaintainService.connectionMode.value != ConnectionType.DISCONNECT) {
                // The childCount check keeps getChildAt(0) from being reached on an empty layout.
                if (binding.contentLayout.childCount > 0) {
                    val child = binding.contentLayout.getChildAt(0)
                    // Only the simple class name is compared, so a view class named AdView from
                    // any package matches, whatever its letter case.
                    val name: String? = child::class.java.getSimpleName()
                    if (name != null && name.equals("AdView", true)) {
                        binding.contentLayout.removeAllViews()
                    }
                }
            }
        }
    }

    /**
     * Ignores its argument and rereads connectionMode.value. Each connected mode sets Game Center
     * visibility, adds an ad if the content area is empty, and shows the banner once while the
     * auto-connect flag is set. DISCONNECT puts the connect prompt back. For example, Bluetooth
     * hides Game Center. RTC shows it only when localConnection.isConnected() is true, and a null
     * connection gives false.
     */
    private fun onConnectionTypeChanged(
        binding: BottomNavScreenBinding,
        it: ConnectionType?
    ) {
        Log.e("ds", "connectionType " + ConnectionMaintainService.connectionMode.value)
        when (ConnectionMaintainService.connectionMode.value) {
            ConnectionType.UDP -> {
                binding.bottomNavigation.getMenu().findItem(ViewIds.navGameCenter).setVisible(true)
                // Right after a disconnect, the content area still holds the connect view
                // (childCount 1), so no ad is added here. The banner's own reset adds the ad
                // later.
                if (binding.contentLayout.childCount == 0) {
                    showAd(binding.contentLayout)
                }
                // The flag is cleared after the banner, so a later delivery of the same mode does
                // not play the banner again.
                if (ConnectionMaintainService.isAutoConnectEnabled) {
                    // An empty name is shown when there is no local connection or server.
                    val serverName: String = ConnectionMaintainService.localConnection
                        ?.server?.name ?: ""
                    showConnectedBanner(serverName, true)
                    ConnectionMaintainService.isAutoConnectEnabled = false
                }
            }

            ConnectionType.BLUETOOTH -> {
                Log.e("ds", "ConnectionType.BLUETOOTH")
                binding.bottomNavigation.getMenu().findItem(ViewIds.navGameCenter).setVisible(false)
                if (binding.contentLayout.childCount == 0) {
                    showAd(binding.contentLayout)
                }
                if (ConnectionMaintainService.isAutoConnectEnabled) {
                    // remotePc is cleared after use so that a later Bluetooth banner cannot show a
                    // stale device name.
                    val deviceName: String = remotePc?.deviceName ?: ""
                    showConnectedBanner(deviceName, false)
                    remotePc = null
                    ConnectionMaintainService.isAutoConnectEnabled = false
                }
            }

            ConnectionType.RTC -> {
                binding.bottomNavigation.getMenu().findItem(ViewIds.navGameCenter)
                    .setVisible(ConnectionMaintainService.localConnection?.isConnected() == true)
                if (binding.contentLayout.childCount == 0) {
                    showAd(binding.contentLayout)
                }
                if (ConnectionMaintainService.isAutoConnectEnabled) {
                    val alias: String =
                        ConnectionMaintainService.primarySession?.alias ?: "Remote PC"
                    showConnectedBanner(alias, true)
                    ConnectionMaintainService.isAutoConnectEnabled = false
                }
            }

            ConnectionType.DISCONNECT -> {
                binding.bottomNavigation.getMenu().findItem(ViewIds.navGameCenter).setVisible(true)
                inflateConnectView(binding.contentLayout)
                return
            }

            else -> {}
        }
    }

    /**
     * Maps each of the five nav ids to its selected or unselected vector. Any other id returns
     * early and leaves the icon untouched. A new drawable is created on every call.
     */
    private fun updateMenuIcon(item: MenuItem, selected: Boolean) {
        val res = if (item.itemId == ViewIds.navTouchPad)
            if (selected) DrawableRes.touchPadSelected else DrawableRes.touchPadUnselected
        else if (item.itemId == ViewIds.navGameCenter)
            if (selected) DrawableRes.gameCenterSelected else DrawableRes.gameCenterUnselected
        else if (item.itemId == ViewIds.navLayouts)
            if (selected) DrawableRes.layoutsSelected else DrawableRes.layoutsUnselected
        else if (item.itemId == ViewIds.navUtility)
            if (selected) DrawableRes.utilitySelected else DrawableRes.utilityUnselected
        else if (item.itemId == ViewIds.navMore)
            if (selected) DrawableRes.moreSelected else DrawableRes.moreUnselected
        else return
        item.icon = VectorDrawableCompat.create(resources, res, null)
    }

    /**
     * Stops adController while connected, makes sure the connect layout exists, then fades the
     * prompt out and the banner in. After the fade-in, it holds the banner for 2000 ms, fades it
     * out, empties the content area and adds an ad. allowSwipe only picks the icon: callers pass
     * true for UDP and RTC (wifi icon) and false for Bluetooth.
     */
    private fun showConnectedBanner(serverName: String, allowSwipe: Boolean) {
        if (ConnectionMaintainService.isConnectionActive()) {
            adController?.stop(this)
        }
        // Nothing happens before onCreate has stored the binding.
        val contentLayout = binding?.contentLayout ?: return
        // Re-inflates when the fields were cleared by an earlier banner reset or never set, for
        // example while an ad fills the area. Inflating removes that ad.
        if (promptView == null || connectSuccessView == null) {
            inflateConnectView(contentLayout)
        }
        // Local copies are captured by the listeners, so nulling the fields during a reset cannot
        // break an animation already running.
        val successView = connectSuccessView ?: return
        val originalView = promptView ?: return
        val statusIcon: ImageView = successView.findViewById<View>(ViewIds.statusIcon) as ImageView
        if (allowSwipe) {
            statusIcon.setImageResource(DrawableRes.wifiIcon)
        } else {
            statusIcon.setImageResource(DrawableRes.bluetoothIcon)
        }
        val fadeOut = AnimationUtils.loadAnimation(applicationContext, AnimationRes.fadeOut)
        fadeOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // INVISIBLE rather than GONE keeps the prompt's space, so the banner does not
                // jump.
                originalView.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        originalView.startAnimation(fadeOut)
        (successView.findViewById<View?>(ViewIds.statusText) as? TextView)?.text = serverName
        val fadeIn = AnimationUtils.loadAnimation(applicationContext, AnimationRes.fadeIn)
        fadeIn.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Made visible at the start, otherwise the fade-in would animate a hidden view.
                successView.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animation) {
                val imageView: ImageView = successView.findViewById<View>(ViewIds.connectSuccessIcon) as ImageView
                val drawable = imageView.drawable
                if (drawable is Animatable) {
                    drawable.start()
                }
                // Alpha is reset to 1 so the success icon is fully opaque whatever the layout set.
                imageView.alpha = 1.0f
                // Posted on the activity handler, so onDestroy cancels a reset that is still
                // pending.
                handler.postDelayed(
                    Runnable { resetLayoutAfterDelay(this@MainActivity, successView, contentLayout) },
                    2000
                )
            }

            override fun onAnimationRepeat(animation: Animation) {}

            // Takes the activity explicitly because it runs inside the listener object, where this
            // refers to the listener.
            private fun resetLayoutAfterDelay(
                activity: MainActivity,
                successView: View,
                contentLayout: LinearLayout
            ) {
                val fadeOut =
                    AnimationUtils.loadAnimation(activity.applicationContext, AnimationRes.fadeOut)
                fadeOut.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        // Clearing both fields forces the next banner to inflate a fresh connect
                        // layout. showAd then fills the emptied area.
                        contentLayout.removeAllViews()
                        activity.promptView = null
                        activity.connectSuccessView = null
                        activity.showAd(contentLayout)
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
                successView.startAnimation(fadeOut)
            }
        })
        successView.startAnimation(fadeIn)
    }

    /**
     * On key-down, volume up and down are turned into broadcasts and consumed. Those broadcasts
     * reach dashboardReceiver, which opens the dashboard with its hide timer. All other keys and
     * actions go to the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                val intent = Intent("com.zenrimex.volume.up")
                sendBroadcast(intent)
                return true
            } else if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                val intent = Intent("com.zenrimex.volume.down")
                sendBroadcast(intent)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Forwards results to the toolbar fragment's controller, if that fragment is present;
     * otherwise the result is only seen by super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        val toolbar: ToolbarFragment? = ToolbarFragment.Companion!!.find(supportFragmentManager)
        toolbar?.controller?.onActivityResult(this, requestCode, resultCode, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation and theme are applied before super.onCreate so the theme is in effect when
        // the layout is inflated.
        AndroidUtils.applyOrientationPreference(this)
        setTheme(StyleRes.mainTheme)
        super.onCreate(savedInstanceState)
        Log.e("ds", "play")

        val filter = IntentFilter()
        filter.addAction("com.zenrimex.media.dashboard.show")
        filter.addAction("com.zenrimex.volume.up")
        filter.addAction("com.zenrimex.volume.down")
        filter.addAction("com.zenrimex.showNeedConnectionMsg")

        // Registered for the four actions above; it stays registered until onDestroy.
        registerReceiver(dashboardReceiver, filter)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        val screenBinding: BottomNavScreenBinding =
            DataBindingUtil.setContentView(this, LayoutIds.bottomNavScreen)
        // Lets LiveData expressions in the layout follow this activity's lifecycle.
        screenBinding.lifecycleOwner = this

        setSupportActionBar(screenBinding.toolbar)

        screenBinding.bottomNavigation.menu.findItem(ViewIds.navTouchPad)
            .setIcon(DrawableRes.touchPadIcon)
        screenBinding.bottomNavigation.menu.findItem(ViewIds.navGameCenter)
            .setIcon(DrawableRes.gameCenterIcon)
        screenBinding.bottomNavigation.menu.findItem(ViewIds.navLayouts)
            .setIcon(DrawableRes.layoutsIcon)
        screenBinding.bottomNavigation.menu.findItem(ViewIds.navUtility)
            .setIcon(DrawableRes.utilityIcon)
        screenBinding.bottomNavigation.menu.findItem(ViewIds.navMore).setIcon(DrawableRes.moreIcon)

        screenBinding.bottomNavigation.setOnNavigationItemSelectedListener { item: MenuItem ->
            onNavItemSelected(
                item
            )
        }
        // Marks the touch pad tab as checked; the matching fragment is added directly below.
        screenBinding.bottomNavigation.menu.findItem(ViewIds.navTouchPad).setChecked(true)

        // After recreation, the fragment restored under the same tag is reused instead of being
        // duplicated.
        val fm = supportFragmentManager
        val touchPadFragment: TouchPadFragment =
            fm.findFragmentByTag("touch_pad_fragment") as? TouchPadFragment
                ?: TouchPadFragment.newInstance()
        fm.beginTransaction()
            .replace(ViewIds.fragmentContainer, touchPadFragment, "touch_pad_fragment").commit()

        // Both observers are bound to this activity's lifecycle, so they stop once it is
        // destroyed.
        ConnectionMaintainService.connectionEvents.user.observe(
            this@MainActivity,
            { onServiceStateChanged(screenBinding, it) })
        ConnectionMaintainService.connectionMode.observe(this@MainActivity,
            { onConnectionTypeChanged(screenBinding, it) })

        // Stops adController at once when a connection is already up, as showConnectedBanner also
        // does.
        if (ConnectionMaintainService.isConnectionActive()) {
            adController?.stop(this@MainActivity)
        }
        // Saved tokens are loaded before the profile request. The request runs on the IO
        // dispatcher only when no calls are active, and only IOException is caught.
        ConnectionMaintainService.connectionEvents.loadSavedTokens(this@MainActivity)
        if (!ConnectionMaintainService.connectionEvents.hasActiveCalls()) {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    ConnectionMaintainService.connectionEvents.getUserProfile()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Stored after the observers are set up; until here, methods reading binding do nothing.
        this.binding = screenBinding

        // getPreferences uses a file private to this activity. The hint dialog shows on every
        // launch until the flag is stored.
        val settings = getPreferences(MODE_PRIVATE)
        if (!settings.getBoolean("KEEP_UP_TO_DATE_HINT_CONFIRMED", false)) {
            val dlg = ConfirmDialogFragment.FACTORY.newInstance(
                getString(StringIds.updateDialogTitle),
                getString(StringIds.keepUpToDate), null, DialogInterface.OnClickListener { di, which ->
                    onUpdateHintConfirmed(
                        di,
                        which
                    )
                })
            dlg.show(supportFragmentManager, "hint_dlg")
        }
    }

    /**
     * The flag is written only when which equals 1. Any other button just dismisses, so the hint
     * returns on the next launch.
     */
    private fun onUpdateHintConfirmed(dialog: DialogInterface, which: Int) {
        if (which == 1) {
            val settings = getPreferences(MODE_PRIVATE)
            val editor = settings.edit()
            editor.putBoolean("KEEP_UP_TO_DATE_HINT_CONFIRMED", true)
            editor.apply()
        }
        dialog.dismiss()
    }

    /**
     * Unregisters the receiver, cancels the banner reset and the dashboard hide timer, closes any
     * open dashboard and starts an async cache clear, all before super.onDestroy.
     */
    override fun onDestroy() {
        unregisterReceiver(dashboardReceiver)
        handler.removeCallbacksAndMessages(null)
        dashboardReceiver.hideHandler?.removeCallbacksAndMessages(null)
        dashboardReceiver.dialog?.dismiss()
        FileUtils.instance.clearCacheAsync(this)
        super.onDestroy()
    }

    /**
     * Compares releaseType with "play" to choose between starting adController and opening the
     * subscription page built from AdManager's base URL in a browser.
     */
    fun openPurchase() {
        val releaseType = "play"
        if ("play" == releaseType) {
            adController?.start(this)
        } else {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(AdManager.subscriptionBaseUrl() + "/subscription")
            )
            startActivity(browserIntent)
        }
    }

    /**
     * Setting selectedItemId runs the nav listener just as a tap would, so the fragment and icons
     * follow. Nothing happens before binding is set.
     */
    fun selectNavItem(id: Int) {
        val nav: BottomNavigationView? = binding?.bottomNavigation
        nav?.selectedItemId = id
    }

    /**
     * Moves the prompt sideways through shrinking offsets over 1000 ms and ends at 0, so it comes
     * back to its place. Nothing happens when no prompt is inflated.
     */
    fun shakeView() {
        promptView?.let {
            ObjectAnimator.ofFloat(
                it,
                "translationX",
                0f,
                25f,
                -25f,
                25f,
                -25f,
                15f,
                -15f,
                6f,
                -6f,
                0f
            )
                .setDuration(1000)
                .start()
        }
    }

    /**
     * messageId is a string resource and length a Snackbar duration such as LENGTH_LONG. The bar
     * is anchored on the main container and uses white text on a custom background.
     */
    fun showSnackbar(messageId: Int, length: Int) {
        val rootView = findViewById<View>(ViewIds.mainContainer)
        val snackbar = Snackbar.make(rootView, messageId, length)
        val background: View = snackbar.getView()
        background.setBackgroundResource(DrawableRes.snackbarBackground)
        snackbar.setTextColor(Color.WHITE)
        snackbar.show()
    }

    /**
     * XOR flips the four flags on each call, so two calls restore the original bits. For example,
     * a set HIDE_NAVIGATION bit is cleared, and a clear one is set. Returns true when the nav bar
     * ends up GONE, meaning fullscreen is now on.
     */
    fun toggleFullscreen(): Boolean {
        var newUiOptions = window.getDecorView().getSystemUiVisibility()
        newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_FULLSCREEN
        newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        newUiOptions = newUiOptions xor View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.getDecorView().setSystemUiVisibility(newUiOptions)

        binding?.let {
            val nav = it.bottomNavigation
            if (nav != null) {
                nav.visibility = if (nav.visibility == View.GONE) View.VISIBLE else View.GONE
            }
        }

        // The content area is toggled only while a connection is active.
        if (ConnectionMaintainService.isConnectionActive()) {
            binding?.let {
                val contentLayout = it.contentLayout

                if (contentLayout != null) {
                    contentLayout.visibility =
                        if (contentLayout.visibility == View.GONE) View.VISIBLE else View.GONE
                }
            }
        }

        val nav: BottomNavigationView? = binding?.bottomNavigation
        return nav != null && nav.visibility == View.GONE
    }

    /**
     * dialog and hideHandler are both null when no dashboard is open. hideHandler exists only
     * while a timed dashboard is showing.
     */
    inner class MediaDashboardReceiver : BroadcastReceiver() {
        var dialog: DashboardDialog? = null
        var hideHandler: Handler? = null
        private val hideDelayMillis: Long = 3000
        /**
         * Dismisses the dashboard after hideDelayMillis (3000 ms) without a touch or volume key.
         */
        private val hideRunnable = Runnable { dismissDashboard(this@MainActivity, this) }

        /**
         * Removing before posting keeps at most one pending hide. While hideHandler is null
         * (untimed dashboard), both calls do nothing.
         */
        private fun restartHideTimer() {
            hideHandler?.removeCallbacks(hideRunnable)
            hideHandler?.postDelayed(hideRunnable, hideDelayMillis)
        }

        /**
         * Skips the dismiss once the activity is destroyed. A dismiss triggers onDialogDismissed,
         * which resets the receiver's fields.
         */
        private fun dismissDashboard(activity: MainActivity, receiver: MediaDashboardReceiver) {
            if (activity.isDestroyed) return
            receiver.dialog?.dismiss()
        }

        /**
         * Builds the dialog lazily and then reuses it. The timer starts only when timerOut is true
         * and no handler exists yet. For example, the show action opens the dashboard untimed, and
         * a later volume broadcast creates the handler and starts the 3000 ms countdown.
         */
        fun showDashboard(timerOut: Boolean) {
            if (dialog == null) {
                val inflater =
                    (getSystemService(LAYOUT_INFLATER_SERVICE) as? LayoutInflater) ?: return
                // Inflated without a parent, so addContentView below supplies full width and
                // wrapped height.
                val view = inflater.inflate(LayoutIds.mediaDashboardLayout, null)
                // Returning false from the touch listener lets the dashboard's own views still
                // handle each touch.
                view.setOnTouchListener { v: View?, event: MotionEvent? ->
                    onTouchRestartTimer(
                        v,
                        event
                    )
                }

                dialog = DashboardDialog(this@MainActivity, StyleRes.dashboardTheme)
                dialog?.addContentView(
                    view,
                    ViewGroup.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
                )
                dialog?.setOnDismissListener { di: DialogInterface? ->
                    onDialogDismissed(
                        di
                    )
                }
                dialog?.setOnKeyListener { di: DialogInterface, keyCode: Int, event: KeyEvent ->
                    onDashboardKey(
                        di,
                        keyCode,
                        event
                    )
                }
            }
            dialog?.let {
                // isShowing prevents showing twice, and isDestroyed prevents showing on a finished
                // activity.
                if (!it.isShowing && !isDestroyed) {
                    it.show()
                }
            }

            if (timerOut && hideHandler == null) {
                hideHandler = Handler()
                restartHideTimer()
            }
        }

        private fun onTouchRestartTimer(v: View?, event: MotionEvent?): Boolean {
            restartHideTimer()
            return false
        }

        /**
         * Clears both fields so the next show builds a new dialog, and a new handler if timed.
         */
        private fun onDialogDismissed(dialog: DialogInterface?) {
            hideHandler?.removeCallbacks(hideRunnable)
            this.dialog = null
            hideHandler = null
        }

        /**
         * While the dialog has focus, volume keys reach this listener instead of the activity. On
         * key-down they adjust the MediaDashboardView, restart the timer and are consumed. Other
         * keys and actions return false for default handling.
         */
        private fun onDashboardKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    restartHideTimer()
                    val dlg = dialog as? Dialog
                    val mediaDashboard: MediaDashboardView? = dlg?.findViewById<View?>(ViewIds.mediaDashboard) as? MediaDashboardView
                    mediaDashboard?.volumeUp()
                    return true
                } else if (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    restartHideTimer()
                    val dlg = dialog as? Dialog
                    val mediaDashboard: MediaDashboardView? = dlg?.findViewById<View?>(ViewIds.mediaDashboard) as? MediaDashboardView
                    mediaDashboard?.volumeDown()
                    return true
                }
            }
            return false
        }

        /**
         * The show action opens the dashboard without a timer, volume actions open it with the
         * timer, and the need-connection action shows a long snackbar. Other actions are ignored.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.zenrimex.media.dashboard.show" -> {
                    showDashboard(false)
                }

                "com.zenrimex.volume.up" -> {
                    showDashboard(true)
                }

                "com.zenrimex.volume.down" -> {
                    showDashboard(true)
                }

                "com.zenrimex.showNeedConnectionMsg" -> {
                    showSnackbar(StringIds.notConnected, Snackbar.LENGTH_LONG)
                }
            }
        }

        // Any touch on the dashboard postpones its automatic dismissal.
        open inner class DashboardDialog(context: Context, theme: Int) :
            Dialog(context, theme) {
            /**
             * super still dispatches the event, so touches reach the dashboard views. Without a
             * running timer, the restart does nothing.
             */
            override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
                restartHideTimer()
                return super.dispatchTouchEvent(ev)
            }
        }

    }

    companion object {
        /**
         * Kept in the companion, so it outlives any single activity. The Bluetooth branch of
         * onConnectionTypeChanged reads it, then sets it to null.
         */
        var remotePc: BluetoothChannel? = null
    }
}
