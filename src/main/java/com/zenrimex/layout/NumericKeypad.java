/*
 * Shows an on-screen numeric keypad whose buttons either drive a KeyboardSender with key codes or,
 * when started with the boolean extra "forResult", record one key's down and up events and hand
 * them back to the caller. onCreate sets the layout, applies the vibration preference, gives each
 * button a press/release listener and adds it to keyButtons in a fixed order. dispatchTouchEvent
 * then hit-tests raw touches against that list, sets buttons pressed or unpressed, and keeps
 * activePointers as the map from pointer id to the button that pointer holds. A few buttons
 * instead open apps through SystemKeySender or send fixed key codes whatever the mode.
 */
package com.zenrimex.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.MotionEvent;

import app.gamepad.SystemKeySender;
import app.gamepad.KeyboardEvent;
import app.gamepad.KeyboardSender;
import app.connection2.LayoutIds;
import app.connection2.ViewIds;
import app.dialogs.OnTouchEventListener;
import app.dialogs.Touchable;
import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;

import base.ActionBarHost;

import java.util.ArrayList;
import java.util.List;

public class NumericKeypad extends ActionBarHost {

    /**
     * Every button wired in onCreate, in the order it was added; dispatchTouchEvent scans it front
     * to back and takes the first button whose area contains the touch point, so where buttons
     * overlap the earlier-added one wins. Empty until onCreate runs.
     */
    private List<Touchable> keyButtons = new ArrayList<Touchable>();
    /**
     * Receives key codes in keyboard-sending mode: setKeyState for keys held between press and
     * release, pressKey plus endFrame for the switch button.
     */
    private KeyboardSender keyboard;
    /**
     * Used only by the buttons that open other apps on release.
     */
    private SystemKeySender launcher;

    //launched for result
    private boolean forResult = false;
    /**
     * Collects "downInput" and "upInput" KeyboardEvents in result mode; a later press overwrites
     * an earlier one under the same key, and finishWithResult sends the whole bundle.
     */
    private Bundle inputs;

    //pressed buttons by pointer id, for multitouch
    private SparseArray<Touchable> activePointers;


    /**
     * Creates the senders, the result bundle and the pointer map before onCreate wires any
     * listener that uses them.
     */
    public NumericKeypad() {
        keyboard = new KeyboardSender();
        launcher = new SystemKeySender();
        inputs = new Bundle();
        // Starts empty; entries appear only on down events that hit a button.
        activePointers = new SparseArray<>();
    }

    //for launchForResult
    private void finishWithResult() {
        Intent it = new Intent();
        it.putExtra("inputs", inputs);
        setResult(RESULT_OK, it);
        finish();
    }

    /**
     * Intercepts every touch before the views see it. Down events mark the first button under the
     * new pointer as pressed and remember it by pointer id; move events only unpress; up events
     * unpress the button under the lifting pointer. Returns true only when a down or up landed on
     * a button; otherwise, and for every move, the event goes on to super.dispatchTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Set only by a hit on a down or up event.
        boolean pressed = false;
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN starts a gesture, so the only pointer is at index 0.
                float x_cood = event.getX(0);
                float y_cood = event.getY(0);
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).containsPoint(x_cood, y_cood)) {
                        keyButtons.get(i).setPressed(true);
                        // Keyed by pointer id, not index, because indices shift as other fingers
                        // lift while ids stay fixed for the gesture.
                        activePointers.put(event.getPointerId(0), keyButtons.get(i));
                        pressed = true;
                        // Stops at the first hit so one finger presses at most one button.
                        break;
                    }
                }
                break;
            // A further finger joins; getActionIndex gives its index within this event. Example:
            // finger A holds 7 as id 0, then finger B lands on 8 at index 1 with id 1, leaving
            // activePointers as {0: 7, 1: 8}.
            case MotionEvent.ACTION_POINTER_DOWN:
                x_cood = event.getX(event.getActionIndex());
                y_cood = event.getY(event.getActionIndex());
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).containsPoint(x_cood, y_cood)) {
                        keyButtons.get(i).setPressed(true);
                        activePointers.put(event.getPointerId(event.getActionIndex()), keyButtons.get(i));
                        pressed = true;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each is checked against the button
                // it holds; pointers holding nothing are skipped by the null check.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    Touchable previousHitTestable = activePointers.get(event.getPointerId(i));
                    // Move events only release buttons and never press new ones, so a finger that
                    // slides onto another button leaves it unpressed until a new down. Every pointer
                    // that left its button is released in this same move event.
                    if (previousHitTestable != null && !previousHitTestable.containsPoint(event.getX(i), event.getY(i))) {
                        //move out of range, release
                        previousHitTestable.setPressed(false);
                        // Once removed, a later up for this pointer finds no entry and is handled
                        // only by hit-testing its position. Continuing the example, if B slides
                        // off 8, then 8 is unpressed and the map becomes {0: 7}.
                        activePointers.remove(event.getPointerId(i));
                    }
                }
                break;
            // The last finger lifts. The button is found by hit-testing the lift point at index 0,
            // not by looking it up in activePointers, so a lift outside every button changes
            // nothing here and the event goes to super.
            case MotionEvent.ACTION_UP:
                float cood_x = event.getX(0);
                float cood_y = event.getY(0);
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).containsPoint(cood_x, cood_y)) {
                        keyButtons.get(i).setPressed(false);
                        // Drops the entry for the lifting pointer's id, whatever button that entry
                        // held.
                        activePointers.remove(event.getPointerId(0));
                        pressed = true;
                        break;
                    }
                }
                break;
            // A finger other than the last one lifts; its index comes from getActionIndex, as in
            // ACTION_POINTER_DOWN. In the example, B lifting over 8 unpresses 8 and leaves {0: 7}.
            case MotionEvent.ACTION_POINTER_UP:
                float cood_x2 = event.getX(event.getActionIndex());
                float cood_y2 = event.getY(event.getActionIndex());
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).containsPoint(cood_x2, cood_y2)) {
                        keyButtons.get(i).setPressed(false);
                        activePointers.remove(event.getPointerId(event.getActionIndex()));
                        pressed = true;
                        break;
                    }
                }
                break;
        }
        // Consuming the event stops the default dispatch from also delivering a button touch to
        // the views.
        if (pressed) return true;

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; each id used must name a
        // view that implements Touchable, or the cast fails.
        setContentView(LayoutIds.numeric_keypad);

        // Read once here and checked by the listeners on every press and release, so it fixes the
        // mode for this screen's life.
        forResult = getIntent().getBooleanExtra("forResult", false);

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both button classes read the same "key_vibrate" preference, which counts as on when
        // unset.
        MTTextButton.setVibrateEnabled(this, mySharedPreferences.getBoolean("key_vibrate", true));
        MTImageButton.setVibrateEnabled(this, mySharedPreferences.getBoolean("key_vibrate", true));

        // Excel and calculator act only on release, ignore forResult and do not call
        // finishWithResult.
        Touchable button_Excel = (Touchable) findViewById(ViewIds.excel);

        button_Excel.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                // Runs on release, so the app opens only after the finger lifts.
                launcher.launchExcel();
            }
        });

        // A button must be added to keyButtons to be hit-tested; a view given a listener but not
        // added is never set pressed by dispatchTouchEvent.
        keyButtons.add(button_Excel);

        // The pattern for result-aware keys: in result mode, press stores KeyboardEvent(0, code)
        // as "downInput", and release stores KeyboardEvent(1, code) as "upInput" and finishes;
        // otherwise press and release set the key state to true and then false. Most keys below
        // repeat it with their own codes.
        Touchable button_Numlock = (Touchable) findViewById(ViewIds.numlock);
        button_Numlock.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 83));
                } else {
                    keyboard.setKeyState(83, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 83));

                    // Finishing on release, not on press, lets the bundle hold both events of the
                    // same key.
                    finishWithResult();
                } else {
                    keyboard.setKeyState(83, false);
                }
            }
        });

        keyButtons.add(button_Numlock);

        Touchable button_Calculator = (Touchable) findViewById(ViewIds.calculator);
        button_Calculator.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                launcher.launchCalculator();
            }
        });

        keyButtons.add(button_Calculator);

        // Ignores forResult. Press sends keys 226 and 43 through pressKey and closes them into one
        // frame with endFrame; release sends pressKey(0) with its own endFrame.
        Touchable button_Switch = (Touchable) findViewById(ViewIds.switcher);
        button_Switch.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                keyboard.pressKey(226);
                keyboard.pressKey(43);
                keyboard.endFrame();
            }

            @Override
            public void onRelease() {
                keyboard.pressKey(0);
                keyboard.endFrame();
            }
        });
        keyButtons.add(button_Switch);

        Touchable button_Equal = (Touchable) findViewById(ViewIds.equal);
        button_Equal.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 46));
                } else {
                    keyboard.setKeyState(46, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 46));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(46, false);
                }
            }
        });
        keyButtons.add(button_Equal);

        // Ignores forResult. Key 225 goes down before key 38 and comes up after it, so it stays
        // held for the whole press of key 38; the right-hand button does the same with key 39.
        Touchable button_Left = (Touchable) findViewById(ViewIds.zuokuohao);
        button_Left.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                keyboard.setKeyState(225, true);
                keyboard.setKeyState(38, true);
            }

            @Override
            public void onRelease() {
                // Release order mirrors press order; swapping these two lines would leave key 38
                // set for a moment without key 225.
                keyboard.setKeyState(38, false);
                keyboard.setKeyState(225, false);
            }
        });

        keyButtons.add(button_Left);

        Touchable button_Right = (Touchable) findViewById(ViewIds.youkuohao);
        button_Right.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                keyboard.setKeyState(225, true);
                keyboard.setKeyState(39, true);
            }

            @Override
            public void onRelease() {
                keyboard.setKeyState(39, false);
                keyboard.setKeyState(225, false);
            }
        });
        keyButtons.add(button_Right);

        // Back and clear follow the result-aware pattern with codes 42 and 41.
        Touchable button_Back = (Touchable) findViewById(ViewIds.back);
        button_Back.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 42));
                } else {
                    keyboard.setKeyState(42, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 42));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(42, false);
                }
            }
        });
        keyButtons.add(button_Back);

        Touchable button_Clr = (Touchable) findViewById(ViewIds.clear);
        button_Clr.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 41));
                } else {
                    keyboard.setKeyState(41, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 41));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(41, false);
                }
            }
        });
        keyButtons.add(button_Clr);

        // Divide and multi follow the same pattern with codes 84 and 85.
        Touchable button_Divide = (Touchable) findViewById(ViewIds.divide);
        button_Divide.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 84));
                } else {
                    keyboard.setKeyState(84, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 84));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(84, false);
                }
            }
        });
        keyButtons.add(button_Divide);

        Touchable button_Multi = (Touchable) findViewById(ViewIds.multi);
        button_Multi.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 85));
                } else {
                    keyboard.setKeyState(85, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 85));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(85, false);
                }
            }
        });

        keyButtons.add(button_Multi);

        // Digit keys use codes 95 to 97 for 7 to 9, 92 to 94 for 4 to 6 and 89 to 91 for 1 to 3,
        // with 98 for 0 and 99 for the dot; each follows the result-aware pattern.
        Touchable button_7 = (Touchable) findViewById(ViewIds.num_7);
        button_7.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 95));
                } else {
                    keyboard.setKeyState(95, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 95));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(95, false);
                }
            }
        });
        keyButtons.add(button_7);

        Touchable button_8 = (Touchable) findViewById(ViewIds.num_8);
        button_8.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 96));
                } else {
                    keyboard.setKeyState(96, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 96));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(96, false);
                }
            }
        });
        keyButtons.add(button_8);

        Touchable button_9 = (Touchable) findViewById(ViewIds.num_9);
        button_9.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 97));
                } else {
                    keyboard.setKeyState(97, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 97));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(97, false);
                }
            }
        });

        keyButtons.add(button_9);

        Touchable button_4 = (Touchable) findViewById(ViewIds.num_4);
        button_4.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 92));
                } else {
                    keyboard.setKeyState(92, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 92));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(92, false);
                }
            }
        });
        keyButtons.add(button_4);

        Touchable button_5 = (Touchable) findViewById(ViewIds.num_5);
        button_5.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 93));
                } else {
                    keyboard.setKeyState(93, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 93));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(93, false);
                }
            }
        });
        keyButtons.add(button_5);

        Touchable button_6 = (Touchable) findViewById(ViewIds.num_6);
        button_6.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 94));
                } else {
                    keyboard.setKeyState(94, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 94));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(94, false);
                }
            }
        });
        keyButtons.add(button_6);

        Touchable button_1 = (Touchable) findViewById(ViewIds.num_1);
        button_1.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 89));
                } else {
                    keyboard.setKeyState(89, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 89));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(89, false);
                }
            }
        });
        keyButtons.add(button_1);

        Touchable button_2 = (Touchable) findViewById(ViewIds.num_2);
        button_2.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 90));
                } else {
                    keyboard.setKeyState(90, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 90));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(90, false);
                }
            }
        });
        keyButtons.add(button_2);

        Touchable button_3 = (Touchable) findViewById(ViewIds.num_3);
        button_3.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 91));
                } else {
                    keyboard.setKeyState(91, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 91));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(91, false);
                }
            }
        });
        keyButtons.add(button_3);

        Touchable button_0 = (Touchable) findViewById(ViewIds.num_0);
        button_0.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 98));
                } else {

                    keyboard.setKeyState(98, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 98));
                    finishWithResult();
                } else {

                    keyboard.setKeyState(98, false);
                }
            }
        });
        keyButtons.add(button_0);

        Touchable button_dot = (Touchable) findViewById(ViewIds.num_dot);
        button_dot.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 99));
                } else {
                    keyboard.setKeyState(99, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 99));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(99, false);
                }
            }
        });
        keyButtons.add(button_dot);

        // reduce and plus use codes 86 and 87, and enter uses 88, each with the same pattern.
        Touchable button_reduce = (Touchable) findViewById(ViewIds.reduce);
        button_reduce.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 86));
                } else {
                    keyboard.setKeyState(86, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 86));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(86, false);
                }
            }
        });
        keyButtons.add(button_reduce);

        Touchable button_plus = (Touchable) findViewById(ViewIds.plus);
        button_plus.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 87));
                } else {
                    keyboard.setKeyState(87, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 87));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(87, false);
                }
            }
        });
        keyButtons.add(button_plus);

        Touchable button_num_enter = (Touchable) findViewById(ViewIds.enter);
        button_num_enter.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 88));
                } else {
                    keyboard.setKeyState(88, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 88));
                    finishWithResult();
                } else {
                    keyboard.setKeyState(88, false);
                }
            }
        });
        // Added last, so it is the last button checked when touches are hit-tested.
        keyButtons.add(button_num_enter);
    }
}
