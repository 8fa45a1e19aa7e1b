package app.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.zenrimex.layout.CustomizedLayoutActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.connection2.StringIds;
import app.joystick.ControlGroup;
import app.joystick.LayoutStore;

/** J13: a .mlo opened from another app is imported into the layouts folder and played; others are refused. */
@RunWith(RobolectricTestRunner.class)
public class LayoutImportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A layout file made by the app's own store, moved out of the layouts folder as a download would be. */
    private File downloadedLayout(String name) throws Exception {
        ArrayList<ControlGroup> pages = new ArrayList<>();
        pages.add(new ControlGroup("page 1", new ArrayList<>(), 0));
        File saved = LayoutStore.INSTANCE.saveLayout(app, false, pages, "landscape", name, null, "me", "d", "e", 1f, 1f, "true");
        File dir = Files.createTempDirectory("download").toFile();
        File out = new File(dir, name + ".mlo");
        Files.move(saved.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return out;
    }

    private CustomizedLayoutActivity open(File f) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
        CustomizedLayoutActivity a = Robolectric.buildActivity(CustomizedLayoutActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void importsAndPlaysALayoutFile() throws Exception {
        File f = downloadedLayout("Shared");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/octet-stream");
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(CustomizedLayoutActivity.class.getName(), handlers.get(0).activityInfo.name);

        CustomizedLayoutActivity a = open(f);
        assertFalse(a.isFinishing());
        assertEquals(app.getString(StringIds.import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LayoutStore.INSTANCE.loadLayouts(app, false).size());
        assertTrue(LayoutsFragment.Companion.getPendingLayouts().contains(LayoutStore.INSTANCE.loadLayouts(app, false).get(0).getSha1()));
    }

    @Test
    public void refusesADuplicateAndAnotherFileType() throws Exception {
        File f = downloadedLayout("Twice");
        open(f);
        CustomizedLayoutActivity again = open(f);
        assertTrue(again.isFinishing());
        assertEquals(app.getString(StringIds.layout_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, LayoutStore.INSTANCE.loadLayouts(app, false).size());

        File txt = new File(f.getParentFile(), "notes.txt");
        Files.write(txt.toPath(), "x".getBytes());
        assertTrue(open(txt).isFinishing());
        assertEquals(app.getString(StringIds.import_failed), ShadowToast.getTextOfLatestToast());
    }
}
