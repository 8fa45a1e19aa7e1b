/*
 * Hosts a full-screen editor in which a LayoutBuilder, created in onCreate around the ratio layout
 * container, adds and arranges controls. Key events, activity results, back presses and
 * context-menu actions are all passed to that builder. A menu button opens LayoutBuildDialog,
 * whose buttons reach the builder through the host activity. Closing the dialog, closing a context
 * menu and resuming the activity all call scheduleUiRestart, which re-applies the hidden system
 * bars on the container after a short delay. A LayoutSize field keeps a copied control size so it
 * can be pasted onto another control.
 */
package com.zenrimex.layout;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.controls.ResourceFile;

import app.joystick.RatioControlView;
import app.layout.LayoutBuilder;

import app.connection2.LayoutIds;
import app.connection2.StringIds;
import connection2.StyleRes;
import app.connection2.ViewIds;

import base.ActionBarHost;
import base.BaseDialogFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Every builder call in this class is null-checked because layoutBuilder stays null when the
 * container view is not found in onCreate.
 */
public final class LayoutBuildActivity extends ActionBarHost {
    /**
     * Menu dialog shown over the editor. It keeps no state of its own and looks up the builder and
     * container through the host activity each time a button is pressed.
     */
    public static final class LayoutBuildDialog extends BaseDialogFragment {
        public static final Companion COMPANION = new Companion(null);

        /**
         * The close button only dismisses and leaves the builder untouched.
         */
        private static final void onDismissClick(LayoutBuildDialog dialog, View view) {
            dialog.dismiss();
        }

        /**
         * Confirm asks the builder to add a joystick control and then closes the menu. With no
         * builder, only the dismiss happens.
         */
        private static final void onConfirmClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                layoutBuilder.addJoystickControl();
            }
            dialog.dismiss();
        }

        /**
         * The layout lock is toggled first and the container's edit mode is read afterwards, so
         * the activity's mode label shows the state after the toggle.
         */
        private static final void onToggleModeClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            int textRes;
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                layoutBuilder.toggleLayoutLock();
            }
            MRatioLayoutContainer ratioContainer = LayoutBuildActivity.getRatioContainer(activity);
            // A missing container counts as normal mode.
            boolean editMode = ratioContainer != null && ratioContainer.isEditMode();
            TextView textView = (TextView) activity.findViewById(ViewIds.modeText);
            if (editMode) {
                if (textView != null) {
                    textRes = StringIds.editModeTitle;
                    textView.setText(textRes);
                }
            } else if (textView != null) {
                textRes = StringIds.normalModeTitle;
                textView.setText(textRes);
            }
            dialog.dismiss();
        }

        /**
         * Unlike most action handlers, no dismiss call follows here.
         */
        private static final void onRotateClick(LayoutBuildActivity activity, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // The rotate button's handler triggers the builder's save request.
                layoutBuilder.onSaveRequested();
            }
        }

        /**
         * The undo, redo, delete, copy, paste, align and group handlers share one shape: call a
         * single builder method, then dismiss. Undo adds an axis control.
         */
        private static final void onUndoClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                layoutBuilder.addAxisControl();
            }
            dialog.dismiss();
        }

        private static final void onRedoClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Redo adds a touch pad.
                layoutBuilder.addTouchPad();
            }
            dialog.dismiss();
        }

        private static final void onDeleteClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Delete adds a button pad.
                layoutBuilder.addButtonPad();
            }
            dialog.dismiss();
        }

        private static final void onCopyClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Copy adds a slider control.
                layoutBuilder.addSliderControl();
            }
            dialog.dismiss();
        }

        private static final void onPasteClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Paste adds a sensor control.
                layoutBuilder.addSensorControl();
            }
            dialog.dismiss();
        }

        private static final void onAlignClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Align adds a blank control.
                layoutBuilder.addBlankControl();
            }
            dialog.dismiss();
        }

        private static final void onGroupClick(LayoutBuildActivity activity, LayoutBuildDialog dialog, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Group adds a new page.
                layoutBuilder.addNewPage();
            }
            dialog.dismiss();
        }

        /**
         * Like rotate, this leaves out the dismiss call the other handlers make.
         */
        private static final void onHelpClick(LayoutBuildActivity activity, View view) {
            LayoutBuilder layoutBuilder = activity.getLayoutBuilder();
            if (layoutBuilder != null) {
                // Help opens the builder's physical-buttons setup.
                layoutBuilder.showPhysicalButtonsSetup();
            }
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            int textRes;
            super.onViewCreated(view, bundle);
            // Listeners are attached only when the host is a LayoutBuildActivity. Under any other
            // host the menu still shows, but no button responds.
            FragmentActivity hostActivity = getActivity();
            LayoutBuildActivity activity = hostActivity instanceof LayoutBuildActivity ? (LayoutBuildActivity) hostActivity : null;
            if (activity == null) {
                return;
            }
            // The inflated layout must contain each of these button ids, since their lookups are
            // used without null checks. Only the mode toggle button below is checked.
            view.findViewById(ViewIds.closeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onDismissClick(LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.confirmButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onConfirmClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.undoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onUndoClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.redoButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onRedoClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.deleteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onDeleteClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.copyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onCopyClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.pasteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onPasteClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.alignButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onAlignClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.groupButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onGroupClick(activity, LayoutBuildDialog.this, v);
                }
            });
            view.findViewById(ViewIds.helpButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onHelpClick(activity, v);
                }
            });
            // The toggle button's label is set once here from the current edit mode and is not
            // updated while the dialog is open. Its handler dismisses the dialog, so the next menu
            // that opens shows the new label.
            Button button = (Button) view.findViewById(ViewIds.toggleModeButton);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        LayoutBuildActivity.LayoutBuildDialog.onToggleModeClick(activity, LayoutBuildDialog.this, v);
                    }
                });
            }
            MRatioLayoutContainer ratioContainer = LayoutBuildActivity.getRatioContainer(activity);
            if (ratioContainer != null && ratioContainer.isEditMode()) {
                if (button != null) {
                    textRes = StringIds.editModeButtonText;
                    button.setText(getString(textRes));
                }
            } else if (button != null) {
                textRes = StringIds.normalModeButtonText;
                button.setText(getString(textRes));
            }
            view.findViewById(ViewIds.rotateButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LayoutBuildActivity.LayoutBuildDialog.onRotateClick(activity, v);
                }
            });
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Every dismissal, whether from a handler or from the user, leads to
            // scheduleUiRestart, which hides the system bars again after the dialog closes.
            super.onDismiss(dialog);
            FragmentActivity hostActivity = getActivity();
            LayoutBuildActivity layoutBuildActivity = null;
            if (hostActivity instanceof LayoutBuildActivity) {
                layoutBuildActivity = (LayoutBuildActivity) hostActivity;
            }
            if (layoutBuildActivity != null) {
                layoutBuildActivity.scheduleUiRestart();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
            // The view is inflated without attaching it to the parent; the dialog fragment adds it
            // itself.
            return inflater.inflate(LayoutIds.dialogLayoutBuildMenu, viewGroup, false);
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker defaultConstructorMarker) {
                this();
            }

            /**
             * Creates the dialog with an empty argument bundle, the normal style flag (0) and the
             * layout-build theme. The style is set here, before the dialog is shown.
             */
            public final LayoutBuildDialog newInstance() {
                Bundle bundle = new Bundle();
                LayoutBuildDialog layoutBuildDialog = new LayoutBuildDialog();
                layoutBuildDialog.setArguments(bundle);
                layoutBuildDialog.setStyle(0, StyleRes.layoutBuildDialogStyle);
                return layoutBuildDialog;
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Posted by scheduleUiRestart. It in turn posts hideSystemUiTask, giving a two-stage delay of
     * 100 ms and then 300 ms.
     */
    private final Runnable restartHideUiTask = new Runnable() {
        @Override
        public final void run() {
            LayoutBuildActivity.restartHideUi(LayoutBuildActivity.this);
        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so both
     * tasks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private final Runnable hideSystemUiTask = new Runnable() {
        @Override
        public final void run() {
            LayoutBuildActivity.hideSystemUi(LayoutBuildActivity.this);
        }
    };
    /**
     * Assigned in onCreate only when the container view is found. Otherwise it stays null and
     * every builder action becomes a no-op.
     */
    private LayoutBuilder layoutBuilder;
    /**
     * This container has its system UI visibility changed, and the dialog reads its edit mode.
     */
    private MRatioLayoutContainer ratioContainer;

    private final void scheduleHideUi() {
        // Through scheduleUiRestart, the bars are hidden about 400 ms after a request (100 ms plus
        // 300 ms).
        this.uiHandler.postDelayed(this.hideSystemUiTask, 300L);
    }

    private static final void hideSystemUi(LayoutBuildActivity layoutBuildActivity) {
        // Does nothing when the container was not found in onCreate.
        MRatioLayoutContainer mRatioLayoutContainer = layoutBuildActivity.ratioContainer;
        if (mRatioLayoutContainer != null) {
            // Immersive sticky mode with hidden status and navigation bars
            mRatioLayoutContainer.setSystemUiVisibility(4871);
        }
    }

    private static final void restartHideUi(LayoutBuildActivity layoutBuildActivity) {
        layoutBuildActivity.scheduleHideUi();
    }

    private static final void showInputGetterDialog(LayoutBuildActivity layoutBuildActivity, View view) {
        // Each press creates a fresh dialog instance, shown under the same fragment tag.
        LayoutBuildDialog.COMPANION.newInstance().show(layoutBuildActivity.getSupportFragmentManager(), "gp_btn_input_getter_dlg");
    }

    /**
     * Removing any pending task first merges bursts of calls into a single restart timed from the
     * last call. For example, a dismiss followed by onResume within 100 ms runs the task once.
     */
    public final void scheduleUiRestart() {
        this.uiHandler.removeCallbacks(this.restartHideUiTask);
        this.uiHandler.postDelayed(this.restartHideUiTask, 100L);
    }

    /**
     * May return null; the dialog handlers check for that before each use.
     */
    public final LayoutBuilder getLayoutBuilder() {
        return this.layoutBuilder;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The builder sees each key event first. The default dispatch runs only when there is no
        // builder or when the builder returns false.
        LayoutBuilder layoutBuilder = this.layoutBuilder;
        return layoutBuilder == null ? super.dispatchKeyEvent(event) : layoutBuilder.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    public final void setLayoutBuilder(LayoutBuilder layoutBuilder) {
        this.layoutBuilder = layoutBuilder;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The builder handles the result before the default activity handling runs.
        LayoutBuilder layoutBuilder = this.layoutBuilder;
        if (layoutBuilder != null) {
            layoutBuilder.onActivityResult(this, requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // Back closes the activity only when a builder exists and its confirmExit returns true.
        // With no builder, back is ignored.
        LayoutBuilder layoutBuilder = this.layoutBuilder;
        if ((layoutBuilder != null && layoutBuilder.confirmExit()) != false) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items are told apart by comparing their titles with the localized menu strings. An item
        // without a title goes straight to the default handling.
        CharSequence title = item.getTitle();
        if (title == null) {
            return super.onContextItemSelected(item);
        }
        // The target control travels as the item's action view. Any other kind of view falls
        // through to the default handling.
        View actionView = item.getActionView();
        RatioControlView ratioControlView = actionView instanceof RatioControlView ? (RatioControlView) actionView : null;
        if (ratioControlView == null) {
            return super.onContextItemSelected(item);
        }
        if (title.equals(getText(StringIds.menuEdit))) {
            // Edit passes the control to the static edit-mode listener through onControlReleased,
            // if a listener is registered.
            RatioControlView.EditModeListener listener = RatioControlView.Companion.getEditModeListener();
            if (listener != null) {
                listener.onControlReleased(ratioControlView);
            }
        } else if (title.equals(getText(StringIds.menuCopySize))) {
            // Copy size stores the control's width and height in the shared LayoutSize and does
            // not mark the layout unsaved.
            this.size.setWidth(ratioControlView.getMWidth$core_release());
            this.size.setHeight(ratioControlView.getMHeight$core_release());
        } else if (title.equals(getText(StringIds.menuPasteSize))) {
            // Paste marks the layout unsaved, applies the stored size and refreshes the control.
            // Before any copy, it applies the 0.1 by 0.1 defaults. After copying a 0.25 by 0.4
            // control, every pasted control becomes 0.25 by 0.4.
            LayoutBuilder layoutBuilder = this.layoutBuilder;
            if (layoutBuilder != null) {
                layoutBuilder.setUnsavedChanges(true);
            }
            ratioControlView.setMWidth$core_release(this.size.getWidth());
            ratioControlView.setMHeight$core_release(this.size.getHeight());
            ratioControlView.refreshLayout();
        }
        // Every branch ends in the default handling and returns its result.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        // Re-applies the hidden system bars once the context menu is gone.
        scheduleUiRestart();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        ResourceFile layoutSource;
        String orientation;
        // The theme is set before super.onCreate so that it applies to the window and views
        // created afterwards.
        setTheme(StyleRes.layoutBuildTheme);
        super.onCreate(bundle);
        // Keep the screen on
        getWindow().setFlags(128, 128);
        setContentView(LayoutIds.activityLayoutBuild);
        // Orientation is resolved in this order: no extras gives landscape; otherwise the platform
        // of the parcelled layoutInfo, then the orientation extra, then landscape. For example,
        // extras with no layoutInfo and orientation set to portrait resolve to portrait.
        Bundle extras = getIntent().getExtras();
        String extraOrientation = null;
        if (extras == null) {
            orientation = "landscape";
            layoutSource = null;
        } else {
            ResourceFile resourceFile = (ResourceFile) extras.getParcelable("layoutInfo");
            Log.e("ds", "getParcelable , " + (resourceFile != null ? resourceFile.getSha1() : null));
            if (resourceFile != null) {
                orientation = resourceFile.getPlatform();
                layoutSource = resourceFile;
            } else {
                layoutSource = resourceFile;
                orientation = null;
            }
            if (orientation == null) {
                extraOrientation = extras.getString("orientation", "landscape");
                orientation = extraOrientation;
                if (orientation == null) {
                    orientation = "landscape";
                }
            }
        }
        // Only the exact string landscape locks the screen to landscape (0). Any other value, such
        // as portrait or another platform string, locks it to portrait (1).
        if ("landscape".equals(orientation)) {
            setRequestedOrientation(0);
        } else {
            setRequestedOrientation(1);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Vibration feedback for controls follows the key_vibrate preference, which defaults to
        // on.
        RatioControlView.Companion.initVibration(this, preferences.getBoolean("key_vibrate", true));
        // The drag view can be moved around the screen by touch.
        findViewById(ViewIds.dragView).setOnTouchListener(new TouchDragListener());
        findViewById(ViewIds.menuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LayoutBuildActivity.showInputGetterDialog(LayoutBuildActivity.this, view);
            }
        });
        // The builder is created only when the container exists. At this point layoutSource may be
        // null, while orientation is always non-null.
        MRatioLayoutContainer mRatioLayoutContainer = (MRatioLayoutContainer) findViewById(ViewIds.layoutContainer);
        this.ratioContainer = mRatioLayoutContainer;
        if (mRatioLayoutContainer != null) {
            setLayoutBuilder(new LayoutBuilder(false, new LayoutBuilder.OnFinishListener() {
                @Override
                public void onComplete() {
                    // The builder closes the editor through this listener.
                    LayoutBuildActivity.this.finish();
                }
            }, this, mRatioLayoutContainer, layoutSource, orientation));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume re-applies the hidden system bars after the usual delay.
        scheduleUiRestart();
    }

    /**
     * Static accessor used by the dialog. It returns null before onCreate has run or when the
     * layout lacks the container.
     */
    public static final MRatioLayoutContainer getRatioContainer(LayoutBuildActivity layoutBuildActivity) {
        return layoutBuildActivity.ratioContainer;
    }

    static {
        new Companion(null);
    }

    /**
     * Clipboard for copying and pasting sizes, kept only for the life of this activity and
     * starting at 0.1 by 0.1.
     */
    private final LayoutSize size = new LayoutSize();
}
