package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.ConnectionType;
import com.zenrimex.utilitytools.PcLink;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.blackboard.UtilityToolsFragment;
import app.connection2.DrawableRes;
import app.connection2.MeFragment;
import app.connection2.TouchPadFragment;
import app.connection2.ViewIds;
import app.layout.LayoutsFragment;
import game.devices.GameCenterFragment;

/** J1, J2, J4, J5: the app's main screen, its tabs, the media dashboard, fullscreen, privacy dialog and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private PcLink link;
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @After
    public void disconnect() {
        for (ActivityController<MainActivity> c : started) c.pause().stop().destroy();
        if (link != null) link.close();
        ConnectionMaintainService.Companion.setLocalConnection(null);
        ConnectionMaintainService.Companion.setActiveConnection(null);
        ConnectionMaintainService.Companion.getConnectionMode().setValue(ConnectionType.DISCONNECT);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle();
        return controller;
    }

    private MainActivity start() {
        return launch().get();
    }

    /** Connects to the PC stand-in as the connect screen leaves it: a UDP link that the service makes active. */
    private void connect() throws Exception {
        link = new PcLink();
        idle();
    }

    private static int iconRes(MenuItem item) throws Exception {
        Drawable icon = item.getIcon();
        Field delegate = Class.forName("androidx.vectordrawable.graphics.drawable.VectorDrawableCommon").getDeclaredField("mDelegateDrawable");
        delegate.setAccessible(true);
        Drawable d = (Drawable) delegate.get(icon);
        return shadowOf(d != null ? d : icon).getCreatedFromResId();
    }

    @Test
    public void startsOnTheTouchPadTab() {
        MainActivity activity = start();
        BottomNavigationView nav = activity.findViewById(ViewIds.bottomNavigation);
        assertEquals(5, nav.getMenu().size());
        assertEquals(ViewIds.navTouchPad, nav.getSelectedItemId());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer) instanceof TouchPadFragment);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("hint_dlg"));
    }

    @Test
    public void eachTabShowsItsFragmentAndSwapsTheIcons() throws Exception {
        MainActivity activity = start();
        BottomNavigationView nav = activity.findViewById(ViewIds.bottomNavigation);
        int[] tabs = {ViewIds.navGameCenter, ViewIds.navLayouts, ViewIds.navUtility, ViewIds.navMore, ViewIds.navTouchPad};
        Class<?>[] fragments = {GameCenterFragment.class, LayoutsFragment.class, UtilityToolsFragment.class, MeFragment.class, TouchPadFragment.class};
        int[] selected = {DrawableRes.gameCenterSelected, DrawableRes.layoutsSelected, DrawableRes.utilitySelected, DrawableRes.moreSelected, DrawableRes.touchPadSelected};
        int[] unselected = {DrawableRes.gameCenterUnselected, DrawableRes.layoutsUnselected, DrawableRes.utilityUnselected, DrawableRes.moreUnselected, DrawableRes.touchPadUnselected};
        for (int i = 0; i < tabs.length; i++) {
            nav.setSelectedItemId(tabs[i]);
            idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(ViewIds.fragmentContainer);
            assertEquals(fragments[i], shown.getClass());
            assertEquals(selected[i], iconRes(nav.getMenu().findItem(tabs[i])));
            if (i > 0) assertEquals(unselected[i - 1], iconRes(nav.getMenu().findItem(tabs[i - 1])));
        }
    }

    @Test
    public void volumeKeysOpenTheDashboardAndChangeThePcVolume() throws Exception {
        connect();
        MainActivity activity = start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        Dialog dashboard = ShadowDialog.getLatestDialog();
        assertTrue(dashboard.isShowing());
        assertNotNull(dashboard.findViewById(ViewIds.mediaDashboard));
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertNotNull(link.pc.await("consumer media=0x04", 2000));
        dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertNotNull(link.pc.await("consumer media=0x02", 2000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dashboard.isShowing());
    }

    @Test
    public void fullscreenButtonHidesAndShowsTheBars() {
        MainActivity activity = start();
        View nav = activity.findViewById(ViewIds.bottomNavigation);
        View button = activity.getSupportFragmentManager().findFragmentByTag("tp_tb_frg").getView().findViewById(ViewIds.moreButton);
        button.performClick();
        assertEquals(View.GONE, nav.getVisibility());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        button.performClick();
        assertEquals(View.VISIBLE, nav.getVisibility());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void privacyDialogComesBackUntilAccepted() {
        ActivityController<MainActivity> controller = launch();
        DialogFragment privacy = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("privacy_dlg");
        privacy.dismiss();
        idle();
        assertTrue(controller.get().isFinishing());

        controller = launch();
        privacy = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("privacy_dlg");
        privacy.getView().findViewById(ViewIds.secondButton).performClick();
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(controller.get()).getBoolean("is_privacy_accepted", false));
        assertFalse(controller.get().isFinishing());
        controller.pause().resume();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("privacy_dlg"));
    }

    @Test
    public void theUpdateHintTickedDontShowAgainStaysAwayOnTheNextStart() {
        DialogFragment hint = (DialogFragment) start().getSupportFragmentManager().findFragmentByTag("hint_dlg");
        PcLink.labelled(hint.requireView(), "Don't show again").performClick();
        PcLink.labelled(hint.requireView(), "OK").performClick();
        idle();
        assertNull(start().getSupportFragmentManager().findFragmentByTag("hint_dlg"));
    }

    @Test
    public void anUnpaidUserGetsAnAdAfterTheConnectedBanner() throws Exception {
        ConnectionMaintainService.Companion.setAutoConnectEnabled(true);
        MainActivity activity = start();
        ViewGroup content = activity.findViewById(ViewIds.contentLayout);
        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, content.getChildCount());
        assertEquals("Ad", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
