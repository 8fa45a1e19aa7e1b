package com.zenrimex.layout;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.zenrimex.ui.MTTextButton;

import app.gamepad.KeyboardEvent;
import app.gamepad.KeyboardSender;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.Touchable;
import app.dialogs.OnTouchEventListener;

import app.connection2.LayoutIds;

import base.ActionBarHost;

/**
 * QWERTY keyboard. Each key's tag holds its USB HID usage code. Normally a key sends key down on
 * press and key up on release through keySender. When started with "forResult", it records one
 * press and one release as KeyboardEvent objects and returns them to the caller.
 */
public class TypewriterKeyboard extends ActionBarHost {
    private List<Touchable> buttons = new ArrayList<>();
    private SparseArray<Touchable> activePointers = new SparseArray<>();
    private KeyboardSender keySender = new KeyboardSender();
    private boolean forResult = false;
    private Bundle inputs = new Bundle();

    private void returnInputs() {
        Intent data = new Intent();
        data.putExtra("inputs", inputs);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private boolean press(int pointerId, float x, float y) {
        for (Touchable button : buttons) {
            if (button.containsPoint(x, y)) {
                button.setPressed(true);
                activePointers.put(pointerId, button);
                return true;
            }
        }
        return false;
    }

    private boolean release(int pointerId) {
        Touchable button = activePointers.get(pointerId);
        if (button == null) {
            return false;
        }
        button.setPressed(false);
        activePointers.remove(pointerId);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int index = ev.getActionIndex();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (press(ev.getPointerId(index), ev.getX(index), ev.getY(index))) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    Touchable button = activePointers.get(ev.getPointerId(i));
                    if (button != null && !button.containsPoint(ev.getX(i), ev.getY(i))) {
                        release(ev.getPointerId(i));
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (release(ev.getPointerId(index))) {
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < ev.getPointerCount(); i++) {
                    release(ev.getPointerId(i));
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void addKeys(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addKeys(group.getChildAt(i));
            }
        } else if (view instanceof Touchable && view.getTag() != null) {
            addKey((Touchable) view, Integer.parseInt(view.getTag().toString()));
        }
    }

    private void addKey(Touchable key, final int code) {
        key.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, code));
                } else {
                    keySender.setKeyState(code, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, code));
                    returnInputs();
                } else {
                    keySender.setKeyState(code, false);
                }
            }
        });
        buttons.add(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forResult = getIntent().getBooleanExtra("forResult", false);
        setContentView(LayoutIds.typewriter_keyboard);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MTTextButton.setVibrateEnabled(this, prefs.getBoolean("key_vibrate", true));

        addKeys(findViewById(android.R.id.content));
    }
}
