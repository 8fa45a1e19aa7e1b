package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.core.SettingsActivity;
import com.zenrimex.core.ui.about.AboutActivity;
import com.zenrimex.core.ui.login.LoginActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.utilitytools.PcLink;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.binding.DetailScreenBinding;
import app.binding.LoginFormBinding;
import app.crypto.CloudUser;
import app.dialogs.SettingsFragment;
import main.MainActivity;
import stubs.cloud.CloudStandIn;
import stubs.keystore.AndroidKeyStoreStandIn;

/** J15 and J26 from the More tab: log in with the cloud stand-in's user, see the profile, log out; Settings, About, Exit. */
@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

    private static CloudStandIn cloud;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DetailScreenBinding me;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudUser.start();
    }

    @AfterClass
    public static void stopCloud() {
        CloudUser.stop(cloud);
    }

    @Before
    public void openMoreTab() {
        AndroidKeyStoreStandIn.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        ((BottomNavigationView) main.findViewById(ViewIds.bottomNavigation)).setSelectedItemId(ViewIds.navMore);
        idle();
        me = DataBindingUtil.getBinding(main.getSupportFragmentManager().findFragmentByTag("more_fragment").requireView());
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    private View row(int position) {
        RecyclerView list = me.itemsList;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void logInSeeTheProfileAndLogOut() throws Exception {
        me.statusText.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
        LoginFormBinding form = DataBindingUtil.getBinding(((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0));
        form.usernameField.setText("me@example.com");
        form.passwordField.setText("secret");
        form.loginButton.performClick();
        await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();

        assertNotNull(cloud.await("POST /api/v1/user/login 200", 1000));
        assertEquals("Me", me.detailText.getText().toString());
        assertEquals("me@example.com", me.subtitleText.getText().toString());
        assertEquals(View.GONE, me.hintText.getVisibility());
        assertFalse(ConnectionMaintainService.Companion.getConnectionEvents().isVipActive());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).contains("ENCODED_TOKENS"));

        await(() -> !ConnectionMaintainService.Companion.getConnectionEvents().hasActiveCalls());
        cloud.clearLines();
        PcLink.labelled(me.getRoot(), "Refresh").performClick();
        assertNotNull(cloud.await("GET /api/v1/user 200", 5000));

        PcLink.labelled(me.getRoot(), "Log out").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> main.getString(R.string.not_log_in).equals(me.statusText.getText().toString()));
        assertFalse(ConnectionMaintainService.Companion.getConnectionEvents().isLoggedIn());
    }

    @Test
    public void settingsRowOpensSettingsWhereAPreferenceChanges() {
        row(2).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(ViewIds.fragment_container);
        RecyclerView list = fragment.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("key_vibrate", true));
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            TextView title = item.findViewById(android.R.id.title);
            if (title != null && "Vibrate on key press".contentEquals(title.getText())) item.performClick();
        }
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("key_vibrate", true));
    }

    @Test
    public void aboutRowOpensAbout() {
        row(3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertFalse(about.isFinishing());
        RecyclerView links = about.findViewById(com.zenrimex.presentation.R.id.list_item);
        links.measure(0, 0);
        links.layout(0, 0, 1000, 1000);
        links.getChildAt(0).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void exitRowClosesTheApp() {
        assertEquals(6, me.itemsList.getAdapter().getItemCount());
        row(5).performClick();
        assertTrue(main.isFinishing());
    }
}
