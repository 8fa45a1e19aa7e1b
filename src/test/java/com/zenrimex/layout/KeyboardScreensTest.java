package com.zenrimex.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.connection2.ConnectedPc;
import app.connection2.ViewIds;
import app.gamepad.KeyboardEvent;
import main.MainActivity;

/** J9: the typewriter keyboard, numeric keypad and function keys, opened from the more sheet and as a key picker. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardScreensTest {

    private ConnectedPc link;

    @Before
    public void connect() throws Exception {
        link = new ConnectedPc();
    }

    @After
    public void close() {
        link.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the more sheet on the touch-pad tab, taps the given entry and returns the screen it starts. */
    private static Intent openFromMoreSheet(int entry) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(ViewIds.playButton).performClick();
        idle();
        View sheet = main.getSupportFragmentManager().findFragmentByTag("layout_more_fragment").getView();
        sheet.findViewById(entry).performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void tap(Activity screen, View key) {
        int[] at = new int[2];
        key.getLocationInWindow(at);
        float x = at[0] + key.getWidth() / 2f, y = at[1] + key.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static View keyWithText(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = keyWithText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void typesInDirectMode(int entry, Class<? extends Activity> type, int key, String expected) throws Exception {
        Intent intent = openFromMoreSheet(entry);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        tap(screen, screen.findViewById(key));
        assertNotNull(link.pc.await("keyboard mods=0x00 keys=" + expected, 2000));
        assertNotNull(link.pc.await("keyboard mods=0x00 keys=none", 2000));
    }

    private static KeyboardEvent[] picked(Class<? extends Activity> type, int key) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), type);
        intent.putExtra("forResult", true);
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        tap(screen, key == 0 ? keyWithText(screen.getWindow().getDecorView(), "Q") : screen.findViewById(key));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bundle inputs = shadowOf(screen).getResultIntent().getBundleExtra("inputs");
        return new KeyboardEvent[] {(KeyboardEvent) inputs.getSerializable("downInput"), (KeyboardEvent) inputs.getSerializable("upInput")};
    }

    @Test
    public void functionKeysSendF1() throws Exception {
        typesInDirectMode(ViewIds.functionKeys, FunctionKeys.class, ViewIds.f1, "0x3a");
    }

    @Test
    public void numericKeypadSendsNumLock() throws Exception {
        typesInDirectMode(ViewIds.numericKeypad, NumericKeypad.class, ViewIds.numlock, "0x53");
    }

    @Test
    public void typewriterKeyboardSendsItsKey() throws Exception {
        Intent intent = openFromMoreSheet(ViewIds.typewriterKeyboard);
        assertEquals(TypewriterKeyboard.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(TypewriterKeyboard.class, intent).setup().get();
        idle();
        tap(screen, keyWithText(screen.getWindow().getDecorView(), "Q"));
        assertNotNull(link.pc.await("keyboard mods=0x00 keys=0x14", 2000));
    }

    @Test
    public void eachScreenPicksAKeyForTheEditor() {
        KeyboardEvent[] f1 = picked(FunctionKeys.class, ViewIds.f1);
        KeyboardEvent[] numLock = picked(NumericKeypad.class, ViewIds.numlock);
        KeyboardEvent[] q = picked(TypewriterKeyboard.class, 0);
        assertEquals("0/58 1/58", f1[0].getAction() + "/" + f1[0].getValue() + " " + f1[1].getAction() + "/" + f1[1].getValue());
        assertEquals("0/83 1/83", numLock[0].getAction() + "/" + numLock[0].getValue() + " " + numLock[1].getAction() + "/" + numLock[1].getValue());
        assertEquals("0/20 1/20", q[0].getAction() + "/" + q[0].getValue() + " " + q[1].getAction() + "/" + q[1].getValue());
    }
}
