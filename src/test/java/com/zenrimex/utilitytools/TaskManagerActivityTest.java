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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import app.R;

/** J23: the task manager lists the PC stand-in's processes and ends one after the confirm. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerActivityTest {

    private PcLink link;
    private ActivityController<TaskManagerActivity> controller;

    @Before
    public void connect() throws Exception {
        link = new PcLink();
    }

    @After
    public void disconnect() {
        if (controller != null) controller.pause().stop().destroy();
        link.close();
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
        Process first = link.pc.tasks.get(0);
        assertEquals("sleep", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());

        row(list, 0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> list.getAdapter().getItemCount() == 1);
        assertTrue(link.pc.lines().contains("task end pid=" + first.pid() + " name=sleep ok=true"));
        assertFalse(first.isAlive());
        assertTrue(link.pc.tasks.get(1).isAlive());
    }

    @Test
    public void aProcessGoneBeforeTheConfirmIsReportedAsFailed() throws Exception {
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        RecyclerView list = controller.get().getBinding().itemList;
        until(() -> list.getAdapter().getItemCount() == 2);
        Process first = link.pc.tasks.get(0);
        row(list, 0).performClick();
        first.destroy();
        first.waitFor();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> link.pc.lines().contains("task end pid=" + first.pid() + " name=sleep ok=false"));
        String failed = controller.get().getString(R.string.failed);
        until(() -> shows(controller.get().getWindow().getDecorView(), failed));
    }

    @Test
    public void aTapRightAfterARefreshDoesNotCrash() throws Exception {
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        RecyclerView list = controller.get().getBinding().itemList;
        until(() -> list.getAdapter().getItemCount() == 2);
        View first = row(list, 0);
        list.getAdapter().notifyDataSetChanged();   // as a new listing does, before the next layout pass
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void aQuickPauseAndResumeKeepsTheScreen() throws Exception {
        controller = Robolectric.buildActivity(TaskManagerActivity.class).setup();
        RecyclerView list = controller.get().getBinding().itemList;
        until(() -> list.getAdapter().getItemCount() == 2);
        controller.pause().resume();
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        assertFalse(controller.get().isFinishing());
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }
}
