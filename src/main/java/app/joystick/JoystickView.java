/*
 * Renders a joystick, a pad view with a ball view above it, and turns touches into input reports.
 * Each press or move runs updateBall, which keeps the ball within the pad radius found by
 * onLayout. In "axis" mode it dispatches both axes as values in [-1, 1] and sends the report
 * picked by each axis device code. In "button" mode it maps the touch angle to one or two of four
 * direction indexes, and updateDownInputs sends only the inputs that changed. Release or cancel
 * recenters the ball and lets go of held directions, and the nested dialog edits these settings.
 */
package app.joystick;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.connection2.LayoutIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;
import app.gamepad.BaseInput;

import com.zenrimex.controls.MRatioLayout;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * Pad and ball are plain child views whose backgrounds carry the images, and all of their geometry
 * is computed in onLayout.
 */
public final class JoystickView extends RatioControlView {
    /**
     * Pad centre in this view's own coordinates, set in onLayout from the width and height.
     * updateBall measures every touch against it.
     */
    private float centerX;
    private float centerY;
    /**
     * radius is half the pad diameter and caps how far the ball may travel. ballRadius is the
     * ball's half-size. onLayout derives both, for example 50 and 30 when the short side is 160.
     */
    private float radius;
    private float ballRadius;
    /**
     * Inputs per direction index 0 to 3. updateDownInputs sends downInputList[i] when index i
     * becomes held and upInputList[i] when it is let go. A null list or an index past the end
     * sends nothing, because lookups go through getOrNull.
     */
    private List<BaseInput> downInputList;
    private List<BaseInput> upInputList;

    /**
     * Device code and type per axis, both passed to dispatchAxisInput. The device code also picks
     * the sender in updateBall: 0, 1, 2, 8 and 9 each map to a sender, and any other code sends no
     * report. The defaults are device 2 with types 4 and 5.
     */
    private int xAxisDevice;
    private int xAxisType;
    private int yAxisDevice;
    private int yAxisType;

    /**
     * Either "axis" or "button". With any other value, touches only move the ball.
     */
    private String inputType;

    private View backView;
    private View ballView;

    // 保存当前的按键状态，避免重复的输入报告
    private final ArrayList<Integer> curDownIndex = new ArrayList<>();

    /**
     * Indexes selected by the latest touch angle. updateDownInputs empties it while diffing, so it
     * is rebuilt on every move outside the dead zone.
     */
    private final ArrayList<Integer> targetDownIndex = new ArrayList<>();

    /**
     * Copy of targetDownIndex taken before the diff. It becomes the new held set.
     */
    private final ArrayList<Integer> tempDownIndex= new ArrayList<>();

    /**
     * addView appends, so the pad comes before the ball among the children. The ball therefore
     * draws above the pad, and onLayout reaches the pad first, which the ball's placement depends
     * on.
     */
    public JoystickView(Context context) {
        super(context);
        this.xAxisDevice = 2;
        this.xAxisType = 4;
        this.yAxisDevice = 2;
        this.yAxisType = 5;
        this.backView = new View(getContext());
        addView(this.backView);
        this.ballView = new View(getContext());
        addView(this.ballView);
        this.inputType = "axis";
    }

    /**
     * Same setup as the single-argument constructor, plus the position and size handed to the
     * parent class and the two background resources.
     */
    public JoystickView(Context context,
                        int backgroundRes,
                        int ballRes,
                        float rx,
                        float ry,
                        float rWidth,
                        float rHeight) {
        super(context, rx, ry, rWidth, rHeight);
        this.xAxisDevice = 2;
        this.xAxisType = 4;
        this.yAxisDevice = 2;
        this.yAxisType = 5;
        this.backView = new View(getContext());
        addView(this.backView);
        this.ballView = new View(getContext());
        addView(this.ballView);
        this.inputType = "axis";

        View view = this.backView;
        if (view != null) {
            view.setBackgroundResource(backgroundRes);
        }

        View view2 = this.ballView;
        if (view2 == null) {
            return;
        }
        view2.setBackgroundResource(ballRes);
    }

    /**
     * Moves the ball under the touch point, held to the pad edge, and emits input for the current
     * mode. The ball's integer position, not the raw touch point, feeds the axis values.
     */
    private final void updateBall(float fx, float fy) {
        // calc distance
        float xDis = fx - this.centerX;
        float yDis = fy - this.centerY;
        float r = (float) Math.sqrt(xDis * xDis + yDis * yDis);
        int ballX = (int) fx;
        int ballY = (int) fy;
        // A point beyond the pad is pulled back along the same direction. With centre (100, 100),
        // radius 50 and a touch at (180, 100), xDis is 80 and r is 80, so the ball lands at x 150.
        if (r > this.radius) {
            // keep the ball on the edge of the pad
            ballX = (int) ((xDis / r) * this.radius + this.centerX);
            ballY = (int) ((yDis / r) * this.radius + this.centerY);
        }
        View ball = this.ballView;
        if (ball != null) {
            ball.layout((int) (ballX - this.ballRadius),
                    (int) (ballY - this.ballRadius),
                    (int) (ballX + this.ballRadius),
                    (int) (ballY + this.ballRadius));
        }

        if (Intrinsics.areEqual(this.inputType, "axis")) {
            ArrayList<Integer> dList = new ArrayList<>(0);
            // Offset from the centre divided by the radius. The example ball at x 150 gives (150 -
            // 100) / 50 = 1.0, and a ball at the centre gives 0.
            float percentX = ((float) ballX - this.centerX) / this.radius;

            // Limits the value to [-1, 1], whatever rounding the integer ball position went
            // through.
            if (Math.abs(percentX) > 1) {
                if (percentX > 0) {
                    percentX = 1f;
                } else {
                    percentX = -1f;
                }
            }

            dispatchAxisInput(xAxisDevice, xAxisType, percentX);
            // Each axis records the device it wrote to, and the sends wait until both axes are
            // dispatched.
            dList.add(xAxisDevice);

            // Same as the x axis but with the y offset. y grows downwards in view coordinates, so
            // a ball above the centre gives a negative value.
            float percentY = (Float.valueOf((float) ballY) -
                    Float.valueOf(this.centerY)) / this.radius;
            if (Math.abs(percentY) > 1) {
                if (percentY > 0) {
                    percentY = 1f;
                } else {
                    percentY = -1f;
                }
            }

            dispatchAxisInput(yAxisDevice, yAxisType, percentY);
            dList.add(yAxisDevice);

            // send the updated state of each touched device
            Iterator<Integer> iterator = dList.iterator();

            // The list holds the x device and then the y device. When both axes use the same
            // device, as with the default 2 and 2, that sender is called twice.
            while(iterator.hasNext()) {
                int device = ((Number) iterator.next()).intValue();
                // Device 0 goes to the trackpad sender, 1 to the keyboard sender, 2 to the axis
                // sender, 8 to the trackpad's mouse and 9 to the gamepad sender.
                if (device != 0) {
                    if (device != 1) {
                        if (device != 2) {
                            if (device != 8) {
                                if (device == 9) {
                                    RatioControlView.Companion.getGamepadSender()
                                            .sendReport();
                                }
                            } else {
                                RatioControlView.Companion.getTrackPadSender()
                                        .getMouse().send();
                            }
                        } else {
                            RatioControlView.Companion.getAxisSender()
                                    .send();
                        }
                    } else {
                        RatioControlView.Companion.getKeyboardSender()
                                .sendReport();
                    }
                } else {
                    RatioControlView.Companion.getTrackPadSender()
                            .send();
                }
            }
        } else if (Intrinsics.areEqual(this.inputType, "button")) {
            // Dead zone: nothing changes until the touch is at least a third of centerX away
            // horizontally or a third of centerY vertically, for example 33.3 pixels when the
            // centre is at x 100. Inside the dead zone, held directions stay held until release.
            float threshold = 3.0F;
            if (Math.abs(xDis) >= this.centerX / threshold || Math.abs(yDis) >= this.centerY / threshold) {
                // Angle of the offset, in the range (-π/2, 3π/2]. atan covers the right half,
                // adding π covers the left half, and an xDis of 0 gives ±π/2 for straight down or
                // straight up, since y grows downwards.
                double angle;
                if (xDis > 0.0F) {
                    angle = Math.atan((yDis / xDis));
                } else if (xDis < 0.0F) {
                    angle = Math.atan(yDis / xDis) + 3.141592653589793;
                } else {
                    if (yDis > 0.0F) {
                        angle = 1.5707963267948966;
                    } else {
                        angle = -1.5707963267948966;
                    }
                }

                this.targetDownIndex.clear();
                // map the angle to one or two of the four direction indexes
                label78: {
                    // Each sector spans π/4 around a multiple of π/4, and its bounds are odd
                    // multiples of π/8. By screen direction the indexes are 0 above, 1 below, 2
                    // left and 3 right, and diagonals hold two of them.
                    if (!(angle > -1.1780972450961724) ||
                            !(angle <= -0.39269908169872414)) {
                        if (angle > -0.39269908169872414 &&
                                angle <= 0.39269908169872414) {

                            // Straight right. For example, xDis 60 and yDis 0 give angle 0 and
                            // only index 3.
                            this.targetDownIndex.add(3);
                        } else if (angle > 0.39269908169872414 &&
                                angle <= 1.1780972450961724) {

                            // Down and to the right, around π/4.
                            this.targetDownIndex.add(1);
                            this.targetDownIndex.add(3);
                        } else {
                            if (angle > 1.1780972450961724 &&
                                    angle <= 1.9634954084936207) {

                                // Straight down, around π/2.
                                this.targetDownIndex.add(1);
                            } else if (angle > 1.9634954084936207 &&
                                    angle <= 2.7488935718910685) {

                                // Down and to the left, around 3π/4.
                                this.targetDownIndex.add(1);
                                this.targetDownIndex.add(2);
                            } else if (angle > 2.7488935718910685 &&
                                    angle <= 3.5342917352885177) {

                                // Straight left, around π.
                                this.targetDownIndex.add(2);
                            } else if (angle > 3.5342917352885177 &&
                                    angle <= 4.319689898685965) {

                                // Up and to the left, around 5π/4.
                                this.targetDownIndex.add(0);
                                this.targetDownIndex.add(2);
                            } else {
                                // The remaining case is straight up: above 11π/8, or at or below
                                // -3π/8, like a touch directly above the centre, whose angle is
                                // -π/2. An angle that matches no range leaves the target empty, so
                                // updateDownInputs releases every held index.
                                if (!(angle > 4.319689898685965) &&
                                        !(angle <= -1.1780972450961724)) {
                                    break label78;
                                }

                                this.targetDownIndex.add(0);
                            }
                        }
                    } else {
                        // Up and to the right, with the angle in (-3π/8, -π/8].
                        this.targetDownIndex.add(0);
                        this.targetDownIndex.add(3);
                    }
                }

                // Sends only the difference between the held set and the new target.
                updateDownInputs();
            }
        }
    }

    /**
     * Ends a gesture. In button mode, each held index gets its up input and the held set is
     * cleared, then the ball returns to the centre. In axis mode the recentring call dispatches 0
     * on both axes. In button mode, once the view is laid out, the centre lies inside the dead
     * zone, so no direction is pressed again.
     */
    private final void onTouchRelease() {
        if (Intrinsics.areEqual(this.inputType, "button")) {
            for (Integer integer : this.curDownIndex) {
                List<BaseInput> upInputs = this.upInputList;
                if (upInputs == null) {
                    continue;
                }
                // An index with no up input is skipped, and the loop carries on.
                BaseInput input = CollectionsKt.getOrNull(upInputs, integer);
                if (input == null) {
                    continue;
                }
                sendInput(input);
            }
            this.curDownIndex.clear();
        }
        updateBall(this.centerX, this.centerY);
    }

    /**
     * Diffs the held set against the target. Indexes in both sets are left alone, indexes only
     * held get their up input, and indexes only targeted get their down input. For example, held
     * [0, 3] and target [3] send the up input of 0 and nothing down, and the held set becomes [3].
     */
    private final void updateDownInputs() {
        // The copy is taken first because the loop below removes matched indexes from
        // targetDownIndex itself.
        this.tempDownIndex.clear();
        this.tempDownIndex.addAll(this.targetDownIndex);

        // drop indexes held before and now; what is left was released or newly pressed
        for (Iterator<Integer> cIterator = this.curDownIndex.iterator(); cIterator.hasNext(); ) {
            // Each sector adds distinct indexes, so a held index matches at most one target entry
            // and is removed from the held list only once.
            int downI = ((Number) cIterator.next()).intValue();
            for (Iterator<Integer> internalIterator = this.targetDownIndex.iterator(); internalIterator.hasNext(); ) {
                int tI = ((Number) internalIterator.next()).intValue();
                if (tI == downI) {
                    cIterator.remove();
                    internalIterator.remove();
                }
            }
        }

        // What remains in curDownIndex was held but is no longer targeted.
        for (Iterator<Integer> iterator = this.curDownIndex.iterator(); iterator.hasNext(); ) {
            int i = ((Number) iterator.next()).intValue();
            List<BaseInput> upInputs = this.upInputList;
            if (upInputs != null) {
                BaseInput input = CollectionsKt.getOrNull(upInputs, i);
                if (input != null) {
                    sendInput(input);
                }
            }
        }

        // What remains in targetDownIndex is newly pressed.
        for (Iterator<Integer> iterator = this.targetDownIndex.iterator(); iterator.hasNext(); ) {
            int i = ((Number) iterator.next()).intValue();
            List<BaseInput> downInputs = this.downInputList;
            if (downInputs != null) {
                BaseInput input = CollectionsKt.getOrNull(downInputs, i);
                if (input != null) {
                    sendInput(input);
                }
            }
        }

        // The full target, including indexes kept from before, becomes the held set.
        this.curDownIndex.clear();
        this.curDownIndex.addAll(this.tempDownIndex);
    }

    /**
     * When the control is not editable, every non-null event is consumed and the method returns
     * true, so the later moves and the release keep arriving at this view.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In edit mode the parent class handles the touch, and no input is sent.
        if (this.isEditable())
            return super.dispatchTouchEvent(event);

        if (event != null) {
            // A cancel releases like an up. Other actions are consumed without
            // onTouchRelease.
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: // press down
                    updateBall(event.getX(), event.getY());
                    // Only the first press vibrates. Moves call updateBall without feedback.
                    RatioControlView.Companion.vibrate();
                    break;
                case MotionEvent.ACTION_UP: // on release
                case MotionEvent.ACTION_CANCEL: // gesture cancelled
                    onTouchRelease();
                    break;
                case MotionEvent.ACTION_MOVE: // on move
                    updateBall(event.getX(), event.getY());
                    break;
            }
            return true;
        }

        // A null event goes through the normal dispatch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Returns the stored list itself. The editor dialog writes into it by index.
     */
    public final List<BaseInput> getDownInputList$core_release() {
        return this.downInputList;
    }

    public final String getInputType() {
        return this.inputType;
    }

    public final List<BaseInput> getUpInputList$core_release() {
        return this.upInputList;
    }

    public final int getXAxisDevice() {
        return this.xAxisDevice;
    }

    public final int getXAxisType() {
        return this.xAxisType;
    }

    public final int getYAxisDevice() {
        return this.yAxisDevice;
    }

    public final int getYAxisType() {
        return this.yAxisType;
    }

    /**
     * Places the pad and ball inside this view's own bounds; l and t are used only to get the
     * size. For example, 200 by 160 gives a short side of 160, diameter 100, radius 50, ballRadius
     * 30, centre (100, 80), the pad at (50, 30, 150, 130) and the ball at (70, 50, 130, 110).
     */
    @Override
    protected void onLayout(boolean changed,
                            int l,
                            int t,
                            int r,
                            int b) {
        int childCount = this.getChildCount();

        for(int index = 0; index < childCount; ++index) {
            // The size is recomputed for each child, but the result is the same every time.
            int width = r - l;
            int height = b - t;
            int minLength = width >= height ? height : width;
            View v = this.getChildAt(index);
            if (v == this.backView) {
                // The pad takes 1 / 1.6 of the short side, and the ball takes 0.6 of the pad
                // diameter.
                float diameter = minLength / 1.6f;
                this.ballRadius = 0.6f * diameter / 2;
                // integer halves of the size
                this.centerX = width / 2;
                this.radius = diameter / 2;
                this.centerY = height / 2;
                int childLeft = (int) ((width - diameter) / 2);
                int childTop = (int) ((height - diameter) / 2);
                int childRight = (int) ((width + diameter) / 2);
                int childBottom = (int) ((height + diameter) / 2);
                v.layout(childLeft,
                        childTop,
                        childRight,
                        childBottom);
            } else if (v == this.ballView) {
                // Uses the centre and ballRadius set in the pad branch, which runs first because
                // the pad was added before the ball. Each layout pass puts the ball back at the
                // centre.
                int childLeft = (int) (centerX - ballRadius);
                int childTop = (int) (centerY - ballRadius);
                int childRight = (int) (centerX + ballRadius);
                int childBottom = (int) (centerY + ballRadius);
                v.layout(childLeft,
                        childTop,
                        childRight,
                        childBottom);
            }
        }

    }

    /**
     * Writes one joystick element in this order: the type attribute, empty background and ball
     * elements, the shape from the parent class's stored position and size, the two axes, then
     * each down input and each up input in list order. A null input list still writes its empty
     * container element.
     */
    @Override
    public void saveToXml(File savePath,
                          XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("", "joystick");
        xmlSerializer.attribute("", "type", this.inputType);

        xmlSerializer.startTag("", "background");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "background");

        xmlSerializer.startTag("", "ball");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "ball");

        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "left", String.valueOf(this.getMx$core_release()));
        xmlSerializer.attribute("", "top", String.valueOf(this.getMy$core_release()));
        xmlSerializer.attribute("", "width", String.valueOf(this.getMWidth$core_release()));
        xmlSerializer.attribute("", "height",
                String.valueOf(this.getMHeight$core_release()));
        xmlSerializer.endTag("", "shape");

        xmlSerializer.startTag("", "xAxis");
        xmlSerializer.attribute("", "device",
                String.valueOf(this.xAxisDevice));
        xmlSerializer.attribute("", "type", String.valueOf(this.xAxisType));
        xmlSerializer.endTag("", "xAxis");

        xmlSerializer.startTag("", "yAxis");
        xmlSerializer.attribute("", "device",
                String.valueOf(this.yAxisDevice));
        xmlSerializer.attribute("", "type", String.valueOf(this.yAxisType));
        xmlSerializer.endTag("", "yAxis");

        xmlSerializer.startTag("", "downInputs");
        List<BaseInput> inputs = this.downInputList;
        if (inputs != null) {
            Iterator<BaseInput> iterator = inputs.iterator();

            while(iterator.hasNext()) {
                BaseInput input = iterator.next();
                // Each input writes its own element inside downInputs.
                input.writeTo(xmlSerializer);
            }
        }

        xmlSerializer.endTag("", "downInputs");
        xmlSerializer.startTag("", "upInputs");
        inputs = this.upInputList;
        if (inputs != null) {
            Iterator<BaseInput> iterator = inputs.iterator();

            while(iterator.hasNext()) {
                BaseInput input = iterator.next();
                input.writeTo(xmlSerializer);
            }
        }

        xmlSerializer.endTag("", "upInputs");
        xmlSerializer.endTag("", "joystick");
    }

    public final void setBackViewRes(int res) {
        View view = this.backView;
        if (view != null) {
            view.setBackgroundResource(res);
        }

    }

    public final void setBallViewRes(int res) {
        View view = this.ballView;
        if (view != null) {
            view.setBackgroundResource(res);
        }
    }

    /**
     * The list is kept by reference, so edits the dialog later makes through the getter reach this
     * control.
     */
    public final void setDownInputList$core_release(List<BaseInput> list) {
        this.downInputList = list;
    }

    /**
     * Only "axis" and "button" produce input. The new mode applies from the next touch.
     */
    public final void setInputType(String type) {
        this.inputType = type;
    }

    public final void setUpInputList$core_release(List<BaseInput> list) {
        this.upInputList = list;
    }

    /**
     * The device code picks the sender in updateBall. The dialog sets it from an axis input's type
     * and sets the matching axis type from that input's subtype.
     */
    public final void setXAxisDevice(int value) {
        this.xAxisDevice = value;
    }

    public final void setXAxisType(int value) {
        this.xAxisType = value;
    }

    public final void setYAxisDevice(int value) {
        this.yAxisDevice = value;
    }

    public final void setYAxisType(int value) {
        this.yAxisType = value;
    }

    /**
     * Each call shows a new editor for this control under the tag js_editor_dlg, after the parent
     * class has received the manager.
     */
    @Override
    public void attachFragmentManager(FragmentManager fm) {
        super.attachFragmentManager(fm);
        JoystickEditorDialog dialog = JoystickEditorDialog.factory.create(this);
        dialog.show(fm, "js_editor_dlg");
    }

    public final static class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Settings dialog for one JoystickView. onCreateView fills the axis name list and map, and
     * onViewCreated wires the close button, the two axis spinners, the mode radio buttons and the
     * four direction input labels. Each choice is written straight into the joystick, so nothing
     * needs applying on close.
     */
    public final static class JoystickEditorDialog extends ControlSettingsDialog {
        public static final JoystickEditorDialog.Companion factory = new JoystickEditorDialog.Companion(null);

        /**
         * Opens the input selector for direction index 2, which is left in button mode. It stores
         * the chosen down and up inputs at index 2 of the joystick's lists, then shows the down
         * input's text, or "empty", on the clicked label. List.set needs each list to already hold
         * at least three entries.
         */
        private static final void pickDownInput2(JoystickView.JoystickEditorDialog dialog, JoystickView mJoystick, View vItem) {
            FragmentManager fragmentManager = dialog.getParentFragmentManager();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                @Override
                public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                    List<BaseInput> downInputs = mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        downInputs.set(2, downInput);
                    }

                    List<BaseInput> upInputs = mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        upInputs.set(2, upInput);
                    }

                    TextView textView = vItem instanceof TextView ? (TextView) vItem : null;
                    if (textView != null) {
                        List<BaseInput> list = mJoystick.getDownInputList$core_release();
                        String text = "empty";
                        if (list != null) {
                            BaseInput input = CollectionsKt.getOrNull(list, 2);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Same as the index 2 picker, but for index 3, which is right in button mode. Each list
         * must already hold at least four entries.
         */
        private static final void pickDownInput3(JoystickView.JoystickEditorDialog dialog, JoystickView mJoystick, View vItem) {
            FragmentManager fragmentManager = dialog.getParentFragmentManager();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                @Override
                public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                    List<BaseInput> downInputs = mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        downInputs.set(3, downInput);
                    }

                    List<BaseInput> upInputs = mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        upInputs.set(3, upInput);
                    }

                    TextView textView = vItem instanceof TextView ? (TextView) vItem : null;
                    if (textView != null) {
                        List<BaseInput> list = mJoystick.getDownInputList$core_release();
                        String text = "empty";
                        if (list != null) {
                            BaseInput input = CollectionsKt.getOrNull(list, 3);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Writes the mode to the joystick and shows only that mode's settings panel. A panel that
         * is not found is skipped.
         */
        private final void setInputMode(boolean isButton,
                                        View contentView,
                                        JoystickView mJoystick) {
            View buttonPanel;
            if (isButton) {
                mJoystick.setInputType("button");
                buttonPanel = contentView.findViewById(ViewIds.button_inputs_layout);
                if (buttonPanel != null) {
                    buttonPanel.setVisibility(View.VISIBLE);
                }

                View axisPanel = contentView.findViewById(ViewIds.axis_inputs_layout);
                if (axisPanel != null) {
                    axisPanel.setVisibility(View.GONE);
                }
            } else {
                mJoystick.setInputType("axis");
                buttonPanel = contentView.findViewById(ViewIds.button_inputs_layout);
                if (buttonPanel != null) {
                    buttonPanel.setVisibility(View.GONE);
                }

                View axisPanel = contentView.findViewById(ViewIds.axis_inputs_layout);
                if (axisPanel != null) {
                    axisPanel.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Acts only when the click leaves the radio checked, so the mode follows the visible
         * selection.
         */
        private static final void onButtonModeClicked(RadioButton buttonMode, JoystickView.JoystickEditorDialog dialog, View contentView, JoystickView mJoystick, View clickedView) {
            if (buttonMode.isChecked()) {
                dialog.setInputMode(true, contentView, mJoystick);
            }

        }

        /**
         * Mirror of onButtonModeClicked that switches to axis mode.
         */
        private static final void onAxisModeClicked(RadioButton axisMode, JoystickView.JoystickEditorDialog dialog, View contentView, JoystickView mJoystick, View clickedView) {
            if (axisMode.isChecked()) {
                dialog.setInputMode(false, contentView, mJoystick);
            }

        }

        /**
         * Picker for index 0, which is up in button mode. Unlike the other pickers, it skips an
         * empty list instead of calling set on it.
         */
        private static final void pickDownInput0(JoystickView.JoystickEditorDialog dialog, JoystickView mJoystick, View vItem) {
            FragmentManager fragmentManager = dialog.getParentFragmentManager();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                @Override
                public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                    List<BaseInput> downInputs = mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        if (!downInputs.isEmpty()) {
                            downInputs.set(0, downInput);
                        }
                    }

                    List<BaseInput> upInputs = mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        if (!upInputs.isEmpty()) {
                            upInputs.set(0, upInput);
                        }
                    }

                    TextView textView = vItem instanceof TextView ? (TextView) vItem : null;
                    if (textView != null) {
                        List<BaseInput> list = mJoystick.getDownInputList$core_release();
                        String text = "empty";
                        if (list != null) {
                            BaseInput input = CollectionsKt.getOrNull(list, 0);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Picker for index 1, which is down in button mode. Each list must already hold at least
         * two entries.
         */
        private static final void pickDownInput1(JoystickView.JoystickEditorDialog dialog, JoystickView mJoystick, View vItem) {
            FragmentManager fragmentManager = dialog.getParentFragmentManager();
            InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                @Override
                public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                    List<BaseInput> downInputs = mJoystick.getDownInputList$core_release();
                    if (downInputs != null) {
                        downInputs.set(1, downInput);
                    }

                    List<BaseInput> upInputs = mJoystick.getUpInputList$core_release();
                    if (upInputs != null) {
                        upInputs.set(1, upInput);
                    }

                    TextView textView = vItem instanceof TextView ? (TextView) vItem : null;
                    if (textView != null) {
                        List<BaseInput> list = mJoystick.getDownInputList$core_release();
                        String text = "empty";
                        if (list != null) {
                            BaseInput input = CollectionsKt.getOrNull(list, 1);
                            if (input != null) {
                                String name = input.toString();
                                if (name != null) {
                                    text = name;
                                }
                            }
                        }

                        textView.setText(text);
                    }

                }
            }).show(fragmentManager, "input_devices_selector_dlg");
        }

        /**
         * Wires the editor only when an activity exists and the control is a JoystickView.
         * Otherwise the inflated views stay unconnected.
         */
        @Override
        public void onViewCreated(View view,
                                  Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            FragmentActivity activity = this.getActivity();
            if (activity == null) {
                return;
            }
            RatioControlView control = this.getControl();
            JoystickView mJoystick;
            if (control instanceof JoystickView) {
                mJoystick = (JoystickView) control;
            } else {
                mJoystick = null;
            }

            if (mJoystick != null) {
                JoystickEditorDialog dialog = this;
                View closeButton = view.findViewById(ViewIds.close_button);

                // Closing hands the joystick back to its parent through addControlToContainer, but
                // only when that parent is an MRatioLayout, and then dismisses the dialog.
                View.OnClickListener closeBtnClickListnener = v -> {
                    ViewParent p = mJoystick.getParent();
                    MRatioLayout parentLaout = ((p instanceof MRatioLayout) ? (MRatioLayout)p : null);
                    if (parentLaout != null) {
                        parentLaout.addControlToContainer(mJoystick);
                    }
                    dialog.dismiss();
                };

                closeButton.setOnClickListener(closeBtnClickListnener);

                Spinner xAxisSpinner = (Spinner) view.findViewById(ViewIds.x_axis_spinner);

                // Maps the chosen position to an axis name and then to its input. That input's
                // type becomes the device code and its subtype becomes the axis type. A position
                // with no name or no mapped input leaves the joystick unchanged.
                xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        List<String> axisStrings = JoystickEditorDialog.this.getAxisesStringList();
                        String name = axisStrings != null ? CollectionsKt.getOrNull(axisStrings, position) : null;
                        Map<String, BaseInput> axisInputs = JoystickEditorDialog.this.getAxisInputMap();
                        BaseInput axisInput = axisInputs != null ? axisInputs.get(name) : null;
                        if (axisInput != null) {
                            mJoystick.setXAxisDevice(axisInput.getType());
                            mJoystick.setXAxisType(axisInput.getSubType());
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


                // Same as the x spinner, but it writes the y axis device and type.
                Spinner yAxisSpinner = (Spinner) view.findViewById(ViewIds.y_axis_spinner);
                yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        List<String> axisStrings = JoystickEditorDialog.this.getAxisesStringList();
                        String name = axisStrings != null ? CollectionsKt.getOrNull(axisStrings, position) : null;
                        Map<String, BaseInput> axisInputs = JoystickEditorDialog.this.getAxisInputMap();
                        BaseInput axisInput = axisInputs != null ? axisInputs.get(name) : null;
                        if (axisInput != null) {
                            mJoystick.setYAxisDevice(axisInput.getType());
                            mJoystick.setYAxisType(axisInput.getSubType());
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Each spinner's adapter receives a list that holds the other spinner. The
                // adapters are set only when the name list exists.
                List<String> axisStringList = this.getAxisesStringList();
                List spinners;
                if (axisStringList != null) {
                    spinners = new ArrayList();
                    spinners.add(yAxisSpinner);
                    xAxisSpinner.setAdapter(new AxisSpinnerAdapter(activity, axisStringList, spinners));
                    spinners = new ArrayList();
                    spinners.add(xAxisSpinner);
                    yAxisSpinner.setAdapter(new AxisSpinnerAdapter(activity, axisStringList, spinners));
                }

                // Preselects the entry that matches the current device and type, or the last entry
                // when none matches. The listeners are already attached, so the resulting
                // selection callback can write that entry's values back to the joystick.
                String type = this.getAxisStringFromDeviceAndType(mJoystick.getXAxisDevice(), mJoystick.getXAxisType());
                int index;
                if (type != null) {
                    index = this.getSpinnerPositionFromAxisString(type);
                    xAxisSpinner.setSelection(index);
                } else {
                    List<String> axisStrings = this.getAxisesStringList();
                    if (axisStrings != null) {
                        index = axisStrings.size() - 1;
                        xAxisSpinner.setSelection(index);
                    }
                }

                type = this.getAxisStringFromDeviceAndType(mJoystick.getYAxisDevice(), mJoystick.getYAxisType());
                if (type != null) {
                    index = this.getSpinnerPositionFromAxisString(type);
                    yAxisSpinner.setSelection(index);
                } else {
                    List<String> axisStrings = this.getAxisesStringList();
                    if (axisStrings != null) {
                        index = axisStrings.size() - 1;
                        yAxisSpinner.setSelection(index);
                    }
                }

                RadioButton buttonMode = (RadioButton) view.findViewById(ViewIds.button_mode_radio);

                View.OnClickListener listener = (v) -> onButtonModeClicked(buttonMode, this, view, mJoystick, v);

                buttonMode.setOnClickListener(listener);


                RadioButton axisMode = (RadioButton) view.findViewById(ViewIds.axis_mode_radio);

                listener = (v) -> onAxisModeClicked(axisMode, this, view, mJoystick, v);

                axisMode.setOnClickListener(listener);

                // Each label shows the current down input for its index, or "empty", and opens the
                // picker for that index.
                TextView input0View = (TextView) view.findViewById(ViewIds.down_input_0);
                List<BaseInput> downInputList = mJoystick.getDownInputList$core_release();
                String text;
                BaseInput baseInput;
                if (downInputList == null || (baseInput = CollectionsKt.getOrNull(downInputList, 0)) == null
                        || (text = baseInput.toString()) == null) {
                    text = "empty";
                }
                input0View.setText(text);

                listener = v -> pickDownInput0(this, mJoystick, v);
                input0View.setOnClickListener(listener);

                TextView input1View = (TextView) view.findViewById(ViewIds.down_input_1);
                downInputList = mJoystick.getDownInputList$core_release();
                if (downInputList == null || (baseInput = CollectionsKt.getOrNull(downInputList, 1)) == null
                        || (text = baseInput.toString()) == null) {
                    text = "empty";
                }
                input1View.setText(text);

                listener = v -> pickDownInput1(this, mJoystick, v);
                input1View.setOnClickListener(listener);

                TextView input2View = (TextView) view.findViewById(ViewIds.down_input_2);
                downInputList = mJoystick.getDownInputList$core_release();
                if (downInputList == null || (baseInput = CollectionsKt.getOrNull(downInputList, 2)) == null
                        || (text = baseInput.toString()) == null) {
                    text = "empty";
                }
                input2View.setText(text);

                listener = v -> pickDownInput2(this, mJoystick, v);
                input2View.setOnClickListener(listener);

                TextView input3View = (TextView) view.findViewById(ViewIds.down_input_3);
                downInputList = mJoystick.getDownInputList$core_release();
                text = "empty";
                if (downInputList != null) {
                    baseInput = CollectionsKt.getOrNull(downInputList, 3);
                    if (baseInput != null) {
                        String name = baseInput.toString();
                        if (name != null) {
                            text = name;
                        }
                    }
                }
                input3View.setText(text);

                listener = it -> pickDownInput3(this, mJoystick, it);
                input3View.setOnClickListener(listener);

                // Checks the radio that matches the stored type. Any value other than "button"
                // shows as axis mode.
                if (Intrinsics.areEqual(mJoystick.getInputType(), "button")) {
                    buttonMode.setChecked(true);
                } else {
                    axisMode.setChecked(true);
                }

                // setChecked does not fire the click listeners, so the panels are set here from
                // the checked state before the position and size fields are filled.
                this.setInputMode(buttonMode.isChecked(), view, mJoystick);
                this.loadPositionValues(view);
                this.loadSizeValues(view);
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            // The map and list start empty and are handed to the dialog. initAxisInputs receives
            // them only when a context exists; otherwise they stay empty.
            View view = inflater.inflate(LayoutIds.joystick_editor_dialog, container, false);
            // Prepares the size and position controls on the inflated view. onViewCreated later
            // loads their values from the control.
            this.setupSizeControls(view);
            this.setupPositionControls(view);
            HashMap<String, BaseInput> axisMap = new HashMap<>();
            this.setAxisInputMap(axisMap);
            ArrayList<String> axisStrList = new ArrayList<>();
            this.setAxisesStringList(axisStrList);
            Context context = this.getContext();
            if (context == null) {
                return view;
            } else {
                ControlSettingsDialog.Companion.initAxisInputs(context, axisMap, axisStrList, false);
                return view;
            }
        }

        public static final class Companion {
            private Companion() {
            }

            /**
             * The control is passed through setControl,
             * not through the argument Bundle, which stays empty.
             */
            public final JoystickView.JoystickEditorDialog create(RatioControlView mControl) {
                Bundle args = new Bundle();
                JoystickView.JoystickEditorDialog dialog = new JoystickView.JoystickEditorDialog();
                dialog.setArguments(args);
                dialog.setStyle(DialogFragment.STYLE_NORMAL, StyleRes.control_dialog);
                // The control is set before the dialog is returned so that onViewCreated can read
                // it through getControl.
                dialog.setControl(mControl);
                return dialog;
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }
}
