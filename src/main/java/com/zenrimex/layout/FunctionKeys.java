/*
 * An on-screen panel of function, navigation and system keys, handled by one activity.
 * dispatchTouchEvent tracks each touching pointer by id and presses or releases the Touchable
 * button under it, and each button's listener then acts on press and release. Key buttons either
 * drive keySender directly, or, when the activity was started with the forResult extra, record a
 * down and an up KeyboardEvent in a Bundle and finish with it as the result. The remaining six
 * buttons show a confirmation dialog or fire a helper action on release. onCreate must fill the
 * buttons list before any touch can reach a button.
 */
package com.zenrimex.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.zenrimex.ui.MTImageButton;
import com.zenrimex.ui.MTTextButton;

import app.gamepad.KeyboardEvent;
import app.gamepad.KeyComboSender;
import app.gamepad.SystemKeySender;
import app.gamepad.KeyboardSender;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.Touchable;
import app.dialogs.OnTouchEventListener;

import app.connection2.ViewIds;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.StyleRes;

import base.ActionBarHost;

/**
 * Activity holding the button list, the pointer-to-button map and the three senders that button
 * listeners call into; the base class ActionBarHost is taken as given.
 */
public class FunctionKeys extends ActionBarHost {
    /**
     * Every button added in onCreate, in the order added; touch hit-testing walks this list from
     * the start, so when two buttons overlap the one added first wins.
     */
    private List<Touchable> buttons = new ArrayList<>();
    /**
     * Maps a pointer id to the button that pointer pressed, so the release goes to the same button
     * even if the finger lifts elsewhere; a pointer with no entry holds no button.
     */
    private SparseArray<Touchable> activePointers = new SparseArray<>();
    private KeyboardSender keySender = new KeyboardSender();
    /**
     * Used only by the mail button's release.
     */
    private KeyComboSender consumerKeys = new KeyComboSender();
    /**
     * Used by the three dialog buttons and by the calculator and This PC buttons.
     */
    private SystemKeySender helperKeys = new SystemKeySender();
    /**
     * Set once from the launching intent in onCreate and read by every key button's listener to
     * choose between sending a key and recording it.
     */
    private boolean forResult = false;
    /**
     * Collects the downInput and upInput events in forResult mode; a second press before a release
     * overwrites downInput, since a Bundle keeps one value per key.
     */
    private Bundle inputs = new Bundle();

    /**
     * Wraps the collected bundle under the extra name "inputs", hands it back as an OK result and
     * closes the activity, so at most one key press is captured per launch.
     */
    private void returnInputs() {
        Intent data = new Intent();
        data.putExtra("inputs", inputs);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    // Presses and releases the buttons under each pointer; events that hit no button are passed on
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Scratch values shared by the cases below; x and y hold a point, index walks the buttons
        // list and pid walks pointer indices during a move.
        int index;
        float x;
        float y;
        int pid;
        // Each case either handles the event and returns true, which keeps it from
        // super.dispatchTouchEvent, or breaks so the event goes on to the normal view handling at
        // the end.
        switch (ev.getActionMasked()) {
            // First finger down. Only pointer index 0 exists here, so its coordinates and id are
            // used directly, and the first button in list order that contains the point is pressed
            // and recorded.
            case MotionEvent.ACTION_DOWN:
                x = ev.getX(0);
                y = ev.getY(0);
                index = 0;
                // Returning as soon as one button matches means a single pointer never presses two
                // buttons at once.
                for (; index < buttons.size(); index++) {
                    if (buttons.get(index).containsPoint(x, y)) {
                        buttons.get(index).setPressed(true);
                        activePointers.put(ev.getPointerId(0), buttons.get(index));
                        return true;
                    }
                }
                // A first touch on no button is neither recorded nor consumed, so later move, up
                // or cancel events for this pointer find nothing in activePointers.
                break;

            // A move event carries every active pointer, so each pointer index is looked up by its
            // id and checked against the button it holds.
            case MotionEvent.ACTION_MOVE:
                for (pid = 0; pid < ev.getPointerCount(); pid++) {
                    Touchable lastTouchedView = activePointers.get(ev.getPointerId(pid));
                    if (lastTouchedView != null) {
                        if (!lastTouchedView.containsPoint(ev.getX(pid), ev.getY(pid))) {
                            lastTouchedView.setPressed(false);
                            activePointers.remove(ev.getPointerId(pid));
                            // Every pointer found outside its button is released in this same
                            // move event. A move never presses a button the pointer slides onto;
                            // only down events do that.
                            continue;
                        }
                    }
                }
                break;

            // A second or later finger going down or lifting; getActionIndex gives the pointer
            // index of the finger that changed, which may be any of the active ones.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                x = ev.getX(ev.getActionIndex());
                y = ev.getY(ev.getActionIndex());

                // Pressing mirrors ACTION_DOWN but records the id of the changed pointer rather
                // than of pointer index 0.
                if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                    for (index = 0; index < buttons.size(); index++) {
                        if (buttons.get(index).containsPoint(x, y)) {
                            buttons.get(index).setPressed(true);
                            activePointers.put(ev.getPointerId(ev.getActionIndex()), buttons.get(index));
                            return true;
                        }
                    }
                } else {
                    // On pointer up, the released button is the one recorded for this pointer id,
                    // wherever the lifting point is.
                    for (index = 0; index < buttons.size(); index++) {
                        // Buttons are compared by identity with the recorded button; if this
                        // pointer has no entry, get returns null, nothing matches and the event
                        // falls through to super.
                        if (buttons.get(index) == activePointers.get(ev.getPointerId(ev.getActionIndex()))) {
                            buttons.get(index).setPressed(false);
                            activePointers.remove(ev.getPointerId(ev.getActionIndex()));
                            return true;
                        }
                    }
                }
                break;

            // Last finger up. For example, finger id 0 presses f1 and finger id 1 presses home;
            // finger 0 lifts as a pointer-up and releases f1, then finger 1 lifts here at index 0
            // and getPointerId(0) returns 1, so home is released.
            case MotionEvent.ACTION_UP:
                x = ev.getX(0);
                y = ev.getY(0);
                index = 0;
                for (; index < buttons.size(); index++) {
                    if (buttons.get(index) == activePointers.get(ev.getPointerId(0))) {
                        buttons.get(index).setPressed(false);
                        activePointers.remove(ev.getPointerId(0));
                        return true;
                    }
                }
                break;

            // On cancel every pressed button is released without regard to position, and the map
            // is emptied so no stale pointer id keeps a button held into the next gesture.
            case MotionEvent.ACTION_CANCEL:
                for (index = 0; index < activePointers.size(); index++) {
                    activePointers.valueAt(index).setPressed(false);
                }
                activePointers.clear();
                break;
        }

        // Reached for any touch that did not press or release a button, including events for
        // pointers that were never recorded.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets up the layout and wires one listener per button; the buttons list is complete only when
     * this method returns, and dispatchTouchEvent relies on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Absent extra means false, so a plain launch sends keys live and only a caller that asks
        // for a result gets the recording behaviour.
        forResult = getIntent().getBooleanExtra("forResult", false);
        setContentView(LayoutIds.functionKeys);

        // Both button classes read the same "key_vibrate" preference, which defaults to on when it
        // was never set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        MTTextButton.setVibrateEnabled(this, prefs.getBoolean("key_vibrate", true));
        MTImageButton.setVibrateEnabled(this, prefs.getBoolean("key_vibrate", true));

        // Each key button below follows one pattern with its own key code: press sends key down or
        // stores downInput, release sends key up or stores upInput and returns the result.
        Touchable printScreen = findViewById(ViewIds.printScreen);
        printScreen.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                // In forResult mode the release completes the capture: upInput is stored beside
                // the downInput kept on press and the activity finishes with both.
                if(forResult){
                    // KeyboardEvent takes 1 as its first argument in every upInput and 0 in every
                    // downInput, with the button's key code second.
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x46));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x46, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    // Pressing only stores the event and leaves the activity open; nothing is
                    // returned until the same or another button is released.
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x46));
                } else {
                    // Outside forResult mode the key stays down from press to release, so holding
                    // the button holds the key for as long as the pointer stays on it.
                    keySender.setKeyState(0x46, true);
                }
            }
        });
        // Adding to the list after the listener is set is what makes the button reachable from
        // dispatchTouchEvent.
        buttons.add(printScreen);

        Touchable scrollLock = findViewById(ViewIds.scrollLock);
        scrollLock.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x47));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x47, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x47));
                } else {
                    keySender.setKeyState(0x47, true);
                }
            }
        });
        buttons.add(scrollLock);

        Touchable pause = findViewById(ViewIds.pause);
        pause.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x48));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x48, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x48));
                } else {
                    keySender.setKeyState(0x48, true);
                }
            }
        });
        buttons.add(pause);

        // F1 through F6 are wired here with codes 0x3a to 0x3f in order, while F7 to F12 are wired
        // further down with 0x40 to 0x45.
        Touchable f1 = findViewById(ViewIds.f1);
        f1.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x3a));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x3a, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x3a));
                } else {
                    keySender.setKeyState(0x3a, true);
                }
            }
        });
        // List order follows the wiring order, not the key codes: insert, home and pageUp are
        // added before f7.
        buttons.add(f1);

        Touchable f2 = findViewById(ViewIds.f2);
        f2.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x3b));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x3b, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x3b));
                } else {
                    keySender.setKeyState(0x3b, true);
                }
            }
        });
        buttons.add(f2);

        Touchable f3 = findViewById(ViewIds.f3);
        f3.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x3c));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x3c, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x3c));
                } else {
                    keySender.setKeyState(0x3c, true);
                }
            }
        });
        buttons.add(f3);

        Touchable f4 = findViewById(ViewIds.f4);
        f4.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x3d));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x3d, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x3d));
                } else {
                    keySender.setKeyState(0x3d, true);
                }
            }
        });
        buttons.add(f4);

        Touchable f5 = findViewById(ViewIds.f5);
        f5.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x3e));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x3e, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x3e));
                } else {
                    keySender.setKeyState(0x3e, true);
                }
            }
        });
        buttons.add(f5);

        Touchable f6 = findViewById(ViewIds.f6);
        f6.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x3f));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x3f, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x3f));
                } else {
                    keySender.setKeyState(0x3f, true);
                }
            }
        });
        buttons.add(f6);

        // Insert, home and pageUp use codes 0x49, 0x4a and 0x4b; delete, end and pageDown below
        // continue with 0x4c, 0x4d and 0x4e.
        Touchable insert = findViewById(ViewIds.insert);
        insert.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x49));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x49, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x49));
                } else {
                    keySender.setKeyState(0x49, true);
                }
            }
        });
        buttons.add(insert);

        Touchable home = findViewById(ViewIds.home);
        home.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x4a));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x4a, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x4a));
                } else {
                    keySender.setKeyState(0x4a, true);
                }
            }
        });
        buttons.add(home);

        Touchable pageUp = findViewById(ViewIds.pageUp);
        pageUp.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x4b));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x4b, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x4b));
                } else {
                    keySender.setKeyState(0x4b, true);
                }
            }
        });
        buttons.add(pageUp);

        // Same pattern as F1 to F6, continuing the function key codes from 0x40.
        Touchable f7 = findViewById(ViewIds.f7);
        f7.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x40));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x40, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x40));
                } else {
                    keySender.setKeyState(0x40, true);
                }
            }
        });
        buttons.add(f7);

        Touchable f8 = findViewById(ViewIds.f8);
        f8.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x41));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x41, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x41));
                } else {
                    keySender.setKeyState(0x41, true);
                }
            }
        });
        buttons.add(f8);

        Touchable f9 = findViewById(ViewIds.f9);
        f9.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x42));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x42, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x42));
                } else {
                    keySender.setKeyState(0x42, true);
                }
            }
        });
        buttons.add(f9);

        Touchable f10 = findViewById(ViewIds.f10);
        f10.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x43));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x43, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x43));
                } else {
                    keySender.setKeyState(0x43, true);
                }
            }
        });
        buttons.add(f10);

        Touchable f11 = findViewById(ViewIds.f11);
        f11.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x44));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x44, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x44));
                } else {
                    keySender.setKeyState(0x44, true);
                }
            }
        });
        buttons.add(f11);

        Touchable f12 = findViewById(ViewIds.f12);
        f12.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x45));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x45, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x45));
                } else {
                    keySender.setKeyState(0x45, true);
                }
            }
        });
        buttons.add(f12);


        // Same press and release pattern as the keys above, with code 0x4c.
        Touchable delete = findViewById(ViewIds.delete);
        delete.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x4c));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x4c, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x4c));
                } else {
                    keySender.setKeyState(0x4c, true);
                }
            }
        });
        buttons.add(delete);


        Touchable end = findViewById(ViewIds.end);
        end.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x4d));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x4d, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x4d));
                } else {
                    keySender.setKeyState(0x4d, true);
                }
            }
        });
        buttons.add(end);

        // Last of the key-code buttons; everything after this acts only on release and never
        // touches keySender or the inputs bundle.
        Touchable pageDown = findViewById(ViewIds.pageDown);
        pageDown.setOnEventListener(new OnTouchEventListener() {

            @Override
            public void onRelease() {
                if(forResult){
                    inputs.putSerializable("upInput", new KeyboardEvent(1, 0x4e));
                    returnInputs();
                } else {
                    keySender.setKeyState(0x4e, false);
                }
            }

            @Override
            public void onPress() {
                if(forResult){
                    inputs.putSerializable("downInput", new KeyboardEvent(0, 0x4e));
                } else {
                    keySender.setKeyState(0x4e, true);
                }
            }
        });
        buttons.add(pageDown);


        // Power off, sleep and restart also ignore forResult. Each shows a confirmation dialog on
        // release instead of sending anything directly.
        Touchable powerOff = findViewById(ViewIds.volUp);
        // The button is found by id volUp, and its confirmed action is helperKeys.powerOff.
        powerOff.setOnEventListener(new OnTouchEventListener() {

            // Builds a fresh dialog with the shared theme, the volUp title and message strings and
            // shared positive and negative labels; only the positive button triggers the action.
            private AlertDialog makeInputDlg() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this, StyleRes.dialogTheme);

                builder.setMessage(getText(StringIds.volUpMessage).toString());
                builder.setTitle(StringIds.volUpTitle);

                builder.setPositiveButton(FunctionKeys.this.getText(StringIds.positiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The action runs only from this click, so releasing the button alone
                        // never powers anything off.
                        helperKeys.powerOff();
                    }
                });
                // The negative listener does nothing; choosing it just lets the dialog close.
                builder.setNegativeButton(FunctionKeys.this.getText(StringIds.negativeButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                return builder.create();
            }

            @Override
            public void onRelease() {
                // A new dialog is built on every release, so two quick releases can stack two
                // dialogs.
                AlertDialog dialog = makeInputDlg();
                dialog.show();
            }

            // Empty press handler: nothing happens until the finger lifts.
            @Override
            public void onPress() {
            }
        });
        buttons.add(powerOff);



        // Found by id volDown; same dialog pattern, with helperKeys.sleep as the confirmed action.
        Touchable sleep = findViewById(ViewIds.volDown);
        sleep.setOnEventListener(new OnTouchEventListener() {

            private AlertDialog makeInputDlg() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this, StyleRes.dialogTheme);

                builder.setMessage(getText(StringIds.volDownMessage).toString());
                builder.setTitle(StringIds.volDownTitle);

                builder.setPositiveButton(FunctionKeys.this.getText(StringIds.positiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs only after the user confirms.
                        helperKeys.sleep();
                    }
                });
                builder.setNegativeButton(FunctionKeys.this.getText(StringIds.negativeButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                return builder.create();
            }

            @Override
            public void onRelease() {
                AlertDialog dialog = makeInputDlg();
                dialog.show();
            }

            @Override
            public void onPress() {
            }
        });
        buttons.add(sleep);



        // Found by id mute; same dialog pattern, with helperKeys.reboot as the confirmed action.
        Touchable restart = findViewById(ViewIds.mute);
        restart.setOnEventListener(new OnTouchEventListener() {

            private AlertDialog makeInputDlg() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FunctionKeys.this, StyleRes.dialogTheme);

                builder.setMessage(getText(StringIds.muteMessage).toString());
                builder.setTitle(StringIds.muteTitle);

                builder.setPositiveButton(FunctionKeys.this.getText(StringIds.positiveButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs only after the user confirms in this dialog.
                        helperKeys.reboot();
                    }
                });
                builder.setNegativeButton(FunctionKeys.this.getText(StringIds.negativeButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

                return builder.create();
            }

            @Override
            public void onRelease() {
                AlertDialog dialog = makeInputDlg();
                dialog.show();
            }

            @Override
            public void onPress() {
            }
        });
        buttons.add(restart);



        // Mail, calculator and This PC act on release only and ignore forResult. They never call
        // returnInputs, so they behave the same in both modes.
        Touchable mail = findViewById(ViewIds.powerOn);
        // Found by id powerOn; a release calls consumerKeys.launchMail directly with no dialog.
        mail.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onRelease() {
                // Only this listener uses consumerKeys.
                consumerKeys.launchMail();
            }

            @Override
            public void onPress() {
            }
        });
        buttons.add(mail);



        // Found by id power; a release calls helperKeys.launchCalculator with no dialog.
        Touchable calculator = findViewById(ViewIds.power);
        calculator.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onRelease() {
                helperKeys.launchCalculator();
            }

            @Override
            public void onPress() {
            }
        });
        buttons.add(calculator);


        // Found by id sleep; a release calls helperKeys.launchThisPc with no dialog.
        Touchable thisPc = findViewById(ViewIds.sleep);
        thisPc.setOnEventListener(new OnTouchEventListener() {
            @Override
            public void onRelease() {
                helperKeys.launchThisPc();
            }

            @Override
            public void onPress() {
            }
        });
        // Last button added, so it is checked last when buttons overlap during hit-testing.
        buttons.add(thisPc);

    }

}
