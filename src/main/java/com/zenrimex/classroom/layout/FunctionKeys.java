/*
 * Shows a panel of keyboard and system keys and routes each touch to the key under it. onCreate
 * looks up every button in the layout, attaches a listener and adds it to keyButtons;
 * dispatchTouchEvent hit-tests pointers against that list and records in pressedButtons which
 * button each pointer holds. Keyboard keys send a key-down and key-up through keyboardSender, or,
 * when the launching intent sets forResult, store the pair in resultInputs and return it to the
 * caller on release. The power, sleep and restart keys ask for confirmation before calling
 * systemCommands, while mail, calculator and mycomputer act as soon as they are released.
 */
package com.zenrimex.classroom.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.zenrimex.classroom.control.AppLauncher;
import com.zenrimex.classroom.control.InputEvent;
import com.zenrimex.classroom.control.KeyboardSender;
import com.zenrimex.classroom.control.MailClient;
import com.zenrimex.classroom.core.AppResources;
import com.zenrimex.classroom.ui.ButtonEventListener;
import com.zenrimex.classroom.ui.HitTestable;
import com.zenrimex.classroom.ui.MTImageButton;
import com.zenrimex.classroom.ui.MTTextButton;

import java.util.ArrayList;
import java.util.List;

public class FunctionKeys extends AppCompatActivity
{
    /**
     * Every button registered in onCreate, in registration order. Touch hit-testing walks this
     * list from the front and stops at the first hit, so where two buttons overlap, the one added
     * earlier takes the touch.
     */
    private List<HitTestable> keyButtons =new ArrayList<HitTestable>();
    /**
     * Maps a pointer id to the button that pointer pressed. Entries are added on down events and
     * removed on up events, or when a move carries the pointer outside its button. ACTION_MOVE
     * only checks pointers that have an entry here.
     */
    private SparseArray<HitTestable> pressedButtons=new SparseArray<HitTestable>();

	private KeyboardSender keyboardSender = new KeyboardSender();
	private MailClient mailClient = new MailClient();
	private AppLauncher systemCommands = new AppLauncher();
	/**
	 * Set once in onCreate from the launching intent. When true, keyboard keys record InputEvents
	 * instead of sending keys, and the first keyboard key released ends the activity.
	 */
	private boolean forResult = false;
    /**
     * Collects the down and up events in forResult mode. Every key writes under the same two
     * names, so a later press replaces an earlier one; the bundle holds at most one downInput and
     * one upInput.
     */
    private Bundle resultInputs = new Bundle();

	/**
	 * Returns resultInputs to the caller under the "inputs" extra with RESULT_OK, then closes the
	 * activity. It is called from each keyboard key's onRelease in forResult mode, after upInput
	 * has been stored.
	 */
	private void finishWithResult() {
		Intent retIntent = new Intent();
		retIntent.putExtra("inputs", resultInputs);
		setResult(RESULT_OK, retIntent);
		finish();
	}
	
    // Tracks which key button each pointer is pressing, so several keys can be held at once.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Becomes true only when a down or up event lands on a registered button. In that case the
        // event is consumed here and is not passed to super, so the view hierarchy never sees it.
        boolean ret=false;
        switch (ev.getActionMasked())
        {
            // First finger of a gesture. Pointer index 0 is then the only pointer, so its
            // coordinates are hit-tested and its id recorded. If no button is hit, nothing is
            // recorded and the event falls through to super.
            case MotionEvent.ACTION_DOWN:
            {
                float x=ev.getX(0);
                float y=ev.getY(0);
                for(int i=0;i<keyButtons.size();++i)
                {
                    if(keyButtons.get(i).hitTest(x,y))
                    {
                        keyButtons.get(i).setPressed(true);
                        pressedButtons.put(ev.getPointerId(0),keyButtons.get(i));
                        ret=true;
                        break;
                    }
                }
            }
            break;

            // Last finger lifted. The button under the lift point is released and this pointer's
            // entry removed. If the lift point is over no button, pressedButtons is left as it is
            // and the event goes to super.
            case MotionEvent.ACTION_UP:
            {
                float x=ev.getX(0);
                float y=ev.getY(0);
                for(int i=0;i<keyButtons.size();++i)
                {
                    if(keyButtons.get(i).hitTest(x,y))
                    {
                        keyButtons.get(i).setPressed(false);
                        pressedButtons.remove(ev.getPointerId(0));
                        ret=true;
                        break;
                    }
                }
            }
            break;
            // Another finger joins an active gesture. getActionIndex gives the index of the
            // pointer that changed, but pressedButtons is keyed by pointer id, because indices
            // shift as other fingers lift. Example: with fingers A (id 0) and B (id 1) down,
            // lifting A makes B index 0 while its id stays 1.
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                float x=ev.getX(ev.getActionIndex());
                float y=ev.getY(ev.getActionIndex());
                for(int i=0;i<keyButtons.size();++i)
                {
                    if(keyButtons.get(i).hitTest(x,y))
                    {
                        keyButtons.get(i).setPressed(true);
                        pressedButtons.put(ev.getPointerId(ev.getActionIndex()),keyButtons.get(i));
                        ret=true;
                        break;
                    }
                }
            }
            break;

            // A finger lifts while others stay down. It is handled like ACTION_UP, but for the
            // pointer at the action index rather than index 0.
            case MotionEvent.ACTION_POINTER_UP:
            {
                float x=ev.getX(ev.getActionIndex());
                float y=ev.getY(ev.getActionIndex());
                for(int i=0;i<keyButtons.size();++i)
                {
                    if(keyButtons.get(i).hitTest(x,y))
                    {
                        keyButtons.get(i).setPressed(false);
                        pressedButtons.remove(ev.getPointerId(ev.getActionIndex()));
                        ret=true;
                        break;
                    }
                }
            }
            break;

            // A move event carries every active pointer, so each one is checked against the button
            // it pressed. Sliding a finger off its key releases the key and forgets the pointer.
            // Sliding onto another key does not press it, since only down events add entries. ret
            // stays false here, so move events always reach super.
            case MotionEvent.ACTION_MOVE:
            {
                for(int i=0;i<ev.getPointerCount();++i)
                {
                    HitTestable button=pressedButtons.get(ev.getPointerId(i));
                    if(button!=null)
                    {
                        if(!button.hitTest(ev.getX(i),ev.getY(i)))
                        {

                            button.setPressed(false);
                            pressedButtons.remove(ev.getPointerId(i));
                            // Every pointer that has left its button in this move event is
                            // released, not only the first one found.
                            continue;
                        }
                    }
                }
            }
            break;
        }

        if(ret)
            return true;
        else
            return super.dispatchTouchEvent(ev);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Defaults to false when the caller sets no extra, in which case keyboard keys send
		// directly through keyboardSender.
		forResult = getIntent().getBooleanExtra("forResult", false);
        // Must come before the findViewById calls below, which find the buttons in this layout.
        setContentView(AppResources.LayoutIds.function_keys);
		// Both button types read the same key_vibrate preference. Vibration is on when the
		// preference is missing, because the default passed is true.
		SharedPreferences appPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		MTTextButton.configureVibration(this,
				appPrefs.getBoolean("key_vibrate", true));
		MTImageButton.configureVibration(this,
				appPrefs.getBoolean("key_vibrate", true));
		
		// Each lookup is cast to HitTestable, so every id here must name a view that implements
		// it; a view of another type fails with ClassCastException. The same steps repeat for each
		// key: look up the view, attach a listener, then add it to keyButtons so
		// dispatchTouchEvent can hit-test it.
		HitTestable button=(HitTestable)findViewById(AppResources.IdRes.printscreen);
		button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {
				// In forResult mode the press is stored as InputEvent(0, code) under downInput and
				// no key is sent. Otherwise keyboardSender sends the code with true for the press.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x46));
				} else
					keyboardSender.sendKey(0x46, true);
            }

            @Override
            public void onRelease() {
				// In forResult mode the release stores InputEvent(1, code) under upInput and then
				// finishes, so one press and release completes the activity. Otherwise the same
				// code is sent with false for the release.
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x46));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x46, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.scrolllock);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				// Same press and release handling as the key above, with code 0x47. Each key uses
				// one code for both its down and its up event, and only that code differs from key
				// to key.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x47));
				} else
					keyboardSender.sendKey(0x47, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x47));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x47, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.pausebreak);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				// pausebreak takes 0x48, closing the run 0x46, 0x47, 0x48 that starts at
				// printscreen.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x48));
				} else
					keyboardSender.sendKey(0x48, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x48));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x48, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f1);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				// Codes for f1 to f6 run from 0x3A to 0x3F in steps of one; f7 to f12 further down
				// continue the run from 0x40 to 0x45.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x3A));
				} else
					keyboardSender.sendKey(0x3A, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x3A));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x3A, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f2);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				// f2 is f1's code plus one: 0x3A + 1 = 0x3B.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x3B));
				} else
					keyboardSender.sendKey(0x3B, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x3B));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x3B, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f3);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x3C));
				} else
					keyboardSender.sendKey(0x3C, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x3C));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x3C, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f4);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x3D));
				} else
					keyboardSender.sendKey(0x3D, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x3D));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x3D, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f5);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x3E));
				} else
					keyboardSender.sendKey(0x3E, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x3E));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x3E, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f6);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x3F));
				} else
					keyboardSender.sendKey(0x3F, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x3F));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x3F, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.insert);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {
				// insert, home and pageup take 0x49, 0x4A and 0x4B, following pausebreak's 0x48.
				// del, end and pagedown further down take 0x4C to 0x4E.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x49));
				} else
					keyboardSender.sendKey(0x49, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x49));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x49, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.home);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x4A));
				} else
					keyboardSender.sendKey(0x4A, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x4A));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x4A, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.pageup);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x4B));
				} else
					keyboardSender.sendKey(0x4B, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x4B));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x4B, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f7);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				// f7 continues the run from f6: 0x3F + 1 = 0x40.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x40));
				} else
					keyboardSender.sendKey(0x40, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x40));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x40, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f8);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x41));
				} else
					keyboardSender.sendKey(0x41, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x41));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x41, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f9);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x42));
				} else
					keyboardSender.sendKey(0x42, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x42));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x42, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f10);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x43));
				} else
					keyboardSender.sendKey(0x43, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x43));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x43, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f11);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x44));
				} else
					keyboardSender.sendKey(0x44, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x44));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x44, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.f12);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				// f12 ends the run at 0x45, one below printscreen's 0x46. The 21 keyboard keys
				// thus cover each code from 0x3A to 0x4E exactly once (0x4E - 0x3A + 1 = 21).
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x45));
				} else
					keyboardSender.sendKey(0x45, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x45));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x45, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.del);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {
				// del continues the run after pageup: 0x4B + 1 = 0x4C.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x4C));
				} else
					keyboardSender.sendKey(0x4C, true);
            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x4C));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x4C, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.end);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {

				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x4D));
				} else
					keyboardSender.sendKey(0x4D, true);
            }

            @Override
            public void onRelease() {

				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x4D));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x4D, false);

            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.pagedown);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {
				// pagedown takes 0x4E, the highest code sent from this panel.
				if (forResult) {
					resultInputs.putSerializable("downInput", new InputEvent(
							0, 0x4E));
				} else
					keyboardSender.sendKey(0x4E, true);

            }

            @Override
            public void onRelease() {
				if (forResult) {
					resultInputs.putSerializable("upInput", new InputEvent(
							1, 0x4E));
					finishWithResult();
				} else
					keyboardSender.sendKey(0x4E, false);

            }
        });
        keyButtons.add(button);

        // System keys do nothing on press and act only on release. They ignore forResult, so they
        // never record inputs or finish the activity with a result.
        button=(HitTestable)findViewById(AppResources.IdRes.power);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {}

            @Override
            public void onRelease() {
                // FunctionKeys.this is needed as the Context, because plain this inside the
                // listener refers to the anonymous ButtonEventListener.
                AlertDialog.Builder b=new AlertDialog.Builder(FunctionKeys.this,  AppResources.StyleIds.AppTheme_Dialog);
                String msg=getText(AppResources.StringIds.fk_infodlg_poweroffinfo).toString();
                b.setMessage(msg);
                b.setTitle(AppResources.StringIds.fk_infodlg_powerofftitle);
                b.setPositiveButton(getText(AppResources.StringIds.update_dialog_positivebutton), new DialogInterface.OnClickListener() {

                    // Only the positive button reaches systemCommands. The negative listener is
                    // empty, so choosing it just closes the dialog, as AlertDialog does for either
                    // button.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        systemCommands.shutdown();

                    }
                });
                b.setNegativeButton(getText(AppResources.StringIds.update_dialog_negativebutton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog d=b.create();
                d.show();
            }
        });
        // System keys are added to keyButtons too, so they take part in the same multi-touch press
        // tracking as the keyboard keys.
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.sleep);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {}

            @Override
            public void onRelease() {

                // Same confirm-then-act flow as power, using the sleep texts and calling
                // systemCommands.sleep on confirm.
                AlertDialog.Builder b=new AlertDialog.Builder(FunctionKeys.this,  AppResources.StyleIds.AppTheme_Dialog);
                String msg=getText(AppResources.StringIds.fk_infodlg_sleepinfo).toString();
                b.setMessage(msg);
                b.setTitle(AppResources.StringIds.fk_infodlg_sleeptitle);
                b.setPositiveButton(getText(AppResources.StringIds.update_dialog_positivebutton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        systemCommands.sleep();

                    }
                });
                b.setNegativeButton(getText(AppResources.StringIds.update_dialog_negativebutton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog d=b.create();
                d.show();
            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.restart);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {}

            // Same confirm-then-act flow as power, using the restart texts and calling
            // systemCommands.restart on confirm.
            @Override
            public void onRelease() {                AlertDialog.Builder b=new AlertDialog.Builder(FunctionKeys.this,  AppResources.StyleIds.AppTheme_Dialog);
                String msg=getText(AppResources.StringIds.fk_infodlg_rebootinfo).toString();
                b.setMessage(msg);
                b.setTitle(AppResources.StringIds.fk_infodlg_restarttitle);
                b.setPositiveButton(getText(AppResources.StringIds.update_dialog_positivebutton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        systemCommands.restart();

                    }
                });
                b.setNegativeButton(getText(AppResources.StringIds.update_dialog_negativebutton), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog d=b.create();
                d.show();}
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.mail);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {}

            // Opens mail right away on release, with no confirmation dialog and whatever forResult
            // is set to.
            @Override
            public void onRelease() {
                mailClient.openMail();
            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.calculator);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {}

            @Override
            public void onRelease() {
                // Like mail, this acts directly on release with no dialog, through the same
                // systemCommands instance used by the power keys.
                systemCommands.openCalculator();
            }
        });
        keyButtons.add(button);

        button=(HitTestable)findViewById(AppResources.IdRes.mycomputer);
        button.setOnEventListener(new ButtonEventListener()
        {

            @Override
            public void onPress() {}

            @Override
            public void onRelease() {
                // The last key registered, so in any overlap it loses the hit test to every
                // earlier button.
                systemCommands.openMyComputer();
            }
        });
        keyButtons.add(button);
    }
}
