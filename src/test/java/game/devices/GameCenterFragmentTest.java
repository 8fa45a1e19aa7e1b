package game.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.core.ui.connection.ConnectToPCActivityTest;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.connection2.StringIds;
import app.connection2.ViewIds;
import main.MainActivity;
import stubs.pc.PcStandIn;

/** J16: with the stand-in connected, the game center tab lists its devices and a tap starts the game there. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenrimex.network")
public class GameCenterFragmentTest {

    private PcStandIn pc;

    @Before
    public void startPc() throws Exception {
        pc = ConnectToPCActivityTest.startStandIn(Files.createTempDirectory("pc").toFile());
    }

    @After
    public void stopPc() {
        ConnectToPCActivityTest.closeAll();
        pc.close();
    }

    @Test
    public void aTapAddsTheControllerAndStartsTheGame() throws Exception {
        MainActivity main = ConnectToPCActivityTest.startConnected();
        main.<BottomNavigationView>findViewById(ViewIds.bottomNavigation).setSelectedItemId(ViewIds.navGameCenter);
        ConnectToPCActivityTest.idleUntil("the device list", 5000, () -> {
            RecyclerView shown = main.findViewById(ViewIds.recyclerView);
            return shown != null && shown.getChildCount() == 4;
        });
        RecyclerView list = main.findViewById(ViewIds.recyclerView);
        TextView third = list.getChildAt(2).findViewById(ViewIds.itemText);
        assertEquals("Racing Demo", third.getText().toString());

        list.getChildAt(2).performClick();
        assertNotNull(pc.await("controller added device=2", 5000));
        assertNotNull(pc.await("game started device=2", 5000));
        String started = main.getString(StringIds.gameStarted);
        ConnectToPCActivityTest.idleUntil("the snackbar", 5000, () -> {
            TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && started.contentEquals(text.getText());
        });
    }
}
