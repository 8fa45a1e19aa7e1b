package com.zenrimex.utilitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.network.ConnectionMaintainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.R;
import app.connection.ServerInfo;
import app.connection.UdpConnection;
import profile.ConnectProfile;
import stubs.pc.PcStandIn;

/** J23: the task manager lists the PC stand-in's processes and ends one after the confirm. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTest {

    private PcStandIn pc;
    private UdpConnection udp;
    private ActivityController<TaskManagerActivity> controller;

    @Before
    public void connect() throws Exception {
        File shared = Files.createTempDirectory("pc").toFile();
        String bind = System.getProperty("pc.bind", "127.0.0.2");
        pc = PcStandIn.start(bind, (PrintStream) null, shared);
        udp = new UdpConnection(28451);
        ServerInfo server = new ServerInfo("Stand-in PC", bind, 0, 8, "");
        assertEquals(6, udp.connectToPc(new ConnectProfile(false, "Phone", new byte[8], "1.0", null, server, null)));
        ConnectionMaintainService.Companion.setLocalConnection(udp);
        ConnectionMaintainService.Companion.refreshConnection();
    }

    @After
    public void disconnect() {
        if (controller != null) controller.pause().stop().destroy();
        ConnectionMaintainService.Companion.setLocalConnection(null);
        ConnectionMaintainService.Companion.refreshConnection();
        udp.close();
        pc.close();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsThePcProcessesAndEndsOne() throws Exception {
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        RecyclerView list = controller.get().getBinding().itemList;
        until(() -> list.getAdapter().getItemCount() == 2);
        Process first = pc.tasks.get(0);
        assertEquals("sleep", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());

        row(list, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(pc.lines().contains("task end pid=" + first.pid() + " name=sleep ok=true"));
        assertFalse(first.isAlive());
        assertTrue(pc.tasks.get(1).isAlive());
    }

    @Test
    public void aProcessGoneBeforeTheConfirmIsReportedAsFailed() throws Exception {
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        RecyclerView list = controller.get().getBinding().itemList;
        until(() -> list.getAdapter().getItemCount() == 2);
        Process first = pc.tasks.get(0);
        row(list, 0).performClick();
        first.destroy();
        first.waitFor();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> pc.lines().contains("task end pid=" + first.pid() + " name=sleep ok=false"));
        String failed = controller.get().getString(R.string.failed);
        until(() -> shows(controller.get().getWindow().getDecorView(), failed));
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
