/*
 * Turns touches on an eight-direction pad control into press and release inputs, and provides an
 * editor dialog for its settings. Outside edit mode, the angle of each touch from the control's
 * centre picks one of eight child views laid out on a 3x3 grid. The chosen view maps to one or two
 * of four direction indices, and syncInputs compares them with the indices already held, passing
 * up inputs for dropped indices and down inputs for new ones to sendInput, taken from two parallel
 * lists. Lifting or cancelling the touch passes the up input of every held index. saveToXml writes
 * the shape and both lists, and EditorDialog replaces entries of both lists in place.
 */
package app.joystick;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;
import app.gamepad.BaseInput;

import com.zenrimex.controls.MRatioLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/**
 * Eight-direction pad control; in edit mode, touches go to RatioControlView's own dispatch instead
 * of the pad logic below.
 */
public final class DPad extends RatioControlView {
    /**
     * Inputs passed to sendInput when a direction is pressed (downInputList) or released
     * (upInputList), indexed 0 to 3 by direction. Either list may be null; then no input is sent
     * for it and saveToXml writes an empty element.
     */
    private List<BaseInput> downInputList;
    private List<BaseInput> upInputList;



    /**
     * Leaves both input lists null until the setters supply them, so touches still highlight views
     * but send no inputs.
     */
    public DPad(Context context) {
        super(context);

        // The views already exist here because field initializers run after super(context) returns
        // and before this body; these calls also fix the child order that setSelectedView
        // searches.
        setupView(upView);
        setupView(downView);
        setupView(leftView);
        setupView(rightView);
        setupView(upLeftView);
        setupView(upRightView);
        setupView(downLeftView);
        setupView(downRightView);
    }

    /**
     * Keeps the given list objects themselves; EditorDialog later replaces their entries in place
     * through the getters.
     */
    public DPad(Context context,float leftR, float topR, float widthR, float heightR,
                List<BaseInput> downInputList, List<BaseInput> upInputList) {
        super(context, leftR, topR, widthR, heightR);

        setupView(upView);
        setupView(downView);
        setupView(leftView);
        setupView(rightView);
        setupView(upLeftView);
        setupView(upRightView);
        setupView(downLeftView);
        setupView(downRightView);

        this.downInputList = downInputList;
        this.upInputList = upInputList;
    }

    /**
     * curDownIndex holds the indices whose down input has been sent and whose up input has not.
     * targetDownIndex holds the indices for the new selection and is cut down to the newly pressed
     * ones inside syncInputs. tempIndex is scratch space for that step.
     */
    private final ArrayList<Integer> curDownIndex = new ArrayList<Integer>();
    private final ArrayList<Integer> targetDownIndex = new ArrayList<Integer>();
    private final ArrayList<Integer> tempIndex = new ArrayList<Integer>();

    private View upView = new View(getContext());
    private View downView = new View(getContext());
    private View leftView = new View(getContext());
    private View rightView = new View(getContext());
    private View upLeftView = new View(getContext());
    private View upRightView = new View(getContext());
    private View downLeftView = new View(getContext());
    private View downRightView = new View(getContext());
    /**
     * The highlighted direction view; null before the first selection and after each release.
     */
    private View selectedView;


    /**
     * Centre of the control, set only in onLayout, so touches are measured from (0, 0) until the
     * first layout.
     */
    private float halfWidth;
    private float halfHeight;

    /**
     * Consumes every event and returns true outside edit mode, so the gesture keeps arriving here
     * and the child views never receive touches.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (isEditable()) {
            return super.dispatchTouchEvent(event);
        }

        // A null event is consumed with no change to pressed inputs.
        if (event == null) {
            return true;
        }

        // DOWN and MOVE both reselect, so sliding a finger from one sector to another releases and
        // presses only the difference. Any other action, such as a second pointer, is consumed and
        // ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                selectByAngle(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                releaseInputs();
                return true;
            default:
                return true;
        }
    }

    /**
     * Gives each direction view the same background drawable and adds it as a child, so layout and
     * selection can find it.
     */
    private void setupView(View v) {
        if (v != null) {
            v.setBackgroundResource(DrawableRes.m);
            addView(v);
        }
    }

    /**
     * Choosing the view that is already selected does nothing, so MOVE events inside one sector
     * send no inputs and do not vibrate again.
     */
    private void setSelectedView(View newSelect) {
        if (selectedView != newSelect) {
            if (selectedView != null)
                selectedView.setSelected(false);

            // The new view is adopted only if it is a child of this layout. Every view that
            // selectByAngle passes qualifies, because both constructors add all eight.
            for (int i = 0, n = getChildCount(); i < n; i++) {
                View view = getChildAt(i);
                if (newSelect == view) {
                    selectedView = newSelect;
                    if (selectedView != null)
                        selectedView.setSelected(true);

                    // Indexes into the input lists: 0 is up, 1 down, 2 left, 3 right by touch
                    // angle; the diagonal views hold two ids, e.g. upRightView holds 0
                    // and 3. Ids must stay below the size of both lists.
                    targetDownIndex.clear();
                    if (newSelect == upView) {
                        targetDownIndex.add(0);
                    } else if (newSelect == downView) {
                        targetDownIndex.add(1);
                    } else if (newSelect == leftView) {
                        targetDownIndex.add(2);
                    } else if (newSelect == rightView) {
                        targetDownIndex.add(3);
                    } else if (newSelect == upLeftView) {
                        targetDownIndex.add(0);
                        targetDownIndex.add(2);
                    } else if (newSelect == upRightView) {
                        targetDownIndex.add(0);
                        targetDownIndex.add(3);
                    } else if (newSelect == downLeftView) {
                        targetDownIndex.add(1);
                        targetDownIndex.add(2);
                    } else if (newSelect == downRightView) {
                        targetDownIndex.add(1);
                        targetDownIndex.add(3);
                    }
                    // Runs after targetDownIndex has been rebuilt for the new view, because
                    // syncInputs diffs the held indices against it.
                    syncInputs();
                    // Vibrates once per actual change of direction, after the inputs have been
                    // synced.
                    RatioControlView.Companion.vibrate();
                    break;
                }
            }
        }
    }

    /**
     * Maps a touch point to a direction view by its angle from the centre. Touches in the central
     * dead zone leave the current selection and held inputs unchanged.
     */
    private void selectByAngle(float x, float y) {
        float diffX = x - halfWidth;
        float diffY = y - halfHeight;
        // Dead zone example on a 300x300 control: halfWidth and halfHeight are 150, so a touch
        // counts only when diffX or diffY reaches 50 or more in size. For instance, (190, 120)
        // gives 40 and -30 and is ignored.
        if (Math.abs(diffX) < (halfWidth / 3) && Math.abs(diffY) < (halfHeight / 3)) {
            return;
        }

        double radian;
        // atan alone covers only -π/2 to π/2. Adding π for negative diffX extends the range to
        // (-π/2, 3π/2], and diffX of 0 is set to ±π/2 directly so that no division by zero occurs.
        if (diffX > 0) {
            radian = Math.atan(diffY / diffX);
        } else if (diffX < 0) {
            radian = Math.atan(diffY / diffX) + Math.PI;
        } else {
            if (diffY > 0) {
                radian = Math.PI / 2;
            } else {
                radian = -Math.PI / 2;
            }
        }

        // Example on a 300x300 control: a touch at (280, 160) gives diffX 130, diffY 10, angle
        // about 0.077, inside ±π/8 (about 0.393), so rightView and index 3 are chosen.
        View selected = null;
        // Screen y grows downward, so positive angles point down. Each sector spans π/4 and is
        // centred on a multiple of π/4: upRight covers (-3π/8, -π/8], right (-π/8, π/8], and so on
        // clockwise.
        if (radian > (-Math.PI / 2 + Math.PI / 8) && radian <= -Math.PI / 8) {
            selected = upRightView;
        } else if (radian > (-Math.PI / 8) && radian <= Math.PI / 8) {
            selected = rightView;
        } else if (radian > (Math.PI / 8) && radian <= (Math.PI / 2 - Math.PI / 8)) {
            selected = downRightView;
        } else if (radian > (Math.PI / 2 - Math.PI / 8) && radian <= (Math.PI / 2 + Math.PI / 8)) {
            selected = downView;
        } else if (radian > (Math.PI / 2 + Math.PI / 8) && radian <= (Math.PI - Math.PI / 8)) {
            selected = downLeftView;
        } else if (radian > (Math.PI - Math.PI / 8) && radian <= (Math.PI + Math.PI / 8)) {
            selected = leftView;
        } else if (radian > (Math.PI + Math.PI / 8) && radian <= (Math.PI + Math.PI / 2 - Math.PI / 8)) {
            // Example: a touch at (40, 40) on a 300x300 control gives diffX -110 and diffY -110.
            // atan(1) is π/4, plus π gives 5π/4 (about 3.93), which lies between 9π/8 (about 3.53)
            // and 11π/8 (about 4.32), so upLeftView is chosen with indices 0 and 2.
            selected = upLeftView;
        } else if (radian > (Math.PI + Math.PI / 2 - Math.PI / 8) || radian <= (-Math.PI / 2 + Math.PI / 8)) {
            selected = upView;
        }
        if (selected != null) {
            setSelectedView(selected);
        }
    }

    /**
     * Ends the touch by passing the up input of every held index and clearing the highlight. After
     * this, the next touch outside the dead zone counts as a fresh press of all its indices.
     */
    private void releaseInputs() {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = null;
        for (Integer id : curDownIndex) {
            List<BaseInput> l;
            // A null up list or a null entry means that direction has nothing to release, so it is
            // skipped.
            BaseInput input = (l = upInputList) == null ? null : l.get(id);
            if (input == null) {
                continue;
            }
            sendInput(input);
        }
        // targetDownIndex is left as it is here; setSelectedView clears it before its next use.
        curDownIndex.clear();
    }

    /**
     * Diffs the held indices against the new selection. Example: holding [0] (up) and moving to
     * upRightView with target [0, 3] removes the shared 0, sends down input 3, and leaves [0, 3]
     * held. Moving on to rightView with target [3] removes 3, sends up input 0, and leaves [3]
     * held.
     */
    private void syncInputs() {
        tempIndex.clear();
        // The full target is copied first because the loop below strips shared ids from
        // targetDownIndex, yet the complete set must become the new held set at the end.
        tempIndex.addAll(targetDownIndex);

        // Removes every id present in both lists from both lists. The inner loop removes from
        // localIterator at most once per id, because no branch of setSelectedView puts the same id
        // into targetDownIndex twice.
        for (Iterator<Integer> localIterator = curDownIndex.iterator(); localIterator.hasNext(); ) {
            int id = localIterator.next().intValue();
            for (Iterator<Integer> targetIterator = targetDownIndex.iterator(); targetIterator.hasNext(); ) {
                int targetId = targetIterator.next().intValue();
                if (targetId == id) {
                    localIterator.remove();
                    targetIterator.remove();
                }
            }
        }

        // Ids still in curDownIndex are no longer wanted, so their up inputs are sent before any
        // new down inputs.
        for (Integer id : curDownIndex) {
            List<BaseInput> l;
            BaseInput input = (l = upInputList) == null ? null : l.get(id);
            if (input == null) {
                continue;
            }

            sendInput(input);
        }
        // Ids left in targetDownIndex were not held before, so only they get down inputs;
        // directions held on both sides send nothing.
        for (Integer id : targetDownIndex) {
            List<BaseInput> l;
            BaseInput input = (l = downInputList) == null ? null : l.get(id);
            if (input == null) {
                continue;
            }

            sendInput(input);
        }

        // The held set becomes the full target saved in tempIndex, not the reduced
        // targetDownIndex.
        curDownIndex.clear();
        curDownIndex.addAll(tempIndex);
    }

    // Lays the eight views out on a 3x3 grid; the middle cell stays empty.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Returns without laying out if any direction view is null, which also leaves the centre
        // values unchanged.
        if (upLeftView == null || upView == null || upRightView == null || leftView == null
                || rightView == null || downLeftView == null || downView == null || downRightView == null) {
            return;
        }

        // Uses the size rather than the parent-relative edges, because children are positioned in
        // this view's own coordinates starting at 0. Integer division truncates halfWidth: a width
        // of 301 gives 150.
        int width = right - left;
        halfWidth = width / 2;
        int height = bottom - top;
        halfHeight = height / 2;
        // Example: a 300x200 control gives 100x66 cells. Because of truncation the grid ends at
        // 300x198, and a width of 301 would leave one unused pixel on the right.
        int cellWidth = (int) (width / 3.0);
        int cellHeight = (int) (height / 3.0);

        // Order matters: each later view takes its edges from views laid out before it, so
        // upLeftView must come first and the rows follow top to bottom.
        upLeftView.layout(0, 0, cellWidth, cellHeight);
        upView.layout(upLeftView.getRight(), 0, upLeftView.getRight() + cellWidth, cellHeight);
        upRightView.layout(upView.getRight(), 0, upView.getRight() + cellWidth, cellHeight);
        leftView.layout(0, upView.getBottom(), upLeftView.getRight(), upView.getBottom() + cellHeight);
        rightView.layout(upRightView.getLeft(), upView.getBottom(), upRightView.getRight(), leftView.getBottom());
        downLeftView.layout(0, leftView.getBottom(), leftView.getRight(), leftView.getBottom() + cellHeight);
        downView.layout(upView.getLeft(), leftView.getBottom(), upView.getRight(), downLeftView.getBottom());
        downRightView.layout(upRightView.getLeft(), rightView.getBottom(), rightView.getRight(), downView.getBottom());
    }

    /**
     * Writes a dpad element with an empty namespace that holds one shape element and then the down
     * and up input lists, each entry written by its own BaseInput.writeTo.
     */
    @Override
    public void saveToXml(File savePath, XmlSerializer serializer) throws IOException {
        List<BaseInput> l;

        serializer.startTag("", "dpad");

        serializer.startTag("", "shape");
        // Shape attributes are the values of the RatioControlView getters, written as decimal
        // strings.
        serializer.attribute("", "left", String.valueOf(getMx$core_release()));
        serializer.attribute("", "top", String.valueOf(getMy$core_release()));
        serializer.attribute("", "width", String.valueOf(getMWidth$core_release()));
        serializer.attribute("", "height", String.valueOf(getMHeight$core_release()));
        serializer.endTag("", "shape");

        serializer.startTag("", "downInputs");
        // A null list still produces an empty downInputs or upInputs element, so both elements are
        // always present.
        if ((l = downInputList) != null) {
            for (BaseInput input : l) {
                input.writeTo(serializer);
            }
        }
        serializer.endTag("", "downInputs");

        serializer.startTag("", "upInputs");
        if ((l = upInputList) != null) {
            for (BaseInput input : l) {
                input.writeTo(serializer);
            }
        }
        serializer.endTag("", "upInputs");

        serializer.endTag("", "dpad");
    }

    /**
     * These accessors let EditorDialog read and fill the lists. The setters only swap the
     * reference: they send no inputs and leave curDownIndex as it is.
     */
    public final List<BaseInput> getDownInputList$core_release() {
        return this.downInputList;
    }

    public final void setDownInputList$core_release(List<BaseInput> paramList) {
        this.downInputList = paramList;
    }

    public final List<BaseInput> getUpInputList$core_release() {
        return this.upInputList;
    }

    public final void setUpInputList$core_release(List<BaseInput> paramList) {
        this.upInputList = paramList;
    }

    /**
     * Attaching a fragment manager also opens this control's editor straight away, under the tag
     * "dpad_editor_dlg".
     */
    @Override
    public void attachFragmentManager(FragmentManager fragmentManager) {
        super.attachFragmentManager(fragmentManager);
        EditorDialog.factory.newInstance(this).show(fragmentManager, "dpad_editor_dlg");
    }

    /**
     * Settings dialog for one DPad. Each of the four input labels opens a selector whose result
     * replaces the entry at one index of both the down and up lists.
     */
    public static final class EditorDialog extends ControlSettingsDialog {
        private void onRemoveClick(DPad mDPad, View view) {
            ViewParent parent = mDPad.getParent();
            MRatioLayout l;
            if (parent instanceof MRatioLayout) {
                l = (MRatioLayout) parent;
            } else {
                l = null;
            }
            if (l != null) {
                l.addControlToContainer(mDPad);
            }
            // Dismissal happens even when the parent is not an MRatioLayout and nothing else was
            // done.
            this.dismiss();
        }

            /**
             * Edits index 0, the up direction. If getFragmentManager returns null, no selector is
             * shown and the lists stay as they are.
             */
            private void pickFirstInput(DPad mDPad, View view) {
                FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null) {
                    InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                        public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                            List<BaseInput> list;
                            if ((list = mDPad.getDownInputList$core_release()) != null) {
                                // set replaces an existing entry, so a non-null list must already
                                // hold an element at this index and must support set.
                                list.set(0, downInput);
                            }

                            if ((list = mDPad.getUpInputList$core_release()) != null) {
                                list.set(0, upInput);
                            }

                            TextView textView;
                            if (view instanceof TextView) {
                                textView = (TextView) view;
                            } else {
                                textView = null;
                            }
                            if (textView != null) {
                                // The label is refreshed from the down list only; a null list or
                                // entry shows as "null" because String.valueOf is used.
                                BaseInput input = (list = mDPad.getDownInputList$core_release()) == null ? null : list.get(0);
                                textView.setText(String.valueOf(input));
                            }
                        }
                    }).show(fragmentManager, "input_devices_selector_dlg");
                }
            }

        /**
         * Fills the four labels from down list entries 0 to 3 and wires each label to the picker
         * for that index. If the control is not a DPad, it returns before any listener is set or
         * any value is loaded.
         */
        @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                RatioControlView l = this.getControl();
                BaseInput input = null;
                DPad mDPad;
                if (l instanceof DPad) {
                    mDPad = (DPad) l;
                } else {
                    mDPad = null;
                }
                if (mDPad == null) {
                    return;
                }
                // The remove button hands the control to its MRatioLayout parent when there is
                // one, then the dialog is dismissed.
                view.findViewById(ViewIds.B5).setOnClickListener((v) -> {
                    onRemoveClick(mDPad, v);
                });
                TextView t1 = (TextView) view.findViewById(ViewIds.T6);
                List<BaseInput> list = mDPad.getDownInputList$core_release();
                // get(0) to get(3) below need a non-null down list to hold at least four entries;
                // a null list shows "null" on all four labels.
                input = list == null ? null : list.get(0);
                t1.setText(String.valueOf(input));
                t1.setOnClickListener((v) -> {
                    pickFirstInput(mDPad, v);
                });
                TextView t2 = (TextView) view.findViewById(ViewIds.P0);
                list = mDPad.getDownInputList$core_release();
                input = list == null ? null : list.get(1);
                t2.setText(String.valueOf(input));
                t2.setOnClickListener((v) -> {
                    pickSecondInput(mDPad, v);
                });
                TextView t3 = (TextView) view.findViewById(ViewIds.y2);
                list = mDPad.getDownInputList$core_release();
                input = list == null ? null : list.get(2);
                t3.setText(String.valueOf(input));
                t3.setOnClickListener((v) -> {
                    pickThirdInput(mDPad, v);
                });
                TextView t4 = (TextView) view.findViewById(ViewIds.I5);
                list = mDPad.getDownInputList$core_release();
                input = list == null ? null : list.get(3);
                t4.setText(String.valueOf(input));
                t4.setOnClickListener((v) -> {
                    pickFourthInput(mDPad, v);
                });

                // Values are loaded here after onCreateView has already set up the size and
                // position controls, since Android calls onCreateView first.
                this.loadSizeValues(view);
                this.loadPositionValues(view);
            }

        @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
                // Inflated without attaching to the parent, as the dialog attaches the returned
                // view itself.
                View view = inflater.inflate(LayoutIds.E, parent, false);
                this.setupSizeControls(view);
                this.setupPositionControls(view);
                return view;
            }

            /**
             * Same as pickFirstInput, but for index 1, the down direction.
             */
            private void pickSecondInput(DPad mDPad, View view) {
                FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null) {
                    InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                        public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                            List<BaseInput> list;
                            if ((list = mDPad.getDownInputList$core_release()) != null) {
                                list.set(1, downInput);
                            }

                            if ((list = mDPad.getUpInputList$core_release()) != null) {
                                list.set(1, upInput);
                            }

                            TextView textView;
                            if (view instanceof TextView) {
                                textView = (TextView) view;
                            } else {
                                textView = null;
                            }
                            if (textView != null) {
                                BaseInput input = (list = mDPad.getDownInputList$core_release()) == null ? null : list.get(1);
                                textView.setText(String.valueOf(input));
                            }
                        }
                    }).show(fragmentManager, "input_devices_selector_dlg");
                }
            }

            /**
             * Same as pickFirstInput, but for index 2, the left direction.
             */
            private void pickThirdInput(DPad mDPad, View view) {
                FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null) {
                    InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                        @Override
                        public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                            List<BaseInput> list;
                            if ((list = mDPad.getDownInputList$core_release()) != null) {
                                list.set(2, downInput);
                            }

                            if ((list = mDPad.getUpInputList$core_release()) != null) {
                                list.set(2, upInput);
                            }

                            TextView textView;
                            if (view instanceof TextView) {
                                textView = (TextView) view;
                            } else {
                                textView = null;
                            }
                            if (textView != null) {
                                BaseInput input = (list = mDPad.getDownInputList$core_release()) == null ? null : list.get(2);
                                textView.setText(String.valueOf(input));
                            }
                        }
                    }).show(fragmentManager, "input_devices_selector_dlg");
                }
            }

            /**
             * Same as pickFirstInput, but for index 3, the right direction.
             */
            private void pickFourthInput(DPad mDPad, View view) {
                FragmentManager fragmentManager = this.getFragmentManager();
                if (fragmentManager != null) {
                    InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                        public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                            List<BaseInput> list;
                            if ((list = mDPad.getDownInputList$core_release()) != null) {
                                list.set(3, downInput);
                            }

                            if ((list = mDPad.getUpInputList$core_release()) != null) {
                                list.set(3, upInput);
                            }

                            TextView textView;
                            if (view instanceof TextView) {
                                textView = (TextView) view;
                            } else {
                                textView = null;
                            }
                            if (textView != null) {
                                BaseInput input = (list = mDPad.getDownInputList$core_release()) == null ? null : list.get(3);
                                textView.setText(String.valueOf(input));
                            }
                        }
                    }).show(fragmentManager, "input_devices_selector_dlg");
                }
            }

        /**
         * Creates the editor dialog for the given control.
         */
        public static final class Factory {
            /**
             * With this constructor private, the static factory field below is the only Factory
             * instance.
             */
            private Factory() {}

            public EditorDialog newInstance(RatioControlView mControl) {
                Bundle args = new Bundle();
                EditorDialog fragment = new EditorDialog();
                // The arguments Bundle stays empty; the control is handed over through setControl
                // instead.
                fragment.setArguments(args);
                // Uses the normal dialog style with the StyleRes.a theme.
                fragment.setStyle(DialogFragment.STYLE_NORMAL, StyleRes.a);
                fragment.setControl(mControl);
                return fragment;
            }
        }

        /**
         * Shared entry point used by attachFragmentManager to build editor dialogs.
         */
        public static final EditorDialog.Factory factory = new EditorDialog.Factory();


    }
}
