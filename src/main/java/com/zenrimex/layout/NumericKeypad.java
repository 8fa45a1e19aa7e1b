package com.zenrimex.classroom.layout;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.e;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.zenrimex.classroom.remote.AppLauncher;
import com.zenrimex.classroom.remote.InputEvent;
import com.zenrimex.classroom.remote.KeyboardSender;
import com.zenrimex.classroom.core.AppResources;
import com.zenrimex.classroom.ui.ButtonEventListener;
import com.zenrimex.classroom.ui.HitTestable;
import com.zenrimex.classroom.ui.MTImageButton;
import com.zenrimex.classroom.ui.MTTextButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Numeric keypad screen. Each button either sends key codes straight to the remote keyboard or,
 * when started with forResult, returns one key as a down/up pair and closes. Touches are
 * hit-tested here across all buttons so several fingers can hold different keys at once.
 */
public class NumericKeypad extends e {

    /**
     * Filled in onCreate in the order buttons are added, and that order is the hit-test priority
     * in dispatchTouchEvent.
     */
    private List<HitTestable> keyButtons = new ArrayList<HitTestable>();
    private KeyboardSender keyboard;
    private AppLauncher launcher;

    //launched for result
    private boolean forResult = false;
    private Bundle inputs;

    //pressed buttons by pointer id, for multitouch
    private SparseArray<HitTestable> activePointers;


    /**
     * Only the helpers and containers are made here. Views do not exist yet, so buttons are looked
     * up and wired in onCreate.
     */
    public NumericKeypad() {
        keyboard = new KeyboardSender();
        launcher = new AppLauncher();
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

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        boolean pressed = false;
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN:
                float x_cood = event.getX(0);
                float y_cood = event.getY(0);
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).hitTest(x_cood, y_cood)) {
                        keyButtons.get(i).setPressed(true);
                        // The button is stored under the pointer id, not the index, because
                        // indexes can shift when other fingers lift. The id stays the same for the
                        // whole gesture, which lets later move events find this button again.
                        activePointers.put(event.getPointerId(0), keyButtons.get(i));
                        pressed = true;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // For a second or later finger, the action index picks out the pointer that just
                // went down. Index 0 would be the first finger, which is still down.
                x_cood = event.getX(event.getActionIndex());
                y_cood = event.getY(event.getActionIndex());
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).hitTest(x_cood, y_cood)) {
                        keyButtons.get(i).setPressed(true);
                        activePointers.put(event.getPointerId(event.getActionIndex()), keyButtons.get(i));
                        pressed = true;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    HitTestable previousHitTestable = activePointers.get(event.getPointerId(i));
                    // Move events only release buttons and never press new ones, so a finger that
                    // slides onto another button leaves it unpressed until a new down. The break
                    // stops after the first release, so at most one pointer is released per move
                    // event.
                    if (previousHitTestable != null && !previousHitTestable.hitTest(event.getX(i), event.getY(i))) {
                        //move out of range, release
                        previousHitTestable.setPressed(false);
                        activePointers.remove(event.getPointerId(i));
                        break;
                    }
                }
                break;
            // The release goes to whichever button is under the lifting finger, not the button
            // stored for its pointer id. If the finger lifts outside every button, nothing is
            // released and its entry stays in activePointers unless an earlier move already
            // removed it.
            case MotionEvent.ACTION_UP:
                float cood_x = event.getX(0);
                float cood_y = event.getY(0);
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).hitTest(cood_x, cood_y)) {
                        keyButtons.get(i).setPressed(false);
                        activePointers.remove(event.getPointerId(0));
                        pressed = true;
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                float cood_x2 = event.getX(event.getActionIndex());
                float cood_y2 = event.getY(event.getActionIndex());
                for (int i = 0; i < keyButtons.size(); i++) {
                    if (keyButtons.get(i).hitTest(cood_x2, cood_y2)) {
                        keyButtons.get(i).setPressed(false);
                        activePointers.remove(event.getPointerId(event.getActionIndex()));
                        pressed = true;
                        break;
                    }
                }
                break;
        }
        // A touch that hit a button is consumed here and never reaches the default dispatch, so
        // views under the keypad only see touches that missed every button. UP and POINTER_UP also
        // set pressed when they land on a button, so releases are consumed too.
        if (pressed) return true;

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup finds nothing.
        setContentView(AppResources.LayoutIds.numeric_keypad);

        // A missing extra counts as false, so a plain launch sends keys directly to the remote
        // keyboard.
        forResult = getIntent().getBooleanExtra("forResult", false);

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One preference controls vibration for both button types, and it defaults to on when it
        // has never been set.
        MTTextButton.configureVibration(this, mySharedPreferences.getBoolean("key_vibrate", true));
        MTImageButton.configureVibration(this, mySharedPreferences.getBoolean("key_vibrate", true));

        HitTestable button_Excel = (HitTestable) findViewById(AppResources.IdRes.excel);

        button_Excel.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                // Excel, Calculator, Switch and the two bracket keys ignore forResult. They act
                // the same in both modes and never finish the activity.
                launcher.launchExcel();
            }
        });

        // Hit testing takes the first button in list order that contains the point. Where two
        // buttons overlap, the one added earlier here wins.
        keyButtons.add(button_Excel);

        HitTestable button_Numlock = (HitTestable) findViewById(AppResources.IdRes.numlock);
        button_Numlock.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    // In result mode the key is stored instead of sent: press stores a down event
                    // with type 0, and release stores the matching up event with type 1. Both use
                    // fixed bundle keys, so a later press overwrites an earlier one.
                    inputs.putSerializable("downInput", new InputEvent(0, 83));
                } else {
                    keyboard.sendKey(83, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 83));

                    // Finishing on release ends the activity after a single key, so the caller
                    // always gets one down/up pair for the same code. A press with no release
                    // gives no result.
                    finishWithResult();
                } else {
                    keyboard.sendKey(83, false);
                }
            }
        });

        keyButtons.add(button_Numlock);

        HitTestable button_Calculator = (HitTestable) findViewById(AppResources.IdRes.calculator);
        button_Calculator.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
            }

            @Override
            public void onRelease() {
                launcher.launchCalculator();
            }
        });

        keyButtons.add(button_Calculator);

        HitTestable button_Switch = (HitTestable) findViewById(AppResources.IdRes.switcher);
        button_Switch.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                // Both codes are queued and then sent together in one send, so the host gets them
                // as one combined report, not two separate key presses.
                keyboard.addKey(226);
                keyboard.addKey(43);
                keyboard.send();
            }

            @Override
            public void onRelease() {
                // Release sends a report holding only 0 instead of up events for 226 and 43. Any
                // change to the press codes needs no matching change here.
                keyboard.addKey(0);
                keyboard.send();
            }
        });
        keyButtons.add(button_Switch);

        HitTestable button_Equal = (HitTestable) findViewById(AppResources.IdRes.equal);
        button_Equal.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 46));
                } else {
                    keyboard.sendKey(46, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 46));
                    finishWithResult();
                } else {
                    keyboard.sendKey(46, false);
                }
            }
        });
        keyButtons.add(button_Equal);

        HitTestable button_Left = (HitTestable) findViewById(AppResources.IdRes.zuokuohao);
        button_Left.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                // Code 225 goes down before 38 and comes up after it, so 38 is always sent while
                // 225 is held. Swapping the order would send 38 on its own.
                keyboard.sendKey(225, true);
                keyboard.sendKey(38, true);
            }

            @Override
            public void onRelease() {
                keyboard.sendKey(38, false);
                keyboard.sendKey(225, false);
            }
        });

        keyButtons.add(button_Left);

        HitTestable button_Right = (HitTestable) findViewById(AppResources.IdRes.youkuohao);
        button_Right.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                // Same order rule as the left bracket: 225 wraps 39 on both press and release.
                keyboard.sendKey(225, true);
                keyboard.sendKey(39, true);
            }

            @Override
            public void onRelease() {
                keyboard.sendKey(39, false);
                keyboard.sendKey(225, false);
            }
        });
        keyButtons.add(button_Right);

        HitTestable button_Back = (HitTestable) findViewById(AppResources.IdRes.back);
        button_Back.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 42));
                } else {
                    keyboard.sendKey(42, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 42));
                    finishWithResult();
                } else {
                    keyboard.sendKey(42, false);
                }
            }
        });
        keyButtons.add(button_Back);

        HitTestable button_Clr = (HitTestable) findViewById(AppResources.IdRes.clear);
        button_Clr.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 41));
                } else {
                    keyboard.sendKey(41, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 41));
                    finishWithResult();
                } else {
                    keyboard.sendKey(41, false);
                }
            }
        });
        keyButtons.add(button_Clr);

        HitTestable button_Divide = (HitTestable) findViewById(AppResources.IdRes.divide);
        button_Divide.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 84));
                } else {
                    keyboard.sendKey(84, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 84));
                    finishWithResult();
                } else {
                    keyboard.sendKey(84, false);
                }
            }
        });
        keyButtons.add(button_Divide);

        HitTestable button_Multi = (HitTestable) findViewById(AppResources.IdRes.multi);
        button_Multi.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 85));
                } else {
                    keyboard.sendKey(85, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 85));
                    finishWithResult();
                } else {
                    keyboard.sendKey(85, false);
                }
            }
        });

        keyButtons.add(button_Multi);

        HitTestable button_7 = (HitTestable) findViewById(AppResources.IdRes.num_7);
        button_7.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 95));
                } else {
                    keyboard.sendKey(95, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 95));
                    finishWithResult();
                } else {
                    keyboard.sendKey(95, false);
                }
            }
        });
        keyButtons.add(button_7);

        HitTestable button_8 = (HitTestable) findViewById(AppResources.IdRes.num_8);
        button_8.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 96));
                } else {
                    keyboard.sendKey(96, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 96));
                    finishWithResult();
                } else {
                    keyboard.sendKey(96, false);
                }
            }
        });
        keyButtons.add(button_8);

        HitTestable button_9 = (HitTestable) findViewById(AppResources.IdRes.num_9);
        button_9.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 97));
                } else {
                    keyboard.sendKey(97, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 97));
                    finishWithResult();
                } else {
                    keyboard.sendKey(97, false);
                }
            }
        });

        keyButtons.add(button_9);

        HitTestable button_4 = (HitTestable) findViewById(AppResources.IdRes.num_4);
        button_4.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 92));
                } else {
                    keyboard.sendKey(92, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 92));
                    finishWithResult();
                } else {
                    keyboard.sendKey(92, false);
                }
            }
        });
        keyButtons.add(button_4);

        HitTestable button_5 = (HitTestable) findViewById(AppResources.IdRes.num_5);
        button_5.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 93));
                } else {
                    keyboard.sendKey(93, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 93));
                    finishWithResult();
                } else {
                    keyboard.sendKey(93, false);
                }
            }
        });
        keyButtons.add(button_5);

        HitTestable button_6 = (HitTestable) findViewById(AppResources.IdRes.num_6);
        button_6.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 94));
                } else {
                    keyboard.sendKey(94, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 94));
                    finishWithResult();
                } else {
                    keyboard.sendKey(94, false);
                }
            }
        });
        keyButtons.add(button_6);

        HitTestable button_1 = (HitTestable) findViewById(AppResources.IdRes.num_1);
        button_1.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 89));
                } else {
                    keyboard.sendKey(89, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 89));
                    finishWithResult();
                } else {
                    keyboard.sendKey(89, false);
                }
            }
        });
        keyButtons.add(button_1);

        HitTestable button_2 = (HitTestable) findViewById(AppResources.IdRes.num_2);
        button_2.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 90));
                } else {
                    keyboard.sendKey(90, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 90));
                    finishWithResult();
                } else {
                    keyboard.sendKey(90, false);
                }
            }
        });
        keyButtons.add(button_2);

        HitTestable button_3 = (HitTestable) findViewById(AppResources.IdRes.num_3);
        button_3.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 91));
                } else {
                    keyboard.sendKey(91, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 91));
                    finishWithResult();
                } else {
                    keyboard.sendKey(91, false);
                }
            }
        });
        keyButtons.add(button_3);

        HitTestable button_0 = (HitTestable) findViewById(AppResources.IdRes.num_0);
        button_0.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 98));
                } else {

                    keyboard.sendKey(98, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 98));
                    finishWithResult();
                } else {

                    keyboard.sendKey(98, false);
                }
            }
        });
        keyButtons.add(button_0);

        HitTestable button_dot = (HitTestable) findViewById(AppResources.IdRes.num_dot);
        button_dot.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 99));
                } else {
                    keyboard.sendKey(99, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 99));
                    finishWithResult();
                } else {
                    keyboard.sendKey(99, false);
                }
            }
        });
        keyButtons.add(button_dot);

        HitTestable button_reduce = (HitTestable) findViewById(AppResources.IdRes.reduce);
        button_reduce.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 86));
                } else {
                    keyboard.sendKey(86, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 86));
                    finishWithResult();
                } else {
                    keyboard.sendKey(86, false);
                }
            }
        });
        keyButtons.add(button_reduce);

        HitTestable button_plus = (HitTestable) findViewById(AppResources.IdRes.plus);
        button_plus.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 87));
                } else {
                    keyboard.sendKey(87, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 87));
                    finishWithResult();
                } else {
                    keyboard.sendKey(87, false);
                }
            }
        });
        keyButtons.add(button_plus);

        HitTestable button_num_enter = (HitTestable) findViewById(AppResources.IdRes.enter);
        button_num_enter.setOnEventListener(new ButtonEventListener() {
            @Override
            public void onPress() {
                if (forResult) {
                    inputs.putSerializable("downInput", new InputEvent(0, 88));
                } else {
                    keyboard.sendKey(88, true);
                }
            }

            @Override
            public void onRelease() {
                if (forResult) {
                    inputs.putSerializable("upInput", new InputEvent(1, 88));
                    finishWithResult();
                } else {
                    keyboard.sendKey(88, false);
                }
            }
        });
        keyButtons.add(button_num_enter);
    }
}
