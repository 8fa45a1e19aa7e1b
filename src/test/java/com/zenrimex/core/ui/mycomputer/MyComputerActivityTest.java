package com.zenrimex.core.ui.mycomputer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.utilitytools.PcLink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import app.connection2.StringIds;
import app.connection2.ViewIds;

/** J22: My computer browses the PC stand-in's shared folder, downloads, renames, deletes and shares. */
@RunWith(RobolectricTestRunner.class)
public class MyComputerActivityTest {

    private PcLink link;
    private File shared;
    private MyComputerActivity activity;
    private RecyclerView list;

    @Before
    public void connect() throws Exception {
        link = new PcLink();
        shared = link.shared;
        Files.write(new File(shared, "report.bin").toPath(), new byte[]{1, 2, 3, (byte) 0xFF, 0, 42});
        Files.write(new File(shared, "todo.txt").toPath(), "milk".getBytes());
        new File(shared, "docs").mkdir();
        activity = Robolectric.buildActivity(MyComputerActivity.class).setup().get();
        list = activity.getBinding().menuList;
        until(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Shared (S:)", title(0));
        row(0).performClick();
        until(() -> list.getAdapter().getItemCount() == 3);
    }

    @After
    public void disconnect() {
        activity.finish();
        link.close();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(ViewIds.mc_title_grid)).getText().toString();
    }

    private void choose(int position, int option) {
        RoboMenuItem item = new RoboMenuItem();
        item.setTitle(activity.getText(option));
        item.setActionView(row(position));
        activity.onContextItemSelected(item);
    }

    @Test
    public void downloadsAFileWhoseBytesMatch() throws Exception {
        assertEquals("docs", title(0));
        assertEquals("report.bin", title(1));
        choose(1, StringIds.download);
        byte[] sent = Files.readAllBytes(new File(shared, "report.bin").toPath());
        File[] got = new File[1];
        long end = System.currentTimeMillis() + 5000;
        while (got[0] == null || got[0].length() < sent.length) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            try (Stream<java.nio.file.Path> w = Files.walk(activity.getExternalCacheDir().toPath())) {
                w.filter(p -> p.endsWith("report.bin")).findFirst().ifPresent(p -> got[0] = p.toFile());
            }
        }
        assertArrayEquals(sent, Files.readAllBytes(got[0].toPath()));
        assertNotNull(link.pc.await("mycomputer download path=S:\\report.bin size=6", 1000));
    }

    @Test
    public void renamesThenDeletesAFile() throws Exception {
        choose(2, StringIds.rename);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("done.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> link.pc.lines().contains("mycomputer rename from=S:\\todo.txt to=S:\\done.txt ok=true") && list.getAdapter().getItemCount() == 3);
        assertEquals("done.txt", title(1));

        choose(1, StringIds.delete);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> link.pc.lines().contains("mycomputer delete path=S:\\done.txt ok=true") && list.getAdapter().getItemCount() == 2);
        assertFalse(new File(shared, "done.txt").exists());
        assertEquals("report.bin", title(1));
    }

    @Test
    public void aRefusedRenameKeepsTheListing() throws Exception {
        choose(2, StringIds.rename);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("report.bin");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> link.pc.lines().contains("mycomputer rename from=S:\\todo.txt to=S:\\report.bin ok=false") && list.getAdapter().getItemCount() == 3);
        assertEquals("todo.txt", title(2));
        assertArrayEquals("milk".getBytes(), Files.readAllBytes(new File(shared, "todo.txt").toPath()));
    }

    @Test
    public void foldersOpenAndBackGoesUp() throws Exception {
        row(0).performClick();
        until(() -> list.getAdapter().getItemCount() == 0 && "docs".equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        activity.onBackPressed();
        until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("todo.txt", title(2));
    }

    @Test
    public void detailsShortcutAndStopShare() throws Exception {
        choose(2, StringIds.details);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        choose(2, StringIds.add_shortcut);
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("key_shortcuts", "").contains("S:\\\\todo.txt"));
        choose(2, StringIds.stop_share);
        assertEquals("open len=22 text=\"S:\\todo.txt\"", link.pc.await("open", 3000));
    }
}
