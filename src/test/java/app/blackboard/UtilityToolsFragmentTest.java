package app.blackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.core.ui.camera.CameraActivity;
import com.zenrimex.core.ui.datacable.DataCableActivity;
import com.zenrimex.core.ui.mycomputer.MyComputerActivity;
import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.utilitytools.MicrophoneActivity;
import com.zenrimex.utilitytools.MultiProjectorActivity;
import com.zenrimex.utilitytools.PcLink;
import com.zenrimex.utilitytools.TaskManagerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.connection2.ViewIds;
import main.MainActivity;

/** J17: the utility tools grid opens each tool, a shortcut reaches the PC, a long press edits it. */
@RunWith(RobolectricTestRunner.class)
public class UtilityToolsFragmentTest {

    private PcLink link;
    private MainActivity activity;
    private RecyclerView grid;

    @Before
    public void connect() throws Exception {
        link = new PcLink();
        Shortcut.ShortcutStorage.save(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(new Shortcut("S:\\run.bat"), new Shortcut("S:\\notes.txt"))));
    }

    @After
    public void disconnect() {
        link.close();
    }

    private View tile(int position) {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((BottomNavigationView) activity.findViewById(ViewIds.bottomNavigation)).setSelectedItemId(ViewIds.navUtility);
            shadowOf(Looper.getMainLooper()).idle();
        }
        grid = activity.findViewById(ViewIds.recycler_view);
        long end = System.currentTimeMillis() + 3000;
        do shadowOf(Looper.getMainLooper()).idle();
        while (grid.getAdapter().getItemCount() <= position && System.currentTimeMillis() < end);
        grid.scrollToPosition(position);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String opened() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void eachTileOpensItsTool() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        Class<?>[] tools = {ScreenReceiverActivity.class, MultiProjectorActivity.class, DataCableActivity.class, MyComputerActivity.class,
                TaskManagerActivity.class, ScreenReceiverActivity.class, MicrophoneActivity.class, CameraActivity.class};
        for (int i = 0; i < tools.length; i++) {
            tile(i).performClick();
            assertEquals("tile " + i, tools[i].getName(), opened());
        }
        tile(10).performClick();
        assertEquals(MyComputerActivity.class.getName(), opened());
    }

    @Test
    public void tilesNeedAConnection() {
        tile(0);
        ConnectionMaintainService.Companion.setLocalConnection(null);
        ConnectionMaintainService.Companion.refreshConnection();
        tile(3).performClick();
        tile(8).performClick();
        assertNull(opened());
    }

    @Test
    public void shortcutTapReachesThePc() throws Exception {
        tile(9).performClick();
        assertEquals("open len=24 text=\"S:\\notes.txt\"", link.pc.await("open", 3000));
    }

    @Test
    public void longPressRenamesThenDeletesAShortcut() throws Exception {
        tile(8).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment editor = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shortcut_editor_dlg");
        View view = editor.requireView();
        ((EditText) view.findViewById(ViewIds.name)).setText("Run");
        view.findViewById(ViewIds.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Run", load().get(0).getName());

        tile(8).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("shortcut_editor_dlg");
        editor.requireView().findViewById(ViewIds.delete).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Shortcut> left = load();
        assertEquals(1, left.size());
        assertEquals("S:\\notes.txt", left.get(0).getPath());
        assertNotNull(tile(9));
    }

    private List<Shortcut> load() throws Exception {
        JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(activity).getString("key_shortcuts", "[]"));
        List<Shortcut> out = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) out.add(Shortcut.ShortcutStorage.parse(saved.getString(i)));
        return out;
    }
}
