package com.zenrimex.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import app.dialogs.OnTouchEventListener;
import app.dialogs.Touchable;
import app.gamepad.KeyboardEvent;
import app.gamepad.KeyboardSender;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;

import base.ActionBarHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Full typewriter keyboard screen, built in code from KEY_ROWS. Each key either sends its HID
 * usage code straight to the remote keyboard (modifiers too, so Shift can be held with another
 * finger) or, when started with forResult, returns one key as a down/up pair and closes. Touches
 * are hit-tested here across all keys, as in NumericKeypad.
 */
public class TypewriterKeyboard extends ActionBarHost {

    /**
     * One row per line of keys: label, HID usage code and width weight for each key.
     */
    private static final Object[][][] KEY_ROWS = {
            {{"Esc", 41, 1f}, {"F1", 58, 1f}, {"F2", 59, 1f}, {"F3", 60, 1f}, {"F4", 61, 1f},
                    {"F5", 62, 1f}, {"F6", 63, 1f}, {"F7", 64, 1f}, {"F8", 65, 1f}, {"F9", 66, 1f},
                    {"F10", 67, 1f}, {"F11", 68, 1f}, {"F12", 69, 1f}, {"Del", 76, 1f}},
            {{"`", 53, 1f}, {"1", 30, 1f}, {"2", 31, 1f}, {"3", 32, 1f}, {"4", 33, 1f},
                    {"5", 34, 1f}, {"6", 35, 1f}, {"7", 36, 1f}, {"8", 37, 1f}, {"9", 38, 1f},
                    {"0", 39, 1f}, {"-", 45, 1f}, {"=", 46, 1f}, {"⌫", 42, 1.5f}},
            {{"Tab", 43, 1.5f}, {"Q", 20, 1f}, {"W", 26, 1f}, {"E", 8, 1f}, {"R", 21, 1f},
                    {"T", 23, 1f}, {"Y", 28, 1f}, {"U", 24, 1f}, {"I", 12, 1f}, {"O", 18, 1f},
                    {"P", 19, 1f}, {"[", 47, 1f}, {"]", 48, 1f}, {"\\", 49, 1f}},
            {{"Caps", 57, 1.75f}, {"A", 4, 1f}, {"S", 22, 1f}, {"D", 7, 1f}, {"F", 9, 1f},
                    {"G", 10, 1f}, {"H", 11, 1f}, {"J", 13, 1f}, {"K", 14, 1f}, {"L", 15, 1f},
                    {";", 51, 1f}, {"'", 52, 1f}, {"Enter", 40, 1.75f}},
            {{"Shift", 225, 2f}, {"Z", 29, 1f}, {"X", 27, 1f}, {"C", 6, 1f}, {"V", 25, 1f},
                    {"B", 5, 1f}, {"N", 17, 1f}, {"M", 16, 1f}, {",", 54, 1f}, {".", 55, 1f},
                    {"/", 56, 1f}, {"↑", 82, 1f}, {"Shift", 229, 1.5f}},
            {{"Ctrl", 224, 1.5f}, {"Win", 227, 1f}, {"Alt", 226, 1f}, {"Space", 44, 5f},
                    {"Alt", 230, 1f}, {"Ctrl", 228, 1f}, {"←", 80, 1f}, {"↓", 81, 1f}, {"→", 79, 1f}},
    };

    /**
     * Filled in onCreate in row order, and that order is the hit-test priority in
     * dispatchTouchEvent.
     */
    private List<Touchable> keyButtons = new ArrayList<Touchable>();
    private KeyboardSender keyboard;

    //launched for result
    private boolean forResult = false;
    private Bundle inputs;

    //pressed keys by pointer id, for multitouch
    private SparseArray<Touchable> activePointers;

    public TypewriterKeyboard() {
        keyboard = new KeyboardSender();
        inputs = new Bundle();
        activePointers = new SparseArray<>();
    }

    //for launchForResult
    private void finishWithResult() {
        Intent it = new Intent();
        it.putExtra("inputs", inputs);
        setResult(RESULT_OK, it);
        finish();
    }

    private Touchable findKey(float x, float y) {
        for (int i = 0; i < keyButtons.size(); i++) {
            if (keyButtons.get(i).containsPoint(x, y)) {
                return keyButtons.get(i);
            }
        }
        return null;
    }

    /**
     * A finger presses the key it goes down on and releases it when it lifts or slides off it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int index = event.getActionIndex();
                Touchable key = findKey(event.getX(index), event.getY(index));
                if (key != null) {
                    key.setPressed(true);
                    activePointers.put(event.getPointerId(index), key);
                    handled = true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Touchable key = activePointers.get(event.getPointerId(i));
                    if (key != null && !key.containsPoint(event.getX(i), event.getY(i))) {
                        key.setPressed(false);
                        activePointers.remove(event.getPointerId(i));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                int index = event.getActionIndex();
                Touchable key = activePointers.get(event.getPointerId(index));
                if (key != null) {
                    key.setPressed(false);
                    activePointers.remove(event.getPointerId(index));
                    handled = true;
                }
                break;
            }
        }
        if (handled) return true;

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra counts as false, so a plain launch sends keys directly to the remote
        // keyboard.
        forResult = getIntent().getBooleanExtra("forResult", false);

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        MTTextButton.setVibrateEnabled(this, mySharedPreferences.getBoolean("key_vibrate", true));
        MTImageButton.setVibrateEnabled(this, mySharedPreferences.getBoolean("key_vibrate", true));

        TypedValue keyBackground = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, keyBackground, true);
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics()));

        LinearLayout keyboardLayout = new LinearLayout(this);
        keyboardLayout.setOrientation(LinearLayout.VERTICAL);
        for (Object[][] row : KEY_ROWS) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (Object[] keyInfo : row) {
                MTTextButton key = new MTTextButton(this);
                key.setText((String) keyInfo[0]);
                key.setGravity(Gravity.CENTER);
                key.setSingleLine(true);
                if (keyBackground.resourceId != 0) {
                    key.setBackgroundResource(keyBackground.resourceId);
                }
                key.setOnEventListener(new KeyListener((Integer) keyInfo[1]));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (Float) keyInfo[2]);
                params.setMargins(margin, margin, margin, margin);
                rowLayout.addView(key, params);
                keyButtons.add(key);
            }
            keyboardLayout.addView(rowLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        setContentView(keyboardLayout);
    }

    @Override
    protected void onPause() {
        // Keys still held when the screen goes away are released, so none stays down on the PC.
        // In result mode nothing was sent, and a release would return a result.
        if (!forResult) {
            for (int i = 0; i < activePointers.size(); i++) {
                activePointers.valueAt(i).setPressed(false);
            }
            activePointers.clear();
        }
        super.onPause();
    }

    private final class KeyListener implements OnTouchEventListener {
        private final int keyCode;

        KeyListener(int keyCode) {
            this.keyCode = keyCode;
        }

        @Override
        public void onPress() {
            if (forResult) {
                // In result mode the key is stored instead of sent: press stores a down event
                // with type 0, and release stores the matching up event with type 1.
                inputs.putSerializable("downInput", new KeyboardEvent(0, keyCode));
            } else {
                keyboard.setKeyState(keyCode, true);
            }
        }

        @Override
        public void onRelease() {
            if (forResult) {
                inputs.putSerializable("upInput", new KeyboardEvent(1, keyCode));
                finishWithResult();
            } else {
                keyboard.setKeyState(keyCode, false);
            }
        }
    }
}
