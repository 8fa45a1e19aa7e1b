/*
 * Hosts the screen where on-screen controls are laid out. It reads a LayoutInfo or an orientation
 * from the launching intent, locks the screen to that orientation, and passes the MRatioLayout to
 * a LayoutEditor that does the actual editing. Key events, activity results and back presses go to
 * the editor first, so the editor must exist before any of them arrive, which onCreate ensures. A
 * draggable "more" button and a setup button sit on the screen; the setup button opens a list
 * popup whose row positions map to editor actions, including switching between edit and test mode
 * and saving.
 */
package com.zenrimex.classroom.layout;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenrimex.classroom.controls.LayoutInfo;
import com.zenrimex.classroom.controls.MRatioLayout;
import com.zenrimex.classroom.controls.RatioChild;
import com.zenrimex.classroom.core.AppResources;
import com.zenrimex.classroom.ui.PopupBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutBuildActivity extends AppCompatActivity {

    /**
     * Created at the end of onCreate; the key, result and back handlers below dereference it
     * without a check, so they rely on onCreate having completed.
     */
    private LayoutEditor layoutEditor;
    private MRatioLayout controlsLayout;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The editor gets first refusal, and only events it does not consume reach the default
        // dispatch.
        return layoutEditor.onKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor sees the result before the superclass does.
        layoutEditor.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The editor's return value decides the outcome: true lets the default back behaviour
        // close the activity, false keeps the activity open.
        if (layoutEditor.onBackPressed())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources.LayoutIds.activity_mode_build);

        // The launching intent is expected to carry extras, because with none args is null.
        Bundle args = getIntent().getExtras();
        LayoutInfo layoutInfo = args.getParcelable("layoutInfo");
        Log.e("dsd", "onCreate: "+layoutInfo );
        String orientation;
        // An existing layout's own orientation wins; for a new layout the "orientation" extra is
        // used, defaulting to "landscape". Any value other than exactly "landscape" gives
        // portrait.
        if (layoutInfo == null) {
            orientation = args.getString("orientation", "landscape");
        } else
            orientation = layoutInfo.orientation;
        if (orientation.equals("landscape"))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        // The vibration preference counts as on when it has never been set, and it is applied
        // through a static setter on RatioChild before any controls are created.
        RatioChild.setVibrate(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_vibrate", true));

        // Lets the "more" button be dragged around the screen
        findViewById(AppResources.IdRes.more).setOnTouchListener(new View.OnTouchListener() {

            // Offset of the finger inside the view, recorded on ACTION_DOWN; -1 only until the
            // first touch.
            float downX = -1;
            float downY = -1;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final float rawX = motionEvent.getRawX();
                final float rawY = motionEvent.getRawY();
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        // Subtracting the grab offset keeps the grabbed point under the finger.
                        // For example, if the view is grabbed at 20,10 and the finger reaches raw
                        // 300,400, the view is placed at 280,390.
                        view.setX(rawX - downX);
                        view.setY(rawY - downY);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        downY = motionEvent.getY();
                        break;
                }
                // Every event is consumed, including ACTION_DOWN, which is needed for the
                // following MOVE events to keep arriving.
                return true;
            }
        });

        findViewById(AppResources.IdRes.setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh popup is built on each click, so its mode-switch row matches the current
                // mode.
                PopupMenu popupMenu = new PopupMenu(LayoutBuildActivity.this);
                popupMenu.show();
            }
        });

        controlsLayout = (MRatioLayout) findViewById(AppResources.IdRes.controls);

        // The editor receives the same orientation that was used to lock the screen, and it calls
        // back through FinishListener when it wants the activity closed.
        layoutEditor = new LayoutEditor(false, new LayoutEditor.FinishListener() {
            @Override
            public void onFinish() {
                finish();
            }
        },
                this, controlsLayout, layoutInfo, layoutInfo != null ? layoutInfo.orientation : orientation);
    }

    /**
     * A list popup of editor actions whose rows are built in the constructor below.
     */
    private class PopupMenu extends PopupBase {
        PopupMenu(Activity activity) {
            super(activity, AppResources.LayoutIds.popup_list);

            final ListView list = (ListView) contentView.findViewById(AppResources.IdRes.list);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    dismiss();
                    // Positions depend on the order in which rows are added below, so inserting a
                    // row shifts every later case.
                    switch (i) {
                        case 0: {
                            layoutEditor.addButton();
                            break;
                        }
                        case 1: {
                            layoutEditor.addJoystick();
                            break;
                        }
                        case 2: {
                            layoutEditor.addDpad();
                            break;
                        }
                        case 3: {
                            layoutEditor.addSlider();
                            break;
                        }
                        case 4: {
                            layoutEditor.addSensor();
                            break;
                        }
                        case 5: {
                            layoutEditor.addVolumeController();
                            break;
                        }
                        case 6: {
                            layoutEditor.setupPhysicalButtons();
                            break;
                        }
                        case 7: {
                            layoutEditor.toggleEditMode();
                            // After the toggle, a fixed ratio means the editor is in edit mode,
                            // and the status label follows that.
                            if (controlsLayout.isFixedRatio())
                                ((TextView) findViewById(AppResources.IdRes.status)).setText(AppResources.StringIds.edit_mode);
                            else
                                ((TextView) findViewById(AppResources.IdRes.status)).setText(AppResources.StringIds.test_mode);
                            break;
                        }
                        case 8: {
                            layoutEditor.save();
                            break;
                        }
                    }
                }
            });

            // Each row is a single-key map; SimpleAdapter binds its "text" value to the popup_item
            // view.
            List<Map<String, String>> items = new ArrayList<>();

            Map<String, String> item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.add_button));
            items.add(item);
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.add_joystick));
            items.add(item);
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.add_dpad));
            items.add(item);
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.add_slider));
            items.add(item);
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.add_sensor));
            items.add(item);
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.add_volume_controller));
            items.add(item);
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.physical_buttons_setup));
            items.add(item);
            // The row at position 7 offers the opposite of the current mode: a fixed ratio means
            // editing, so it offers test mode, and otherwise it offers edit mode.
            if (controlsLayout.isFixedRatio()) {
                item = new HashMap<>();
                item.put("text", getString(AppResources.StringIds.switch_to_test_mode));
                items.add(item);
            } else {
                item = new HashMap<>();
                item.put("text", getString(AppResources.StringIds.switch_to_edit_mode));
                items.add(item);
            }
            item = new HashMap<>();
            item.put("text", getString(AppResources.StringIds.save));
            items.add(item);

            SimpleAdapter adapter = new SimpleAdapter(activity, items, AppResources.LayoutIds.popup_listitem, new String[]{"text"}, new int[]{AppResources.IdRes.popup_item});
            list.setAdapter(adapter);
        }
    }
}
