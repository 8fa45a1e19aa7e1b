/*
 * Hosts the main screen, which swaps a detail fragment between the touch pad and the projector
 * page and reflects the connection state in its navigation UI. In portrait, onCreate wires a
 * sliding pane with a three-icon RecyclerView; in any other orientation it wires a drawer. Both
 * paths create the NavigationAdapter, whose showPage replaces the fragment and tracks the
 * highlighted entry. Connection changes flow from ConnectionMaintainService.connectionMode into
 * onConnectionStateChanged, which relabels the connection menu item and shows or hides the connect
 * FAB. A broadcast receiver is registered in onCreate and unregistered in onDestroy, and it shakes
 * that FAB whenever its action is received.
 */
package com.zenrimex.presentation

import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.connection2.ConnectionActivity
import connection.TouchPadFragment
import app.crypto.AndroidUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.zenrimex.core.ui.connection.ConnectToPCActivity
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ConnectionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import projector.ui.ProjectorFragment

class ModeListActivity : ConnectionActivity() {

    private var toolbar: Toolbar? = null
    /**
     * Set only by setupPartialNavigation, so it stays null in the drawer layout. The adapter's
     * click handler reads it through getRecyclerView.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Created by whichever setup method runs and cleared in onDestroy. switchDetailPage goes
     * through it, so a page switch before setup or after destroy does nothing.
     */
    private var adapter: NavigationAdapter? = null
    /**
     * Non-null only after the portrait path has run.
     */
    private var slidingPane: CrossFadeSlidingPaneLayout? = null

    /**
     * One listener instance is shared by the navigation_full and nav_view menus, so both route
     * through onNavigationItemSelected.
     */
    private val navigationListener =
        NavigationView.OnNavigationItemSelectedListener { item -> onNavigationItemSelected(item) }

    /**
     * Assigned in onCreate before setContentView, and unregistered in onDestroy.
     */
    private lateinit var connectionReceiver: ConnectionRequestReceiver


    /**
     * Checks the matching entry in the navigation_full menu when that view exists in the current
     * layout. It assumes the id is present in that menu.
     */
    private fun selectNavigationItem(id: Int) {
        val landNavigationView = findViewById<NavigationView>(R.id.navigation_full)
        if (landNavigationView != null) {
            landNavigationView.menu.findItem(id).isChecked = true
        }
    }




    private fun setupPartialNavigation() {
        slidingPane = findViewById(R.id.sliding_pane)
        val clickArea = findViewById<View>(R.id.me)
        // Tapping this view opens the sliding pane, which reveals the full navigation menu.
        clickArea?.setOnClickListener { v -> openSlidingPane(v) }

        recyclerView = findViewById(R.id.navigation_partial)

        if (recyclerView != null) {
            recyclerView!!.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
            // The item animator runs the change animations that showPage triggers with
            // notifyItemChanged.
            val animator = DefaultItemAnimator()
            animator.v(50L)
            recyclerView!!.itemAnimator = animator

            adapter = NavigationAdapter()
            recyclerView!!.adapter = adapter
        }


        val landNavigationView = findViewById<NavigationView>(R.id.navigation_full)
        if (landNavigationView != null) {
            landNavigationView.setNavigationItemSelectedListener(navigationListener)

            // The header's back button closes the pane rather than navigating away.
            val back = landNavigationView.getHeaderView(0).findViewById<View>(R.id.back)
            back.setOnClickListener { v -> closeSlidingPane(v) }
        }

        // The action bar setup runs only on this path. onOptionsItemSelected toggles slidingPane
        // when the home indicator is pressed.
        setupActionBar()


    }

    private fun openSlidingPane(v: View) {
       getSlidingPane()?.openPane()
    }

    private fun closeSlidingPane(v: View) {
        getSlidingPane()?.closePane()
    }

    private fun setupDrawer() {

        // No RecyclerView is bound to this adapter here. It is created only so that showPage can
        // still swap fragments and check menu entries.
        adapter = NavigationAdapter()

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        // syncState matches the toggle's icon to whether the drawer is currently open.
        toggle.syncState()

        //navigation drawer
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(navigationListener)

            val back = navigationView.getHeaderView(0).findViewById<View>(R.id.back)
            back.setOnClickListener { v -> closeDrawer(v) }
        }
    }

    private fun closeDrawer(v: View) {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer?.closeDrawer(GravityCompat.START)
    }

    /**
     * Activity-launching entries open a screen on top of this one. The two page entries are
     * checked and routed through switchDetailPage.
     */
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (val id = item.itemId) {
            R.id.settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.nav_connection -> {
                val intent = Intent(this, ConnectToPCActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_about -> {
                val intent = Intent(this, AboutActivity::class.java)
                startActivity(intent)
            }
            R.id.nav_quit -> {
                // GlobalScope is not tied to this activity, so the cleanup coroutine can still run
                // after finish() below.
                GlobalScope.launch(Dispatchers.Main) {
                    ConnectionMaintainService.cleanUp(this@ModeListActivity)
                }
                finish()
            }
            else -> {
                // Only the page entries are marked checked, because the other entries leave this
                // screen.
                item.isChecked = true

                when (id) {
                    R.id.navigation_project -> switchDetailPage(1)
                    R.id.navigation_touchpad -> switchDetailPage(0)
                }
            }
        }

        // The drawer is closed after every selection. The ?. call covers layouts without a
        // drawer_layout.
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer?.closeDrawer(GravityCompat.START)
        // Returning false tells NavigationView not to show the item as selected itself. Selection
        // is set by hand above.
        return false
    }

    private fun onConnectClick(v: View) {
        val intent = Intent(this, ConnectToPCActivity::class.java)
        startActivity(intent)
    }

    /**
     * show the connection state in the navigation menu
     */
    private fun onConnectionStateChanged(value: ConnectionType?) {
        Log.e("ds", "connectionType " + ConnectionMaintainService.connectionMode.value)
        when (ConnectionMaintainService.connectionMode.value) {
            ConnectionType.UDP, ConnectionType.BLUETOOTH, ConnectionType.RTC -> {
                updateConnectionMenu()
                // The success message is shown once per auto-connect. Clearing the flag stops
                // later state changes from repeating it.
                if (ConnectionMaintainService.isAutoConnectEnabled()) {
                    showSnackbar(R.string.main_connect_toast_success, Snackbar.LENGTH_LONG)
                    ConnectionMaintainService.setAutoConnectEnabled(false)
                }
            }
            ConnectionType.DISCONNECT -> updateConnectionMenu()
        }
    }

    /**
     * Uses the same rule for both menus: while a connection is active, the entry reads switcher;
     * otherwise it reads connect_to_pc. Either view may be missing in the current layout.
     */
    private fun updateConnectionMenu() {
        var menuItem: MenuItem?
        val portraitNavigationView = findViewById<NavigationView>(R.id.nav_view)
        if (portraitNavigationView != null) {
            menuItem = portraitNavigationView.menu?.findItem(R.id.nav_connection)
            menuItem?.setTitle(if (ConnectionMaintainService.isConnectionActive()) R.string.switcher else R.string.connect_to_pc)
        }
        val landNavigationView = findViewById<NavigationView>(R.id.navigation_full)
        if (landNavigationView != null) {
            menuItem = landNavigationView.menu?.findItem(R.id.nav_connection)
            menuItem?.setTitle(if (!ConnectionMaintainService.isConnectionActive()) R.string.connect_to_pc else R.string.switcher)
        }
        val fab = findViewById<FloatingActionButton>(R.id.fab_connection)
        // When a connection is active the FAB is hidden. Otherwise it is shown and gets a click
        // listener.
        if (ConnectionMaintainService.isConnectionActive()) {
            fab.visibility = View.GONE
        } else {
            fab.visibility = View.VISIBLE
            // The listener is set again on each call, replacing the one onCreate installed.
            fab.setOnClickListener { v -> onFabConnectClick(v) }
        }
    }

    private fun onFabConnectClick(v: View) {
        val intent = Intent(this, ConnectToPCActivity::class.java)
        startActivity(intent)
    }

    private fun setupActionBar() {
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.s(true)
            actionBar.w(true)
            // Replaces the default up arrow with the menu icon, so the home button reads as a pane
            // toggle.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_gallery)
        }
    }

    /**
     * Used only as the action of indefinite snackbars, which have no timeout.
     */
    private fun onSnackbarActionClick(snackbar: Snackbar, v: View) {
        snackbar.dismiss()
    }

    fun getSlidingPane(): CrossFadeSlidingPaneLayout? {
        return slidingPane
    }

    fun getRecyclerView(): androidx.recyclerview.widget.RecyclerView? {
        return recyclerView
    }

    override fun onBackPressed() {
        // The pane is closed first only when it overlaps the content (slideable) and is open.
        // Otherwise the back press goes to the default handling.
        if (slidingPane != null &&
                        slidingPane!!.isSlideable &&
                        slidingPane!!.isOpen) {
            closeSlidingPane(slidingPane!!)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so that every inflated view uses the theme
        // without an action bar.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)

        connectionReceiver = ConnectionRequestReceiver(this)
        // The receiver listens for this action string. Each broadcast of it triggers
        // shakeConnectionButton.
        connectionReceiver.register("com.zenrimex.showNeedConnectionMsg")
        // Keeps the display awake while this activity is in the foreground.
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_item_list)

        // connection fab
        val connectionFab = findViewById<FloatingActionButton>(R.id.fab_connection)
        // This is the initial FAB state. updateConnectionMenu, called further down, applies the
        // same active/inactive rule again.
        if (ConnectionMaintainService.isConnectionActive()) {
            connectionFab.visibility = View.GONE
        } else {
            connectionFab.setOnClickListener { v -> onConnectClick(v) }
        }


        //action bar
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Empties the title, so the toolbar shows only the navigation control.
        toolbar?.title = ""

        // Portrait uses the sliding pane with the icon list; landscape uses the drawer. Both
        // create the adapter, which switches the detail page.
        if (AndroidUtils.isPortraitOrientation(this)) {
            setupPartialNavigation()
        } else {
            setupDrawer()
        }

        updateConnectionMenu()


        val ft = supportFragmentManager.beginTransaction()
        // The fragment is looked up by tag first, so an instance the FragmentManager restored
        // after recreation is reused instead of duplicated.
        var fragment: Fragment? = supportFragmentManager.findFragmentByTag("touch_pad_fragment")
        if (fragment == null) {
            fragment = TouchPadFragment.newInstance()
        }

        ft.replace(R.id.item_detail_container, fragment, "touch_pad_fragment")
        ft.commit()
        // The adapter's selectedPosition starts at -1, so this call goes through showPage. That
        // sets the highlight and the checked menu entry to the touch pad page.
        switchDetailPage(0)

        // The observer is bound to this activity's lifecycle, so updates arrive only while the
        // activity is started, and it is removed on destroy.
        ConnectionMaintainService.connectionMode.observe(this, this::onConnectionStateChanged)
    }

    override fun onDestroy() {
        super.onDestroy()

        adapter = null
        // Registration went through the context handed to the receiver, which is this activity, so
        // the activity also unregisters it.
        unregisterReceiver(connectionReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            // Reached when the home indicator is pressed. It toggles the pane between open and
            // closed.
            if (slidingPane!!.isOpen) {
                closeSlidingPane(slidingPane!!)
            } else {
                openSlidingPane(slidingPane!!)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun switchDetailPage(page: Int) {
        // The adapter exists in both layouts and swaps the detail fragment.
        adapter?.showPage(page)
    }



    /**
     * Ten keyframes over 1000 ms give nine steps of about 111 ms each. The offsets, in pixels,
     * shrink toward 0, so the button ends back at its original position.
     */
    fun shakeConnectionButton() {
        val connectionFab = findViewById<FloatingActionButton>(R.id.fab_connection)
        if (connectionFab != null) {

            // Set up an animator to animate
            val mover = ObjectAnimator.ofFloat(connectionFab, "translationX",
                    0.0f, 25.0f, -25.0f, 25.0f, -25.0f, 15.0f, -15.0f, 6.0f, -6.0f, 0.0f)

            // Set the duration for all of the animations
            mover.duration = 1000
            // Start the animations
            mover.start()
        }
    }

    /**
     * Does nothing if the layout has no place_snack_bar container.
     */
    fun showSnackbar(messageID: Int, duration: Int) {
        val snackbarContainer = findViewById<View>(R.id.place_snack_bar)
        if (snackbarContainer != null) {
            val snackbar = Snackbar.make(snackbarContainer, messageID, duration)
            // Only indefinite snackbars get an OK button, since other durations dismiss
            // themselves.
            if (duration == Snackbar.LENGTH_INDEFINITE) {
                snackbar.setAction(R.string.button_ok) { v -> onSnackbarActionClick(snackbar, v) }
            }
            snackbar.show()
        }

    }

    /**
     * Serves three fixed icon rows, and also acts as the click listener for every row it inflates.
     */
    inner class NavigationAdapter : RecyclerView.Adapter<NavigationAdapter.NavigationViewHolder>(), View.OnClickListener {
        /**
         * previousPosition is the row whose highlight must be cleared on its next bind. -1 means
         * no row yet.
         */
        private var previousPosition = -1
        private var selectedPosition = -1

        override fun onBindViewHolder(holder: NavigationViewHolder, position: Int) {
            // Example: after showPage(0) then showPage(1), previousPosition is 0 and
            // selectedPosition is 1. Rebinding row 0 clears its background and gives it the
            // tertiary tint and the unselected mouse icon.
            if (position == previousPosition) {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT)
            }

            if (position == selectedPosition) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(this@ModeListActivity, android.R.color.secondary_text_light_nodisable))
                holder.icon.setColorFilter(ContextCompat.getColor(this@ModeListActivity, R.color.primaryColor))
            } else {
                holder.icon.setColorFilter(ContextCompat.getColor(this@ModeListActivity, android.R.color.tertiary_text_light))
            }

            val icon: Int
            // Each row has a selected and an unselected drawable. Any position outside 0 to 2
            // returns before an image is set.
            when (position) {
                0 -> icon = if (position == selectedPosition)
                    R.drawable.mouse_selected
                else
                    R.drawable.mouse

                1 -> icon = if (position == selectedPosition)
                    R.drawable.projector
                else
                    R.drawable.projector_unselected

                2 -> icon = if (position == selectedPosition)
                    R.drawable.power_point
                else
                    R.drawable.file_pptx

                else -> return
            }
            holder.icon.setImageResource(icon)

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NavigationViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val itemView = inflater.inflate(R.layout.partial_navigation_item, parent, false)
            itemView.setOnClickListener(this)
            return NavigationViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return 3
        }

        override fun onClick(v: View) {
            val recyclerView = getRecyclerView()
            // The tapped row's position is read from the RecyclerView and passed to showPage.
            val position = recyclerView!!.e0(v)
            showPage(position)
        }

        fun showPage(position: Int) {
            // Selecting the current page again is a no-op, so no fragment transaction is repeated.
            if (selectedPosition == position) return

            val ft = supportFragmentManager.beginTransaction()
            var fragment: Fragment?

            when (position) {
                0 -> {
                    fragment = supportFragmentManager.findFragmentByTag("touch_pad_fragment")
                    if (fragment == null) {
                        fragment = TouchPadFragment.newInstance()
                    }
                    ft.replace(R.id.item_detail_container, fragment, "touch_pad_fragment")
                    ft.commit()
                    selectNavigationItem(R.id.navigation_touchpad)
                }

                1 -> {
                    fragment = supportFragmentManager.findFragmentByTag("projector")
                    if (fragment == null) {
                        fragment = ProjectorFragment.FACTORY.newInstance()
                    }
                    ft.replace(R.id.item_detail_container, fragment, "projector")
                    ft.commit()
                    selectNavigationItem(R.id.navigation_project)
                }
            }

            // Example: going from 0 to 1 sets previousPosition to 0 and redraws row 0. The skip
            // happens only before any row has been selected, when both values are -1.
            if (previousPosition != selectedPosition) {
                previousPosition = selectedPosition
                if (previousPosition >= 0)
                    notifyItemChanged(previousPosition)
            }
            selectedPosition = position
            // Redraws the newly selected row so it picks up the highlight colour and its selected
            // icon.
            notifyItemChanged(selectedPosition)

        }

        inner class NavigationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.img)
        }


    }

    /**
     * An inner class, so onReceive can call shakeConnectionButton on the enclosing activity.
     */
    inner class ConnectionRequestReceiver(private val context: Context) : BroadcastReceiver() {
        private val receiver: BroadcastReceiver

        init {
            // receiver points to this same instance, which is the object register passes to
            // registerReceiver.
            this.receiver = this@ConnectionRequestReceiver
        }

        /**
         * Registers for exactly the one action given.
         */
        fun register(action: String) {
            val f = IntentFilter()
            f.addAction(action)
            context.registerReceiver(receiver, f)
        }

        override fun onReceive(context: Context, intent: Intent) {
            // The intent's contents are not read. Any matching broadcast causes a shake.
            shakeConnectionButton()
        }

    }

}
