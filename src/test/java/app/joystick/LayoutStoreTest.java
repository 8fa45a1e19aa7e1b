package app.joystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenrimex.controls.ResourceFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.gamepad.DelayInput;
import app.gamepad.DeviceManager;

/** J11: LayoutStore imports a .mlo, parses it, saves it, and the saved file loads back equal. */
@RunWith(RobolectricTestRunner.class)
public class LayoutStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String layoutXml(File zip) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry("layout.xml");
            return new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private File save(ArrayList<ControlGroup> pages, String name) throws IOException {
        return LayoutStore.INSTANCE.saveLayout(ctx, false, pages, "landscape", name, null, "Tester", "Every control",
                "t@example.com", 800f, 480f, "true");
    }

    @Test
    public void savedLayoutLoadsBackEqual() throws Exception {
        String cache = ControlsTest.importLayout(ctx, ControlsTest.LAYOUT);
        ArrayList<ControlGroup> pages = LayoutStore.INSTANCE.parsePages(ctx, cache, new DeviceManager());
        assertEquals(12, pages.get(0).getControls().size());
        File saved = save(pages, "All controls");
        assertTrue(saved.getName().endsWith(".mlo"));

        ResourceFile header = LayoutStore.INSTANCE.loadLayout(ctx, saved, null, null, false);
        assertEquals("Tester", header.getAuthor());
        assertEquals("Every control", header.getDescription());
        assertEquals("landscape", header.getPlatform());
        ArrayList<ControlGroup> reloaded = LayoutStore.INSTANCE.parsePages(ctx,
                LayoutStore.INSTANCE.getLayoutPath(ctx) + header.getSha1(), new DeviceManager());
        ScriptButton plain = (ScriptButton) reloaded.get(0).getControls().get(0);
        assertEquals(plain.getDownInputs().size(), plain.getUpInputs().size());
        assertEquals(20L, ((DelayInput) plain.getDownInputs().get(1)).getDelayMs());
        assertEquals(layoutXml(saved), layoutXml(save(reloaded, "Again")).replace("\"Again\"", "\"All controls\""));
    }

    @Test
    public void fileWithoutALayoutElementIsRefused() throws Exception {
        assertThrows(IOException.class, () -> ControlsTest.importLayout(ctx, "<?xml version='1.0'?><controls/>"));
    }
}
