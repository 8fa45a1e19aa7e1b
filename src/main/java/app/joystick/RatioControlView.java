/*
 * Places input controls on a parent MRatioLayout, with each control's position and size stored as
 * fractions of that layout. It turns control activity into reports sent through static senders
 * that every instance shares. Edit mode is decided by the parent. In edit mode, touches drag the
 * control, a dashed frame and a settings icon are drawn, and the one static EditModeListener hears
 * about drags and icon taps. Inputs go through sendInputs, which inserts a release before a
 * repeated press, and then through sendInput, which routes each input by its type to one sender;
 * dispatchAxisInput scales a value in [-1, 1] into a sender field. The nested
 * ControlSettingsDialog edits position, size and a button's down/up input lists, and opens a chain
 * of selector dialogs that each hand back a down/up pair through GetInputsListener.
 */
package app.joystick;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;
import app.crypto.BitmapUtils;
import base.BaseDialogFragment;
import app.gamepad.BaseInput;
import app.gamepad.CameraInput;
import app.gamepad.ConsumerDeviceInput;
import app.gamepad.DelayInput;
import app.gamepad.DeviceCommandSender;
import app.gamepad.EmptyInput;
import app.gamepad.GamePadInput;
import app.gamepad.HelperDeviceInput;
import app.gamepad.JoystickStateSender;
import app.gamepad.KeyComboSender;
import app.gamepad.KeyboardEvent;
import app.gamepad.KeyboardSender;
import app.gamepad.MouseButtonInput;
import app.gamepad.SystemKeySender;
import app.gamepad.TrackPadSender;
import app.gamepad.X360Report;
import app.gamepad.Xbox360Input;
import app.layout.RemoteControlDialog;

import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MultiSlider;
import com.zenrimex.layout.FunctionKeys;
import com.zenrimex.layout.NumericKeypad;
import com.zenrimex.layout.TypewriterKeyboard;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.xmlpull.v1.XmlSerializer;

/**
 * Extends ViewGroup but positions no children itself. The control's own bounds come only from
 * applyRatioLayout, which is reached through refreshLayout and through edit-mode dragging.
 */
public class RatioControlView extends ViewGroup {
    /**
     * One listener serves every control and is set through Companion. While it is null, drag and
     * icon-tap events are consumed but reported to nobody.
     */
    private static EditModeListener editModeListener;
    /**
     * Filled once by Companion.initVibration. It stays null until then, and vibrate does nothing
     * while it is null.
     */
    private static Vibrator vibrator;
    /**
     * The overlay paint, icon and rectangle are created lazily by the first edit-mode draw and
     * then reused by every instance. Changing one of them changes the overlay of all controls.
     */
    private static Paint overlayPaint;
    private static Bitmap overlayIcon;
    private static RectF overlayRect;
    public static final Companion Companion = new Companion();
    /**
     * The senders are static, so every control instance calls the same keyboard, gamepad,
     * joystick, pointer, helper, combo and camera sender objects.
     */
    private static final KeyboardSender keyboardSender = new KeyboardSender(true);
    private static final DeviceCommandSender cameraSender = new DeviceCommandSender();
    private static X360Report gamepadSender = new X360Report();
    private static JoystickStateSender axisSender = new JoystickStateSender();
    private static TrackPadSender trackPadSender = new TrackPadSender();
    private static final SystemKeySender helperSender = new SystemKeySender();
    private static final KeyComboSender consumerSender = new KeyComboSender();
    /**
     * Read by vibrate and replaced on each initVibration call; it starts true.
     */
    private static boolean vibrationEnabled = true;
    /**
     * Set by allocateId or by its setter; in this class it is only stored and returned.
     */
    private int controlId;
    /**
     * View-local point where an edit-mode drag began, or -1 when no drag is under way.
     * dispatchTouchEvent subtracts it so that the control keeps the same grab point under the
     * finger instead of jumping its corner to the pointer.
     */
    private float touchStartX = -1.0f;
    private float touchStartY = -1.0f;
    // Position and size as fractions of the parent layout
    private float mx;
    private float my;
    /**
     * Width and height fractions of the parent. Nothing here clamps them, so a value above 1 lays
     * the control out larger than its parent.
     */
    private float mWidth;
    private float mHeight;

    /**
     * The defaults place the control at the parent's top-left corner, a tenth of its width and
     * height. Clipping of children is turned off, so children may draw past the control's bounds.
     */
    public RatioControlView(Context context) {
        super(context);
        setClipChildren(false);
        mx = 0.0f;
        my = 0.0f;
        mWidth = 0.1f;
        mHeight = 0.1f;
    }

    /**
     * Takes the fractions as given without range checks; applyRatioLayout shows how they become
     * pixels.
     */
    public RatioControlView(Context context, float mx, float my, float mWidth, float mHeight) {
        super(context);
        setClipChildren(false);
        this.mx = mx;
        this.my = my;
        this.mWidth = mWidth;
        this.mHeight = mHeight;
    }

    // The upper right quarter of the control holds the settings icon in edit mode
    private boolean isInIconArea(float x, float y) {
        // Uses integer halves: for a 101-pixel-wide control, 101 / 2 is 50, so the icon area
        // starts at x > 50.
        return x > getWidth() / 2 && y < getHeight() / 2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the frame and the icon land on top of them.
        super.dispatchDraw(canvas);
        // isEditable looks up the parent on every frame. Outside edit mode only the children are
        // drawn.
        if (isEditable()) {
            // Dashed frame and settings icon shown while editing
            Paint paint = overlayPaint;
            // The paint is built once: white (-1 is 0xFFFFFFFF as ARGB), a 3-pixel stroke, and
            // dashes 8 pixels on and 8 off with a phase of 1.
            if (paint == null) {
                paint = new Paint();
                paint.setColor(-1);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.0f);
                paint.setPathEffect(new DashPathEffect(new float[]{8.0f, 8.0f}, 1.0f));
            }
            overlayPaint = paint;
            // Insetting by 2 pixels keeps the whole 3-pixel stroke, which is centred on the line
            // and spreads 1.5 pixels each way, inside the canvas instead of being cut at the
            // edges.
            canvas.drawRect(2.0f, 2.0f, canvas.getWidth() - 2, canvas.getHeight() - 2, paint);
            if (overlayIcon == null) {
                // Loaded from resources the first time it is needed. If the load returns null, the
                // icon is skipped and the load is tried again on the next draw.
                overlayIcon = BitmapUtils.INSTANCE.getBitmap(getContext(), DrawableRes.control_settings);
            }
            if (overlayRect == null) {
                overlayRect = new RectF();
            }
            RectF rect = overlayRect;
            if (rect != null) {
                // This is the upper-right quarter, the same region isInIconArea tests. The drawn
                // icon therefore marks exactly where a touch counts as an icon tap.
                rect.set(canvas.getWidth() / 2, 0.0f, canvas.getWidth(), canvas.getHeight() / 2);
            }
            Bitmap icon = overlayIcon;
            RectF iconRect = overlayRect;
            // Guards against a failed bitmap load; the frame is still drawn in that case.
            if (icon != null && iconRect != null) {
                canvas.drawBitmap(icon, null, iconRect, null);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // In edit mode every event is consumed here and never reaches children or the normal touch
        // path. Outside edit mode, dispatch is left to ViewGroup unchanged.
        if (isEditable()) {
            if (event == null) {
                return true;
            }
            // ACTION_DOWN outside the icon area records the grab point. MOVE repositions the
            // control, UP and CANCEL end the gesture, and any other action, such as a second
            // pointer going down, is consumed and ignored.
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN) {
                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        // Only moves that follow a down outside the icon area drag the control,
                        // because the -1 sentinel fails this test.
                        if (touchStartX > 0.0f && touchStartY > 0.0f) {
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();
                            ViewParent parent = getParent();
                            ViewGroup layout;
                            // Dragging needs the parent to be an MRatioLayout, since the stored
                            // position is a fraction of that parent's size.
                            if (parent instanceof MRatioLayout) {
                                layout = (MRatioLayout) parent;
                            } else {
                                layout = null;
                            }
                            if (layout == null) {
                                return super.onTouchEvent(event);
                            }
                            int[] location = {0, 0};
                            layout.getLocationInWindow(location);
                            // The raw pointer minus the grab offset gives the control's new left
                            // edge. Subtracting the parent's window origin makes it relative to
                            // the parent, and dividing by the parent's size turns it into a
                            // fraction. Example: parent at window x 100 and 1000 pixels wide,
                            // control grabbed 40 pixels into it, pointer at raw x 640: mx = (640 -
                            // 40 - 100) / 1000 = 0.5.
                            mx = (rawX - touchStartX - location[0]) / layout.getWidth();
                            my = (rawY - touchStartY - location[1]) / layout.getHeight();
                            // Lays the control out at once instead of waiting for a layout pass of
                            // the parent, so the control follows the finger during the move.
                            applyRatioLayout(layout.getWidth(), layout.getHeight());
                            EditModeListener listener = editModeListener;
                            if (listener == null) {
                                return true;
                            }
                            // Called once for each move that repositioned the control, after the
                            // new bounds have been applied.
                            listener.onControlDragged(event);
                        }
                        return true;
                    }
                    // CANCEL falls through to the same handling as UP. Any other action ends up
                    // consumed with no effect.
                    if (action != MotionEvent.ACTION_CANCEL) {
                        return true;
                    }
                }
                // No drag was started: the touch began in the icon area
                if (touchStartX < 0.0f || touchStartY < 0.0f) {
                    EditModeListener listener = editModeListener;
                    if (listener != null) {
                        // A tap that began in the icon area reports this control when it lifts or
                        // is cancelled. A drag that ends reports nothing here, because its offsets
                        // are positive.
                        listener.onControlReleased(this);
                    }
                }
                // Resetting to the sentinel means a later move without a fresh down does not drag
                // the control.
                touchStartY = -1.0f;
                touchStartX = -1.0f;
            } else if (!isInIconArea(event.getX(), event.getY())) {
                touchStartX = event.getX();
                touchStartY = event.getY();
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * These oddly named accessors expose the stored id and fractions unchanged; their setters
     * follow further down.
     */
    public final int getId$core_release() {
        return controlId;
    }

    public final float getMHeight$core_release() {
        return mHeight;
    }

    public final float getMWidth$core_release() {
        return mWidth;
    }

    public final float getMx$core_release() {
        return mx;
    }

    public final float getMy$core_release() {
        return my;
    }

    /**
     * Edit mode is decided entirely by the parent. It is true only when the parent is an
     * MRatioLayout whose isDeferredLoad() returns true, so a detached control is never editable.
     */
    public final boolean isEditable() {
        ViewParent parent = getParent();
        MRatioLayout layout;
        if (parent instanceof MRatioLayout) {
            layout = (MRatioLayout) parent;
        } else {
            layout = null;
        }
        return layout == null ? false : layout.isDeferredLoad();
    }

    /**
     * Converts the fractions to pixel bounds inside a parent of the given size. Each product is
     * truncated on its own, so right is the truncated left plus the truncated width. Example: a
     * 1000x500 parent with mx 0.2, my 0.1, mWidth 0.3 and mHeight 0.4 gives left 200, top 50,
     * right 500 and bottom 250.
     */
    public void applyRatioLayout(int width, int height) {
        float w = width;
        float left = mx;
        float h = height;
        float top = my;
        layout((int) (w * left), (int) (h * top), (int) (mWidth * w) + (int) (w * left), (int) (top * h) + (int) (h * mHeight));
    }

    /**
     * Lays the control out again from its current fractions, and does nothing when it is not
     * attached to an MRatioLayout. The parent's size is read as it stands, so a parent not yet
     * measured gives zero-sized bounds.
     */
    public final void refreshLayout() {
        ViewParent parent = getParent();
        ViewGroup layout;
        if (parent instanceof MRatioLayout) {
            layout = (MRatioLayout) parent;
        } else {
            layout = null;
        }
        if (layout != null) {
            applyRatioLayout(layout.getWidth(), layout.getHeight());
        }
    }

    /**
     * Device 0 sets an absolute pointer coordinate, device 2 a joystick axis, and device 9 a
     * controller stick or trigger. Any other device, and any axis id without a case, is ignored.
     * The value is expected in [-1, 1]. Beyond that range the short casts wrap: 1.5 gives 49150,
     * which is stored as -16386.
     */
    public final void dispatchAxisInput(int device, int axisId, float value) {
        if (device != 0) {
            if (device != 2) {
                if (device == 9) {
                    // Ids 1 to 6 are the plain mappings and 7 to 12 the inverted ones, matching
                    // the pairs initAxisInputs lists for device 9. Stick Y (ids 4 and 6) is
                    // negated in the plain case and passed through in the inverted one.
                    switch (axisId) {
                        case 1:
                            // Trigger mapping: -1 gives 1, 0 gives 128 and 1 gives 255. The byte
                            // cast keeps those 8 bits, so 128 and above arrive as negative bytes;
                            // 255, for example, arrives as -1.
                            gamepadSender.setLeftTrigger((byte) (int) (value * 127 + 128));
                            return;
                        case 2:
                            gamepadSender.setRightTrigger((byte) (int) (value * 127 + 128));
                            return;
                        case 3:
                            // Stick mapping: -1 gives -32767 and 1 gives 32767, truncated toward
                            // zero, so 0.5 gives 16383.
                            gamepadSender.setLeftStickX((short) (int) (value * 32767));
                            return;
                        case 4:
                            // Y is negated, so a value of 1 gives -32767.
                            gamepadSender.setLeftStickY((short) (int) (-value * 32767));
                            return;
                        case 5:
                            gamepadSender.setRightStickX((short) (int) (value * 32767));
                            return;
                        case 6:
                            gamepadSender.setRightStickY((short) (int) (-value * 32767));
                            return;
                        case 7:
                            // Inverted trigger: a value of 1 gives -127 + 128 = 1, and a value of
                            // -1 gives 255.
                            gamepadSender.setLeftTrigger((byte) (int) (-value * 127 + 128));
                            return;
                        case 8:
                            gamepadSender.setRightTrigger((byte) (int) (-value * 127 + 128));
                            return;
                        case 9:
                            gamepadSender.setLeftStickX((short) (int) (-value * 32767));
                            return;
                        case 10:
                            gamepadSender.setLeftStickY((short) (int) (value * 32767));
                            return;
                        case 11:
                            gamepadSender.setRightStickX((short) (int) (-value * 32767));
                            return;
                        case 12:
                            gamepadSender.setRightStickY((short) (int) (value * 32767));
                            return;
                        default:
                            return;
                    }
                }
            } else {
                // Joystick axes: ids 2 to 7 and 14 to 15 pass the value through, while ids 8 to 13
                // and 16 to 17 negate it. This is the same split Companion.convertAxisValue uses.
                switch (axisId) {
                    case 2:
                        axisSender.setAxisZ((short) (int) (value * 32767));
                        return;
                    case 3:
                        axisSender.setAxisRz((short) (int) (value * 32767));
                        return;
                    case 4:
                        axisSender.setAxisX((short) (int) (value * 32767));
                        return;
                    case 5:
                        axisSender.setAxisY((short) (int) (value * 32767));
                        return;
                    case 6:
                        axisSender.setAxisRx((short) (int) (value * 32767));
                        return;
                    case 7:
                        axisSender.setAxisRy((short) (int) (value * 32767));
                        return;
                    case 8:
                        axisSender.setAxisZ((short) (int) (-value * 32767));
                        return;
                    case 9:
                        axisSender.setAxisRz((short) (int) (-value * 32767));
                        return;
                    case 10:
                        axisSender.setAxisX((short) (int) (-value * 32767));
                        return;
                    case 11:
                        axisSender.setAxisY((short) (int) (-value * 32767));
                        return;
                    case 12:
                        axisSender.setAxisRx((short) (int) (-value * 32767));
                        return;
                    case 13:
                        axisSender.setAxisRy((short) (int) (-value * 32767));
                        return;
                    case 14:
                        axisSender.setAxisSlider1((short) (int) (value * 32767));
                        return;
                    case 15:
                        axisSender.setAxisSlider2((short) (int) (value * 32767));
                        return;
                    case 16:
                        axisSender.setAxisSlider1((short) (int) (-value * 32767));
                        return;
                    case 17:
                        axisSender.setAxisSlider2((short) (int) (-value * 32767));
                        return;
                    default:
                        return;
                }
            }
        } else {
            // Absolute mouse position, mapped from [-1, 1] to [0, 65535]
            switch (axisId) {
                case 14:
                    // Worked values: -1 gives 0, 0 gives 32767 (32767.5 truncated) and 1 gives
                    // 65535. The sum is computed in double and then cast to int.
                    trackPadSender.setX((int) ((value + 1) / 2.0 * 65535));
                    return;
                case 15:
                    trackPadSender.setY((int) ((value + 1) / 2.0 * 65535));
                    return;
                case 16:
                    // The inverted form flips the range with 1 - value, so a value of 1 gives 0
                    // and -1 gives 65535.
                    trackPadSender.setX((int) ((1 - value) / 2.0 * 65535));
                    return;
                case 17:
                    trackPadSender.setY((int) ((1 - value) / 2.0 * 65535));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Left empty, so this group never positions its children. The control's own bounds come from
     * applyRatioLayout instead.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Sends each input in list order through sendInput; a null list sends nothing.
     */
    public final void sendInputs(List<? extends BaseInput> actions) {
        if (actions == null) {
            return;
        }
        // Presses that are still held; pressing one again releases it first
        ArrayList<BaseInput> possibleReleaseKeys = new ArrayList<>();
        // Example: [key A down, key B down, key A down] sends A down, B down, then A up and A
        // down. The first A stays recorded, so a fourth A down would again be preceded by A up.
        for (BaseInput action : actions) {
            BaseInput release = null;
            for (BaseInput held : possibleReleaseKeys) {
                // Keyboard entries match on action and value only; no subtype is compared.
                if (held instanceof KeyboardEvent && action instanceof KeyboardEvent) {
                    KeyboardEvent heldKey = (KeyboardEvent) held;
                    int heldAction = heldKey.getAction();
                    KeyboardEvent key = (KeyboardEvent) action;
                    if (heldAction == key.getAction() && heldKey.getValue() == key.getValue()) {
                        release = new KeyboardEvent(1, key.getValue());
                        break;
                    }
                }
                // Gamepad entries must also share the subtype. A keyboard pair that did not match
                // above reaches this test and is skipped by its instanceof checks.
                if (!(held instanceof GamePadInput) || !(action instanceof GamePadInput) || held.getSubType() != action.getSubType()) {
                    continue;
                }
                GamePadInput input0 = (GamePadInput) held;
                int action0 = input0.getAction();
                GamePadInput input1 = (GamePadInput) action;
                if (action0 == input1.getAction() && input0.getValue() == input1.getValue()) {
                    // The synthesized release keeps the subtype and value of the repeated input
                    // and uses action 1.
                    release = new GamePadInput(action.getSubType(), 1, input1.getValue());
                    break;
                }
            }
            if (release != null) {
                sendInput(release);
            } else if (action instanceof KeyboardEvent ? ((KeyboardEvent) action).getAction() == 0
                    : action instanceof GamePadInput && action.getSubType() == 1 && ((GamePadInput) action).getAction() == 0) {
                possibleReleaseKeys.add(action);
            }
            // The input itself is always sent, right after any release made for it.
            sendInput(action);
        }
    }

    /**
     * Routes by getType(): 0 MouseButtonInput to trackPadSender, 1 KeyboardEvent to
     * keyboardSender, 2 GamePadInput to axisSender, 3 HelperDeviceInput to helperSender, 4
     * ConsumerDeviceInput to consumerSender, 5 CameraInput to cameraSender, 7 DelayInput to a
     * sleep, and 9 Xbox360Input to gamepadSender. Any other type, or an object of the wrong class
     * for its type, sends nothing.
     */
    public final void sendInput(BaseInput input) {
        try {
            int device = input.getType();
            if (device != 0) {
                if (device != 1) {
                    if (device != 2) {
                        if (device != 3) {
                            if (device != 4) {
                                if (device != 5) {
                                    if (device != 7) {
                                        if (device == 9 && input instanceof Xbox360Input) {
                                            gamepadSender.handleInput((Xbox360Input) input);
                                        }
                                    } else if (input instanceof DelayInput) {
                                        // Sleeps on the calling thread for the input's delay,
                                        // which holds up every input after it in the same list.
                                        // Called on the UI thread, it blocks that thread for the
                                        // whole delay.
                                        Thread.sleep(((DelayInput) input).getDelayMs());
                                    }
                                } else if (input instanceof CameraInput) {
                                    cameraSender.sendInput((CameraInput) input);
                                }
                            } else if (input instanceof ConsumerDeviceInput) {
                                consumerSender.sendKeyCombo((ConsumerDeviceInput) input);
                            }
                        } else if (input instanceof HelperDeviceInput) {
                            helperSender.sendCode((HelperDeviceInput) input);
                        }
                    } else if (input instanceof GamePadInput) {
                        axisSender.handleInput((GamePadInput) input);
                    }
                } else if (input instanceof KeyboardEvent) {
                    keyboardSender.handleInput((KeyboardEvent) input);
                }
            } else if (input instanceof MouseButtonInput) {
                trackPadSender.handleInput((MouseButtonInput) input);
            }
        } catch (InterruptedException e) {
            // InterruptedException is rethrown unchecked through sneakyThrow, so callers receive
            // it without declaring a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Builds one list position by position from two parallel lists, stopping at the shorter one.
     * Wherever the press entry is an EmptyInput, the release entry at that index is used instead.
     * Example: press [A down, Empty] and release [A up, helper 1] send A down and then helper 1.
     * The merged list then goes through sendInputs, so the repeat rule applies to it.
     */
    public final void sendInputPair(List<? extends BaseInput> pressActions, List<? extends BaseInput> releaseActions) {
        ArrayList<BaseInput> actions = new ArrayList<>();
        int count = pressActions.size() <= releaseActions.size() ? pressActions.size() : releaseActions.size();
        for (int i = 0; i < count; i++) {
            actions.add(pressActions.get(i) instanceof EmptyInput ? releaseActions.get(i) : pressActions.get(i));
        }
        sendInputs(actions);
    }

    /**
     * Writes nothing in this class.
     */
    public void saveToXml(File savePath, XmlSerializer xmlSerializer) throws IOException {
    }

    public final void setId$core_release(int id) {
        controlId = id;
    }

    public final void setMHeight$core_release(float height) {
        mHeight = height;
    }

    public final void setMWidth$core_release(float width) {
        mWidth = width;
    }

    public final void setMx$core_release(float x) {
        mx = x;
    }

    public final void setMy$core_release(float y) {
        my = y;
    }

    /**
     * Does nothing in this class.
     */
    public void attachFragmentManager(FragmentManager fragmentManager) {
    }

    /**
     * Takes the layout's current counter as this control's id and advances the counter by one: a
     * counter of 5 gives id 5 and leaves 6. Every call allocates a new id, even for a control that
     * already has one.
     */
    public final void allocateId(MRatioLayout mRatioLayout) {
        mRatioLayout.setCurrentControlID((controlId = mRatioLayout.getCurrentControlID()) + 1);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast happens at run time and the original
        // exception propagates. The declared return type only lets callers write throw in front of
        // the call.
        throw (T) thrown;
    }

    /**
     * Callbacks from edit-mode touches. onControlDragged fires on each move that changed the
     * position. onControlReleased fires when a touch that began in the icon area lifts or is
     * cancelled.
     */
    public interface EditModeListener {
        void onControlReleased(RatioControlView control);

        void onControlDragged(MotionEvent event);

        void onControlChanged(RatioControlView control);
    }

    /**
     * Holds a button's inputs as two index-aligned lists, where entry i of the up list pairs with
     * entry i of the down list, plus an optional script. InputListAdapter edits the returned lists
     * in place, so implementations must return mutable lists that are the ones the button keeps.
     */
    public interface ButtonConfig {
        List<BaseInput> getDownInputs();

        String getScript();

        List<BaseInput> getUpInputs();

        void setScript(String script);
    }

    /**
     * Settings dialog for one control. The position and size sliders write straight into the
     * control's fractions and refresh it, so edits take effect while the dialog is open. The load
     * methods do nothing until setControl has supplied a control.
     */
    public static class ControlSettingsDialog extends BaseDialogFragment {
        public static final Companion Companion = new Companion();
        private RatioControlView control;
        /**
         * Maps an axis display string to its input, whose type is the device and whose subtype is
         * the axis. It is paired with axisesStringList, which keeps the display order that spinner
         * positions index.
         */
        private Map<String, ? extends BaseInput> axisInputMap;
        private List<String> axisesStringList;
        private RecyclerView inputsRecycler;
        private InputListAdapter inputsAdapter;

        /**
         * Radio-button handlers: only the checked button acts, so the unchecked call of the pair
         * changes nothing.
         */
        private static void showKeyStrokes(View view, CompoundButton button, boolean isChecked) {
            if (isChecked) {
                view.findViewById(ViewIds.keyStrokes).setVisibility(View.VISIBLE);
                view.findViewById(ViewIds.script).setVisibility(View.GONE);
            }
        }

        private static void showScript(View view, CompoundButton button, boolean isChecked) {
            if (isChecked) {
                view.findViewById(ViewIds.keyStrokes).setVisibility(View.GONE);
                view.findViewById(ViewIds.script).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Binds both sliders to a 0 to 100 percent range. A change made by the user also writes
         * the number into the matching field. Any change, whether by the user or by code, sets the
         * fraction to progress / 100 and lays the control out again, so 37 gives mx 0.37.
         */
        public final void setupPositionControls(View view) {
            SeekBar xSeekBar = (SeekBar) view.findViewById(ViewIds.xSeekBar);
            SeekBar ySeekBar = (SeekBar) view.findViewById(ViewIds.ySeekBar);
            xSeekBar.setMax(100);
            ySeekBar.setMax(100);
            xSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A callback arriving after the dialog's view is gone does nothing.
                    View root = ControlSettingsDialog.this.getView();
                    if (root != null) {
                        if (fromUser) {
                            ((EditText) root.findViewById(ViewIds.xEdit)).setText(String.valueOf(progress));
                        }
                        RatioControlView control = getControl();
                        if (control != null) {
                            control.setMx$core_release(progress / 100.0f);
                        }
                        RatioControlView current = getControl();
                        if (current != null) {
                            current.refreshLayout();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.xEdit)).addTextChangedListener(new RatioTextWatcher(xSeekBar));
            ySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (ControlSettingsDialog.this.getView() != null) {
                        if (fromUser) {
                            ((EditText) view.findViewById(ViewIds.yEdit)).setText(String.valueOf(progress));
                        }
                        RatioControlView control = getControl();
                        if (control != null) {
                            control.setMy$core_release(progress / 100.0f);
                        }
                        RatioControlView current = getControl();
                        if (current != null) {
                            current.refreshLayout();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.yEdit)).addTextChangedListener(new RatioTextWatcher(ySeekBar));
        }

        /**
         * Follows the same scheme as setupPositionControls for width and height: progress 25 sets
         * mWidth to 0.25, so the control spans a quarter of the parent's width.
         */
        public final void setupSizeControls(View view) {
            SeekBar widthSeekBar = (SeekBar) view.findViewById(ViewIds.widthSeekBar);
            SeekBar heightSeekBar = (SeekBar) view.findViewById(ViewIds.heightSeekBar);
            widthSeekBar.setMax(100);
            heightSeekBar.setMax(100);
            widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (ControlSettingsDialog.this.getView() != null) {
                        if (fromUser) {
                            ((EditText) view.findViewById(ViewIds.widthEdit)).setText(String.valueOf(progress));
                        }
                        RatioControlView control = getControl();
                        if (control != null) {
                            control.setMWidth$core_release(progress / 100.0f);
                        }
                        RatioControlView current = getControl();
                        if (current != null) {
                            current.refreshLayout();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.widthEdit)).addTextChangedListener(new RatioTextWatcher(widthSeekBar));
            heightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    View root = ControlSettingsDialog.this.getView();
                    if (root != null) {
                        if (fromUser) {
                            ((EditText) root.findViewById(ViewIds.heightEdit)).setText(String.valueOf(progress));
                        }
                        RatioControlView control = getControl();
                        if (control != null) {
                            control.setMHeight$core_release(progress / 100.0f);
                        }
                        RatioControlView current = getControl();
                        if (current != null) {
                            current.refreshLayout();
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            ((EditText) view.findViewById(ViewIds.heightEdit)).addTextChangedListener(new RatioTextWatcher(heightSeekBar));
        }

        /**
         * Shows the current fractions as whole percents, truncating, so mx 0.237 shows 23. If the
         * listeners from setupPositionControls are already attached and the bar's value changes,
         * setProgress calls them with fromUser false, which writes 0.23 back into mx. The SeekBar
         * clamps a fraction above 1 to 100 and a negative one to 0.
         */
        public final void loadPositionValues(View view) {
            RatioControlView control = this.control;
            if (control != null) {
                SeekBar xSeekBar = (SeekBar) view.findViewById(ViewIds.xSeekBar);
                SeekBar ySeekBar = (SeekBar) view.findViewById(ViewIds.ySeekBar);
                EditText xEdit = (EditText) view.findViewById(ViewIds.xEdit);
                EditText yEdit = (EditText) view.findViewById(ViewIds.yEdit);
                float x = control.getMx$core_release();
                float percent = 100;
                int xProgress = (int) (x * percent);
                xSeekBar.setProgress(xProgress);
                xEdit.setText(String.valueOf(xProgress));
                int yProgress = (int) (control.getMy$core_release() * percent);
                ySeekBar.setProgress(yProgress);
                yEdit.setText(String.valueOf(yProgress));
            }
        }

        /**
         * Does the same as loadPositionValues for width and height, with the same truncation and
         * the same write-back through the listeners.
         */
        public final void loadSizeValues(View view) {
            RatioControlView control = this.control;
            if (control != null) {
                SeekBar widthSeekBar = (SeekBar) view.findViewById(ViewIds.widthSeekBar);
                SeekBar heightSeekBar = (SeekBar) view.findViewById(ViewIds.heightSeekBar);
                EditText widthEdit = (EditText) view.findViewById(ViewIds.widthEdit);
                EditText heightEdit = (EditText) view.findViewById(ViewIds.heightEdit);
                float width = control.getMWidth$core_release();
                float percent = 100;
                int widthProgress = (int) (width * percent);
                widthSeekBar.setProgress(widthProgress);
                widthEdit.setText(String.valueOf(widthProgress));
                int heightProgress = (int) (control.getMHeight$core_release() * percent);
                heightSeekBar.setProgress(heightProgress);
                heightEdit.setText(String.valueOf(heightProgress));
            }
        }

        /**
         * Unchecked cast of the stored wildcard map. Callers that put entries into it must keep
         * every value a BaseInput.
         */
        @SuppressWarnings("unchecked")
        protected final Map<String, BaseInput> getAxisInputMap() {
            return (Map<String, BaseInput>) axisInputMap;
        }

        /**
         * Scans the map for the first entry whose input has the given type and subtype, and
         * returns its display string. It returns null when nothing matches or no map is set. The
         * scan follows the map's own iteration order, so with duplicate pairs the winning string
         * depends on the map. Every call logs at error level.
         */
        public final String getAxisStringFromDeviceAndType(int device, int type) {
            Map<String, ? extends BaseInput> map = axisInputMap;
            String axisString = null;
            if (map != null) {
                for (Map.Entry<String, ? extends BaseInput> entry : map.entrySet()) {
                    BaseInput value = entry.getValue();
                    if (value.getType() == device && value.getSubType() == type) {
                        axisString = entry.getKey();
                        break;
                    }
                }
            }
            Log.e("ds", "getAxisStringFromDeviceAndType " + device + ", " + type + ", " + axisString);
            return axisString;
        }

        protected final List<String> getAxisesStringList() {
            return axisesStringList;
        }

        public final RecyclerView getInputsRecycler() {
            return inputsRecycler;
        }

        public final RatioControlView getControl() {
            return control;
        }

        /**
         * Returns the index of the first equal string, compared with Objects.equals so that null
         * matches null. When nothing matches, the loop runs out and returns the list size, one
         * past the end; for three entries that is 3. With no list it returns 0.
         */
        public final int getSpinnerPositionFromAxisString(String axisString) {
            List<String> list = axisesStringList;
            int position = 0;
            if (list != null) {
                Iterator<String> iterator = list.iterator();
                while (iterator.hasNext() && !Objects.equals(iterator.next(), axisString)) {
                    position++;
                }
            }
            Log.e("ds", "getSpinnerPositionFromAxisString " + axisString + ", " + position);
            return position;
        }

        protected final void setAxisInputMap(Map<String, ? extends BaseInput> map) {
            axisInputMap = map;
        }

        protected final void setAxisesStringList(List<String> list) {
            axisesStringList = list;
        }

        public final void setControl(RatioControlView control) {
            this.control = control;
        }

        /**
         * Does nothing when detached from an activity. The listeners are attached before
         * setChecked, so the initial mode also toggles the visibility of the keystroke list and
         * the script field. The text watcher is attached before setText, so loading the existing
         * script also passes through it.
         */
        public final void setupButtonConfig(View view, RatioControlView.ButtonConfig mButton) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            RadioButton keyStrokeMode = (RadioButton) view.findViewById(ViewIds.keyStrokeMode);
            RadioButton scriptMode = (RadioButton) view.findViewById(ViewIds.scriptMode);
            EditText scriptEdit = (EditText) view.findViewById(ViewIds.script);
            scriptEdit.addTextChangedListener(new ScriptWatcher(mButton));
            scriptMode.setOnCheckedChangeListener((button, isChecked) -> showScript(view, button, isChecked));
            keyStrokeMode.setOnCheckedChangeListener((button, isChecked) -> showKeyStrokes(view, button, isChecked));
            CharSequence script = mButton.getScript();
            if (script == null || script.length() == 0) {
                keyStrokeMode.setChecked(true);
            } else {
                scriptMode.setChecked(true);
                String currentScript = mButton.getScript();
                if (currentScript != null) {
                    scriptEdit.setText(currentScript);
                }
            }
            // The list shown or hidden by the two mode buttons is this same recycler, since both
            // are looked up as ViewIds.keyStrokes.
            RecyclerView recycler = (RecyclerView) view.findViewById(ViewIds.keyStrokes);
            inputsRecycler = recycler;
            if (recycler != null) {
                recycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            }
            RecyclerView recycler1 = inputsRecycler;
            if (recycler1 != null) {
                recycler1.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            }
            // The adapter is rebuilt on each call and reads the button's lists directly, so edits
            // made through its rows land in mButton.
            InputListAdapter adapter = inputsAdapter = new InputListAdapter(mButton);
            RecyclerView recycler2 = inputsRecycler;
            if (recycler2 != null) {
                recycler2.setAdapter(adapter);
            }
        }

        /**
         * Spinner adapter over axis display strings. It greys out and disables entries the given
         * spinners have already chosen. getItem and getItemId return placeholders, so callers must
         * map positions through the list themselves.
         */
        public static final class AxisSpinnerAdapter extends BaseAdapter {
            private Context context;
            private List<String> axisesStringList;
            private List<? extends Spinner> spinners;

            public AxisSpinnerAdapter(Context context, List<String> axisesStringList, List<? extends Spinner> spinners) {
                super();
                this.context = context;
                this.axisesStringList = axisesStringList;
                this.spinners = spinners;
            }

            @Override
            public int getCount() {
                return axisesStringList.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    // Inflated without a parent, so layout params declared on the item layout's
                    // root are not applied. A reused view is only refilled.
                    view = LayoutInflater.from(context).inflate(LayoutIds.list_item_text, null);
                }
                TextView textView = (TextView) view.findViewById(ViewIds.itemText);
                textView.setText(axisesStringList.get(position));
                // The text's enabled state follows isEnabled, so disabled entries look greyed.
                textView.setEnabled(isEnabled(position));
                return view;
            }

            // An axis can be chosen once; the last entry is disabled only when every spinner already uses it
            @Override
            public boolean isEnabled(int position) {
                List<? extends Spinner> spinners = this.spinners;
                boolean notSelected = true;
                boolean selectedByAll = true;
                if (spinners != null) {
                    for (Spinner spinner : spinners) {
                        notSelected &= spinner.getSelectedItemPosition() != position;
                        selectedByAll &= spinner.getSelectedItemPosition() == position;
                    }
                }
                // Example with five entries and spinners on entries 2 and 4: entry 2 is disabled,
                // while entry 4, the last, stays enabled because not every spinner holds it. With
                // no spinner list the loop is skipped, so only the last entry is disabled.
                boolean isLast = position == getCount() - 1;
                return (!isLast || !selectedByAll) && (isLast || notSelected);
            }
        }

        /**
         * Shows one row per down input plus a final add row. Tapping a row opens the input
         * selector for that slot, and the remove icon drops the slot from both lists. Rows read
         * the lists at bind time, so each edit is followed by notifyDataSetChanged.
         */
        public final class InputListAdapter extends RecyclerView.Adapter<InputListAdapter.ViewHolder> {
            private RatioControlView.ButtonConfig buttonConfig;

            public InputListAdapter(RatioControlView.ButtonConfig buttonConfig) {
                super();
                this.buttonConfig = buttonConfig;
            }

            /**
             * The remove icon's tag is its row view, set in onCreateViewHolder, so the adapter
             * position is found from the row rather than from the icon.
             */
            private void onRemoveClicked(View view) {
                Object tag = view.getTag();
                View itemView;
                if (tag instanceof View) {
                    itemView = (View) tag;
                } else {
                    itemView = null;
                }
                if (itemView == null) {
                    return;
                }
                Integer position = null;
                RecyclerView recycler = ControlSettingsDialog.this.getInputsRecycler();
                if (recycler != null) {
                    position = recycler.getChildAdapterPosition(itemView);
                }
                if (position == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                int index = position;
                RatioControlView.ButtonConfig config = getButtonConfig();
                if (config == null) {
                    return;
                }
                List<BaseInput> downInputs = config.getDownInputs();
                RatioControlView.ButtonConfig config1 = getButtonConfig();
                if (config1 == null) {
                    return;
                }
                List<BaseInput> upInputs = config1.getUpInputs();
                // The add row, whose index equals the list size, fails this test and removes
                // nothing. Both lists lose the same index, which keeps them aligned.
                if (index < downInputs.size()) {
                    downInputs.remove(index);
                    upInputs.remove(index);
                    notifyDataSetChanged();
                }
            }

            private void onItemClicked(View view) {
                RecyclerView recycler = ControlSettingsDialog.this.getInputsRecycler();
                Integer position;
                if (recycler == null) {
                    position = null;
                } else {
                    position = recycler.getChildAdapterPosition(view);
                }
                if (position == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The index is fixed when the row is tapped; the selector's later result writes to
                // that slot.
                int index = position;
                DialogFragment selector = InputDevicesSelectorDialog.Companion.newInstance(new InputDevicesSelectorDialog.GetInputsListener() {
                    @Override
                    public void onGetInputs(BaseInput downInput, BaseInput upInput) {
                        RatioControlView.ButtonConfig config = getButtonConfig();
                        if (config == null) {
                            return;
                        }
                        List<BaseInput> downInputs = config.getDownInputs();
                        RatioControlView.ButtonConfig config1 = getButtonConfig();
                        if (config1 == null) {
                            return;
                        }
                        List<BaseInput> upInputs = config1.getUpInputs();
                        // The last row is the "add" row
                        if (index == downInputs.size()) {
                            downInputs.add(downInput);
                            upInputs.add(upInput);
                        } else {
                            // An existing row has its pair replaced in place, and the list lengths
                            // do not change.
                            downInputs.set(index, downInput);
                            upInputs.set(index, upInput);
                        }
                        notifyDataSetChanged();
                    }
                });
                // The selector is shown only while this dialog still has a fragment manager;
                // otherwise the tap does nothing.
                FragmentManager fragmentManager = ControlSettingsDialog.this.getFragmentManager();
                if (fragmentManager != null) {
                    selector.show(fragmentManager, "input_devices_selector_dlg");
                }
            }

            public final RatioControlView.ButtonConfig getButtonConfig() {
                return buttonConfig;
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // The row at index size is the add row, where only the plus icon is visible. Other
                // rows show the down input as text, or the up input when the down slot holds an
                // EmptyInput, as the helper entries below do.
                RatioControlView.ButtonConfig config = buttonConfig;
                if (config != null && config.getDownInputs().size() == position) {
                    holder.getKeyStrokeItem().setVisibility(View.INVISIBLE);
                    holder.getAdd().setVisibility(View.VISIBLE);
                } else {
                    holder.getKeyStrokeItem().setVisibility(View.VISIBLE);
                    holder.getAdd().setVisibility(View.INVISIBLE);
                    RatioControlView.ButtonConfig config1 = buttonConfig;
                    BaseInput input;
                    if (config1 == null) {
                        input = null;
                    } else {
                        input = config1.getDownInputs().get(position);
                    }
                    if (input instanceof EmptyInput) {
                        RatioControlView.ButtonConfig config2 = buttonConfig;
                        input = config2 != null ? config2.getUpInputs().get(position) : null;
                    }
                    // The text comes from the input's toString(); a null input shows as the word
                    // null.
                    holder.getKeyStroke().setText(String.valueOf(input));
                }
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.key_stroke_item, parent, false);
                View remove = view.findViewById(ViewIds.remove);
                // The row view is stored in the icon's tag for onRemoveClicked.
                remove.setTag(view);
                remove.setOnClickListener(v -> onRemoveClicked(v));
                view.setOnClickListener(v -> onItemClicked(v));
                return new ViewHolder(view);
            }

            @Override
            public int getItemCount() {
                // Returns the down list size plus the add row. With no config, the start value of
                // -1 makes the count 0.
                RatioControlView.ButtonConfig config = buttonConfig;
                int count;
                if (config == null) {
                    count = -1;
                } else {
                    count = config.getDownInputs().size();
                }
                count++;
                return count;
            }

            public final class ViewHolder extends RecyclerView.ViewHolder {
                private ImageView add;
                private View keyStrokeItem;
                private TextView keyStroke;

                public ViewHolder(View itemView) {
                    super(itemView);
                    add = (ImageView) itemView.findViewById(ViewIds.add);
                    keyStrokeItem = itemView.findViewById(ViewIds.keyStrokeItem);
                    keyStroke = (TextView) itemView.findViewById(ViewIds.keyStroke);
                }

                public final ImageView getAdd() {
                    return add;
                }

                public final TextView getKeyStroke() {
                    return keyStroke;
                }

                public final View getKeyStrokeItem() {
                    return keyStrokeItem;
                }
            }
        }

        /**
         * Asks for a delay and keeps the result as a DelayInput, which the selector reads from its
         * dismiss listener. Cancel or any other way of closing the dialog leaves input null, and
         * then nothing is reported.
         */
        private static final class DelayInputDialog extends Dialog {
            private BaseInput input;

            public DelayInputDialog(Context context, int theme) {
                super(context, theme);
                // The string is the value of Context.LAYOUT_INFLATER_SERVICE. Without an inflater,
                // the dialog has no content.
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.delay_input_dialog, null);
                    if (view != null) {
                        DelayInputDialog dialog = this;
                        view.findViewById(ViewIds.ok).setOnClickListener(v -> onOkClicked(dialog, view, v));
                        view.findViewById(ViewIds.cancel).setOnClickListener(v -> onCancelClicked(dialog, v));
                        // -1 and -2 are MATCH_PARENT for the width and WRAP_CONTENT for the
                        // height.
                        addContentView(view, new ViewGroup.LayoutParams(-1, -2));
                    }
                }
            }

            /**
             * Empty or non-numeric text, such as 12.5, or a number too large for a long, becomes a
             * delay of 0. The value reaches the selector through its dismiss listener.
             */
            private static void onOkClicked(DelayInputDialog dialog, View contentView, View view) {
                String text = ((EditText) contentView.findViewById(ViewIds.delayTime)).getText().toString();
                long delay;
                try {
                    delay = Long.parseLong(text);
                } catch (NumberFormatException e) {
                    delay = 0L;
                }
                dialog.setInput(new DelayInput(delay));
                dialog.dismiss();
            }

            private static void onCancelClicked(DelayInputDialog dialog, View view) {
                dialog.dismiss();
            }

            public final BaseInput getInput() {
                return input;
            }

            public final void setInput(BaseInput input) {
                this.input = input;
            }
        }

        /**
         * Offers three choices, each a down/up pair of MouseButtonInput. The second argument is 0
         * for down and 1 for up, and the third is 0, 1 or 2 for the left, middle and right
         * buttons. Closing without a choice keeps both inputs null.
         */
        private static final class MouseInputDialog extends Dialog {
            private BaseInput downInput;
            private BaseInput upInput;

            public MouseInputDialog(Context context, int theme) {
                super(context, theme);
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.mouse_input_dialog, null);
                    if (view != null) {
                        MouseInputDialog dialog = this;
                        view.findViewById(ViewIds.leftButton).setOnClickListener(v -> selectLeftButton(dialog, v));
                        view.findViewById(ViewIds.middleButton).setOnClickListener(v -> selectMiddleButton(dialog, v));
                        view.findViewById(ViewIds.rightButton).setOnClickListener(v -> selectRightButton(dialog, v));
                        addContentView(view, new ViewGroup.LayoutParams(-1, -2));
                    }
                }
            }

            private static void selectLeftButton(MouseInputDialog dialog, View view) {
                dialog.downInput = new MouseButtonInput(0, 0, 0);
                dialog.upInput = new MouseButtonInput(0, 1, 0);
                dialog.dismiss();
            }

            private static void selectMiddleButton(MouseInputDialog dialog, View view) {
                dialog.downInput = new MouseButtonInput(0, 0, 1);
                dialog.upInput = new MouseButtonInput(0, 1, 1);
                dialog.dismiss();
            }

            private static void selectRightButton(MouseInputDialog dialog, View view) {
                dialog.downInput = new MouseButtonInput(0, 0, 2);
                dialog.upInput = new MouseButtonInput(0, 1, 2);
                dialog.dismiss();
            }

            public final BaseInput getDownInput() {
                return downInput;
            }

            public final BaseInput getUpInput() {
                return upInput;
            }
        }

        /**
         * Offers helper commands and two key-combo entries. Each helper command has an EmptyInput
         * as its down input and a HelperDeviceInput as its up input, so both the row text and
         * sendInputPair use the up entry in that slot.
         */
        private static final class HelperInputGetterDialog extends Dialog {
            private BaseInput downInput;
            private BaseInput upInput;

            public HelperInputGetterDialog(Context context, int theme) {
                super(context, theme);
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.helper_input_dialog, null);
                    if (view != null) {
                        HelperInputGetterDialog dialog = this;
                        view.findViewById(ViewIds.helperCommand1).setOnClickListener(v -> selectHelperCommand1(dialog, v));
                        view.findViewById(ViewIds.helperCommand2).setOnClickListener(v -> selectHelperCommand2(dialog, v));
                        view.findViewById(ViewIds.helperCommand3).setOnClickListener(v -> selectHelperCommand3(dialog, v));
                        view.findViewById(ViewIds.mediaKey128).setOnClickListener(v -> selectMediaKey128(dialog, v));
                        view.findViewById(ViewIds.webKey1).setOnClickListener(v -> selectWebKey1(dialog, v));
                        view.findViewById(ViewIds.helperCommand6).setOnClickListener(v -> selectHelperCommand6(dialog, v));
                        view.findViewById(ViewIds.helperCommand11).setOnClickListener(v -> selectHelperCommand11(dialog, v));
                        view.findViewById(ViewIds.helperCommand12).setOnClickListener(v -> selectHelperCommand12(dialog, v));
                        view.findViewById(ViewIds.helperCommand4).setOnClickListener(v -> selectHelperCommand4(dialog, v));
                        view.findViewById(ViewIds.helperCommand10).setOnClickListener(v -> selectHelperCommand10(dialog, v));
                        view.findViewById(ViewIds.helperCommand9).setOnClickListener(v -> selectHelperCommand9(dialog, v));
                        view.findViewById(ViewIds.helperCommand13).setOnClickListener(v -> selectHelperCommand13(dialog, v));
                        addContentView(view, new ViewGroup.LayoutParams(-1, -2));
                    }
                }
            }

            private static void selectHelperCommand1(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(1);
                dialog.dismiss();
            }

            private static void selectHelperCommand2(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(2);
                dialog.dismiss();
            }

            private static void selectHelperCommand9(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(9);
                dialog.dismiss();
            }

            private static void selectHelperCommand13(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(13);
                dialog.dismiss();
            }

            private static void selectHelperCommand3(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(3);
                dialog.dismiss();
            }

            /**
             * The down input carries 128 in the first field, and the up input clears both fields
             * to 0.
             */
            private static void selectMediaKey128(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(128, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            /**
             * This entry uses the second field: the down input carries 1, and the up input sets
             * both fields to 0.
             */
            private static void selectWebKey1(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 1);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectHelperCommand6(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(6);
                dialog.dismiss();
            }

            private static void selectHelperCommand11(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(11);
                dialog.dismiss();
            }

            private static void selectHelperCommand12(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(12);
                dialog.dismiss();
            }

            private static void selectHelperCommand4(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(4);
                dialog.dismiss();
            }

            private static void selectHelperCommand10(HelperInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(10);
                dialog.dismiss();
            }

            public final BaseInput getDownInput() {
                return downInput;
            }

            public final BaseInput getUpInput() {
                return upInput;
            }
        }

        /**
         * Key-combo choices. The media entries set one bit, 1 through 64, in the first field, and
         * the web entries set one bit, 2 through 128, in the second; every up input is (0, 0).
         * Helper command 8 is offered here as well, with an EmptyInput as its down input.
         */
        private static final class ConsumerInputGetterDialog extends Dialog {
            private BaseInput downInput;
            private BaseInput upInput;

            public ConsumerInputGetterDialog(Context context, int theme) {
                super(context, theme);
                Object systemService = context.getSystemService("layout_inflater");
                LayoutInflater inflater;
                if (systemService instanceof LayoutInflater) {
                    inflater = (LayoutInflater) systemService;
                } else {
                    inflater = null;
                }
                if (inflater != null) {
                    View view = inflater.inflate(LayoutIds.consumer_input_dialog, null);
                    if (view != null) {
                        ConsumerInputGetterDialog dialog = this;
                        view.findViewById(ViewIds.mediaKey1).setOnClickListener(v -> selectMediaKey1(dialog, v));
                        view.findViewById(ViewIds.mediaKey2).setOnClickListener(v -> selectMediaKey2(dialog, v));
                        view.findViewById(ViewIds.mediaKey4).setOnClickListener(v -> selectMediaKey4(dialog, v));
                        view.findViewById(ViewIds.mediaKey8).setOnClickListener(v -> selectMediaKey8(dialog, v));
                        view.findViewById(ViewIds.mediaKey16).setOnClickListener(v -> selectMediaKey16(dialog, v));
                        view.findViewById(ViewIds.mediaKey32).setOnClickListener(v -> selectMediaKey32(dialog, v));
                        view.findViewById(ViewIds.mediaKey64).setOnClickListener(v -> selectMediaKey64(dialog, v));
                        view.findViewById(ViewIds.helperCommand8).setOnClickListener(v -> selectHelperCommand8(dialog, v));
                        view.findViewById(ViewIds.webKey2).setOnClickListener(v -> selectWebKey2(dialog, v));
                        view.findViewById(ViewIds.webKey4).setOnClickListener(v -> selectWebKey4(dialog, v));
                        view.findViewById(ViewIds.webKey8).setOnClickListener(v -> selectWebKey8(dialog, v));
                        view.findViewById(ViewIds.webKey16).setOnClickListener(v -> selectWebKey16(dialog, v));
                        view.findViewById(ViewIds.webKey32).setOnClickListener(v -> selectWebKey32(dialog, v));
                        view.findViewById(ViewIds.webKey64).setOnClickListener(v -> selectWebKey64(dialog, v));
                        view.findViewById(ViewIds.webKey128).setOnClickListener(v -> selectWebKey128(dialog, v));
                        addContentView(view, new ViewGroup.LayoutParams(-1, -2));
                    }
                }
            }

            private static void selectMediaKey16(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(16, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectMediaKey32(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(32, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectMediaKey64(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(64, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectHelperCommand8(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new EmptyInput();
                dialog.upInput = new HelperDeviceInput(8);
                dialog.dismiss();
            }

            private static void selectWebKey2(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 2);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectWebKey4(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 4);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectMediaKey1(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(1, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectMediaKey2(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(2, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectWebKey8(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 8);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectWebKey16(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 16);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectWebKey32(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 32);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectWebKey64(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 64);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectWebKey128(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(0, 128);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectMediaKey4(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(4, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            private static void selectMediaKey8(ConsumerInputGetterDialog dialog, View view) {
                dialog.downInput = new ConsumerDeviceInput(8, 0);
                dialog.upInput = new ConsumerDeviceInput(0, 0);
                dialog.dismiss();
            }

            public final BaseInput getDownInput() {
                return downInput;
            }

            public final BaseInput getUpInput() {
                return upInput;
            }
        }

        /**
         * A grid of 17 controller buttons. A tap reports a down/up pair to the listener and closes
         * the dialog. The listener lives in a field, not in the arguments bundle, so an instance
         * recreated by the framework has none and reports nothing.
         */
        public static final class X360ButtonInputGetterDialog extends DialogFragment {
            public static final Companion Companion = new Companion();
            private InputDevicesSelectorDialog.GetInputsListener getInputsListener;
            private RecyclerView buttonRecycler;

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                buttonRecycler = (RecyclerView) view.findViewById(ViewIds.buttonList);
                // Three spans with vertical orientation (1).
                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(3, 1);
                RecyclerView recycler = buttonRecycler;
                if (recycler != null) {
                    recycler.setLayoutManager(manager);
                }
                RecyclerView recycler1 = buttonRecycler;
                if (recycler1 != null) {
                    recycler1.setAdapter(new ButtonAdapter());
                }
            }

            public final InputDevicesSelectorDialog.GetInputsListener getGetInputsListener() {
                return getInputsListener;
            }

            public final void setGetInputsListener(InputDevicesSelectorDialog.GetInputsListener listener) {
                getInputsListener = listener;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(LayoutIds.button_input_getter_dialog, container, false);
            }

            public final class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ViewHolder> implements View.OnClickListener {
                public ButtonAdapter() {
                    super();
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                    Button button;
                    String label;
                    switch (position) {
                        case 0:
                            button = holder.getButton();
                            label = "A";
                            break;
                        case 1:
                            button = holder.getButton();
                            label = "B";
                            break;
                        case 2:
                            button = holder.getButton();
                            label = "X";
                            break;
                        case 3:
                            button = holder.getButton();
                            label = "Y";
                            break;
                        case 4:
                            button = holder.getButton();
                            label = "LB";
                            break;
                        case 5:
                            button = holder.getButton();
                            label = "RB";
                            break;
                        case 6:
                            button = holder.getButton();
                            label = "LT";
                            break;
                        case 7:
                            button = holder.getButton();
                            label = "RT";
                            break;
                        case 8:
                            button = holder.getButton();
                            label = "Back";
                            break;
                        case 9:
                            button = holder.getButton();
                            label = "Start";
                            break;
                        case 10:
                            button = holder.getButton();
                            label = "Left Stick";
                            break;
                        case 11:
                            button = holder.getButton();
                            label = "Right Stick";
                            break;
                        case 12:
                            button = holder.getButton();
                            label = "UP";
                            break;
                        case 13:
                            button = holder.getButton();
                            label = "Down";
                            break;
                        case 14:
                            button = holder.getButton();
                            label = "Left";
                            break;
                        case 15:
                            button = holder.getButton();
                            label = "Right";
                            break;
                        case 16:
                            button = holder.getButton();
                            label = "Home";
                            break;
                        default:
                            return;
                    }
                    button.setText(label);
                }

                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.button_item, parent, false);
                    return new ViewHolder(view);
                }

                @Override
                public int getItemCount() {
                    // Must equal the number of labelled positions, 0 to 16.
                    return 17;
                }

                @Override
                public void onClick(View v) {
                    // The button's tag is its row view, set in the ViewHolder, and the adapter
                    // position is found from that row.
                    Object tag = v.getTag();
                    Integer position = null;
                    View itemView;
                    if (tag instanceof View) {
                        itemView = (View) tag;
                    } else {
                        itemView = null;
                    }
                    if (itemView == null) {
                        return;
                    }
                    RecyclerView recycler = buttonRecycler;
                    if (recycler != null) {
                        position = recycler.getChildAdapterPosition(itemView);
                    }
                    // Maps the grid position to the controller button code; the triggers are sent as axes
                    int buttonCode = -1;
                    // With no recycler, the position stays null and nothing is reported.
                    if (position != null) {
                        switch (position) {
                            case 0:
                                buttonCode = 12;
                                break;
                            case 1:
                                buttonCode = 13;
                                break;
                            case 2:
                                buttonCode = 14;
                                break;
                            case 3:
                                buttonCode = 15;
                                break;
                            case 4:
                                buttonCode = 8;
                                break;
                            case 5:
                                buttonCode = 9;
                                break;
                            case 6: {
                                InputDevicesSelectorDialog.GetInputsListener listener = getGetInputsListener();
                                if (listener != null) {
                                    // LT and RT report an axis pair instead of a button: axis 1 or
                                    // 2, with value -1 on press and 0 on release. These axis ids
                                    // match the trigger cases of dispatchAxisInput.
                                    listener.onGetInputs(new Xbox360Input(1, -1), new Xbox360Input(1, 0));
                                }
                                buttonCode = -1;
                                break;
                            }
                            case 7: {
                                InputDevicesSelectorDialog.GetInputsListener listener = getGetInputsListener();
                                if (listener != null) {
                                    listener.onGetInputs(new Xbox360Input(2, -1), new Xbox360Input(2, 0));
                                }
                                buttonCode = -1;
                                break;
                            }
                            case 8:
                                buttonCode = 5;
                                break;
                            case 9:
                                buttonCode = 4;
                                break;
                            case 10:
                                buttonCode = 6;
                                break;
                            case 11:
                                buttonCode = 7;
                                break;
                            case 12:
                                buttonCode = 0;
                                break;
                            case 13:
                                buttonCode = 1;
                                break;
                            case 14:
                                buttonCode = 2;
                                break;
                            case 15:
                                buttonCode = 3;
                                break;
                            case 16:
                                buttonCode = 10;
                                break;
                            default:
                                buttonCode = -1;
                                break;
                        }
                    }
                    if (buttonCode >= 0) {
                        InputDevicesSelectorDialog.GetInputsListener listener = getGetInputsListener();
                        if (listener != null) {
                            // Buttons report Xbox360Input(0, 0, code) on press and (0, 1, code) on
                            // release. For example, B at position 1 gives code 13.
                            listener.onGetInputs(new Xbox360Input(0, 0, buttonCode), new Xbox360Input(0, 1, buttonCode));
                        }
                    }
                    // The dialog closes after every tap, including taps that map to nothing.
                    dismiss();
                }

                public final class ViewHolder extends RecyclerView.ViewHolder {
                    private Button button;

                    public ViewHolder(View itemView) {
                        super(itemView);
                        button = (Button) itemView.findViewById(ViewIds.button);
                        button.setTag(itemView);
                        button.setOnClickListener(ButtonAdapter.this);
                    }

                    public final Button getButton() {
                        return button;
                    }
                }
            }

            public static final class Companion {
                private Companion() {
                }

                public final X360ButtonInputGetterDialog newInstance(InputDevicesSelectorDialog.GetInputsListener listener) {
                    Bundle bundle = new Bundle();
                    X360ButtonInputGetterDialog dialog = new X360ButtonInputGetterDialog();
                    dialog.setArguments(bundle);
                    // Style 0 is DialogFragment.STYLE_NORMAL with the dialog theme. The arguments
                    // bundle stays empty, and the listener is kept only in a field.
                    dialog.setStyle(0, StyleRes.DialogTheme);
                    dialog.setGetInputsListener(listener);
                    return dialog;
                }
            }
        }

        /**
         * A grid of 32 numbered joystick buttons followed by four POV directions. Each tap reports
         * a down/up pair and closes the dialog. Numbered buttons become GamePadInput of subtype 1,
         * the kind whose repeated presses sendInputs tracks.
         */
        public static final class GamepadButtonInputGetterDialog extends DialogFragment {
            public static final Companion Companion = new Companion();
            private InputDevicesSelectorDialog.GetInputsListener getInputsListener;
            private RecyclerView buttonRecycler;
            private ButtonAdapter buttonAdapter;

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                buttonRecycler = (RecyclerView) view.findViewById(ViewIds.buttonList);
                StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(3, 1);
                RecyclerView recycler = buttonRecycler;
                if (recycler != null) {
                    recycler.setLayoutManager(manager);
                }
                ButtonAdapter adapter = buttonAdapter = new ButtonAdapter();
                RecyclerView recycler1 = buttonRecycler;
                if (recycler1 != null) {
                    recycler1.setAdapter(adapter);
                }
            }

            public final InputDevicesSelectorDialog.GetInputsListener getGetInputsListener() {
                return getInputsListener;
            }

            public final RecyclerView getButtonRecycler() {
                return buttonRecycler;
            }

            public final void setGetInputsListener(InputDevicesSelectorDialog.GetInputsListener listener) {
                getInputsListener = listener;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(LayoutIds.button_input_getter_dialog, container, false);
            }

            public final class ButtonAdapter extends RecyclerView.Adapter<ButtonAdapter.ViewHolder> implements View.OnClickListener {
                public ButtonAdapter() {
                    super();
                }

                @Override
                public void onBindViewHolder(ViewHolder holder, int position) {
                    Button button;
                    String label;
                    // 32 numbered buttons followed by the four POV directions
                    if (position < 32) {
                        button = holder.getButton();
                        label = String.valueOf(position);
                    } else {
                        switch (position) {
                            case 32:
                                button = holder.getButton();
                                label = "POV UP";
                                break;
                            case 33:
                                button = holder.getButton();
                                label = "POV Down";
                                break;
                            case 34:
                                button = holder.getButton();
                                label = "POV Left";
                                break;
                            case 35:
                                button = holder.getButton();
                                label = "POV Right";
                                break;
                            default:
                                return;
                        }
                    }
                    button.setText(label);
                }

                @Override
                public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.button_item, parent, false);
                    return new ViewHolder(view);
                }

                @Override
                public int getItemCount() {
                    // 32 numbered buttons plus the 4 POV entries.
                    return 36;
                }

                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    Integer position = null;
                    View itemView;
                    if (tag instanceof View) {
                        itemView = (View) tag;
                    } else {
                        itemView = null;
                    }
                    if (itemView == null) {
                        return;
                    }
                    RecyclerView recycler = getButtonRecycler();
                    if (recycler != null) {
                        position = recycler.getChildAdapterPosition(itemView);
                    }
                    // RecyclerView.NO_POSITION (-1) is not null. It reaches the checks below as
                    // index -1 with pov -1, and nothing is reported.
                    if (position == null) {
                        return;
                    }
                    int buttonIndex = position;
                    int pov = -1;
                    // Positions 32 to 35 become the POV values 1, 129, 193 and 65 for up, down,
                    // left and right. Positions 0 to 31 are used directly as the button number, so
                    // position 5 is button 5.
                    if (buttonIndex >= 32) {
                        switch (buttonIndex) {
                            case 32:
                                buttonIndex = -1;
                                pov = 1;
                                break;
                            case 33:
                                buttonIndex = -1;
                                pov = 129;
                                break;
                            case 34:
                                buttonIndex = -1;
                                pov = 193;
                                break;
                            case 35:
                                buttonIndex = -1;
                                pov = 65;
                                break;
                            default:
                                buttonIndex = -1;
                                break;
                        }
                    }
                    if (buttonIndex >= 0) {
                        InputDevicesSelectorDialog.GetInputsListener listener = getGetInputsListener();
                        if (listener != null) {
                            listener.onGetInputs(new GamePadInput(1, 0, buttonIndex), new GamePadInput(1, 1, buttonIndex));
                        }
                    } else if (pov > 0) {
                        InputDevicesSelectorDialog.GetInputsListener listener = getGetInputsListener();
                        if (listener != null) {
                            // A POV entry reports its direction value on press and 0 on release,
                            // both with 0 as the first argument.
                            listener.onGetInputs(new GamePadInput(0, pov), new GamePadInput(0, 0));
                        }
                    }
                    dismiss();
                }

                public final class ViewHolder extends RecyclerView.ViewHolder {
                    private Button button;

                    public ViewHolder(View itemView) {
                        super(itemView);
                        button = (Button) itemView.findViewById(ViewIds.button);
                        button.setTag(itemView);
                        button.setOnClickListener(ButtonAdapter.this);
                    }

                    public final Button getButton() {
                        return button;
                    }
                }
            }

            public static final class Companion {
                private Companion() {
                }

                public final GamepadButtonInputGetterDialog newInstance(InputDevicesSelectorDialog.GetInputsListener listener) {
                    Bundle bundle = new Bundle();
                    GamepadButtonInputGetterDialog dialog = new GamepadButtonInputGetterDialog();
                    dialog.setArguments(bundle);
                    dialog.setStyle(0, StyleRes.DialogTheme);
                    dialog.setGetInputsListener(listener);
                    return dialog;
                }
            }
        }

        /**
         * Picks an axis from a spinner and a value from the middle thumb of a three-thumb slider.
         * It reports that axis set to the value on press and set to rest on release. The spinner's
         * entries come from initAxisInputs without the relative-pointer entries.
         */
        public static final class AxisInputGetterDialog extends DialogFragment {
            public static final Companion Companion = new Companion();
            private InputDevicesSelectorDialog.GetInputsListener getInputsListener;
            private float value;
            private Map<String, BaseInput> axisInputMap = new HashMap<>();
            private List<String> axisesStringList = new ArrayList<>();
            /**
             * The fallback axis is (2, 4), the x_axis entry, used until a spinner selection
             * replaces it.
             */
            private int axisType = 4;
            // The picked entry's device: 2 the joystick, 9 the XBOX 360 controller
            private int axisDevice = 2;

            // Maps slider progress 0..100 to -1..1
            private float progressToValue(int progress) {
                // Examples: 0 gives -1, 25 gives -0.5, 50 gives 0 and 100 gives 1.
                return (progress - 50.0f) / 50;
            }

            /**
             * Dismisses before reporting; the listener is read from the field, so it still runs.
             * For device 9 the pair is Xbox360Input carrying the controller's raw values. For
             * every other device, including the pointer entries, the pair is a GamePadInput built
             * from the axis type alone.
             */
            private static void onOkClicked(AxisInputGetterDialog dialog, View view) {
                dialog.dismiss();
                if (dialog.axisDevice == 9) {
                    // The controller's axes take its own input, with the controller's raw value.
                    int axisId = dialog.getAxisType();
                    if (dialog.getGetInputsListener() != null) {
                        dialog.getGetInputsListener().onGetInputs(new Xbox360Input(axisId, x360AxisValue(axisId, dialog.getValue())),
                                new Xbox360Input(axisId, x360AxisValue(axisId, 0.0f)));
                    }
                    return;
                }
                // Example: axis type 10 with value 0.5 gives -16383. The release value is
                // convertAxisValue(type, 0), which is 0 for every type.
                int downValue = RatioControlView.Companion.convertAxisValue(dialog.getAxisType(), dialog.getValue());
                GamePadInput downInput = new GamePadInput(dialog.getAxisType(), downValue);
                int upValue = RatioControlView.Companion.convertAxisValue(dialog.getAxisType(), 0.0f);
                GamePadInput upInput = new GamePadInput(dialog.getAxisType(), upValue);
                InputDevicesSelectorDialog.GetInputsListener listener = dialog.getGetInputsListener();
                if (listener != null) {
                    listener.onGetInputs(downInput, upInput);
                }
            }

            /**
             * The controller's raw value for an axis id, converted as dispatchAxisInput converts
             * it: triggers to 1..255 with 128 at rest, sticks to -32767..32767 with Y negated.
             */
            private static int x360AxisValue(int axisId, float value) {
                switch (axisId) {
                    case 1:
                    case 2:
                        // The byte cast makes the returned int a sign-extended byte: value 0 gives
                        // 128, returned as -128, and value 1 gives 255, returned as -1.
                        return (byte) (int) (value * 127 + 128);
                    case 7:
                    case 8:
                        return (byte) (int) (-value * 127 + 128);
                    case 3:
                    case 5:
                    case 10:
                    case 12:
                        return (short) (int) (value * 32767);
                    default:
                        // Ids 4, 6, 9 and 11, and any id not listed above, are negated.
                        return (short) (int) (-value * 32767);
                }
            }

            private static void onCancelClicked(AxisInputGetterDialog dialog, View view) {
                dialog.dismiss();
            }

            public final void setAxisType(int axisType) {
                this.axisType = axisType;
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                TextView valueText = (TextView) view.findViewById(ViewIds.valueText);
                Spinner spinner = (Spinner) view.findViewById(ViewIds.axisSpinner);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        // The position indexes the display list, and the string then looks up the
                        // input, whose type becomes axisDevice and whose subtype becomes axisType.
                        // A string missing from the map restores the defaults (2, 4).
                        String axisString = getAxisesStringList().get(position);
                        BaseInput input = getAxisInputMap().get(axisString);
                        setAxisType(input == null ? 4 : input.getSubType());
                        axisDevice = input == null ? 2 : input.getType();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // No spinners are passed, so isEnabled's loop is skipped and only the last
                    // entry, the off entry added last by initAxisInputs, is disabled.
                    spinner.setAdapter(new AxisSpinnerAdapter(activity, getAxisesStringList(), null));
                }
                MultiSlider slider = (MultiSlider) view.findViewById(ViewIds.slider);
                // Thumbs 0 and 2 are hidden; only thumb 1 drives the value.
                slider.getThumb(0).setInvisibleThumb(true);
                slider.getThumb(2).setInvisibleThumb(true);
                slider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                    @Override
                    public void onStartTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                    }

                    @Override
                    public void onStopTrackingTouch(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex) {
                    }

                    @Override
                    public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int progress) {
                        if (thumbIndex == 1) {
                            setValue(progressToValue(progress));
                            valueText.setText(String.valueOf(getValue()));
                        }
                    }
                });
                AxisInputGetterDialog dialog = this;
                view.findViewById(ViewIds.ok).setOnClickListener(v -> onOkClicked(dialog, v));
                view.findViewById(ViewIds.cancel).setOnClickListener(v -> onCancelClicked(dialog, v));
            }

            public final Map<String, BaseInput> getAxisInputMap() {
                return axisInputMap;
            }

            public final float getValue() {
                return value;
            }

            public final List<String> getAxisesStringList() {
                return axisesStringList;
            }

            public final InputDevicesSelectorDialog.GetInputsListener getGetInputsListener() {
                return getInputsListener;
            }

            public final int getAxisType() {
                return axisType;
            }

            public final void setValue(float value) {
                this.value = value;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                Context context = getContext();
                if (context != null) {
                    // Fills the map and the list before the view is inflated, so onViewCreated
                    // finds them ready. Each call appends to the list again.
                    ControlSettingsDialog.Companion.initAxisInputs(context, getAxisInputMap(), getAxisesStringList(), false);
                }
                return inflater.inflate(LayoutIds.axis_input_getter_dialog, container, false);
            }

            public final void setGetInputsListener(InputDevicesSelectorDialog.GetInputsListener listener) {
                getInputsListener = listener;
            }

            public static final class Companion {
                private Companion() {
                }

                public final AxisInputGetterDialog newInstance(InputDevicesSelectorDialog.GetInputsListener listener) {
                    Bundle bundle = new Bundle();
                    AxisInputGetterDialog dialog = new AxisInputGetterDialog();
                    dialog.setArguments(bundle);
                    dialog.setStyle(0, StyleRes.DialogTheme);
                    dialog.setGetInputsListener(listener);
                    return dialog;
                }
            }
        }

        /**
         * First step in choosing an input: a list of eleven sources whose positions drive
         * onDeviceItemClick. Each source ends by calling the same GetInputsListener with a down/up
         * pair, either from a follow-up dialog or from a keyboard activity's result.
         */
        public static final class InputDevicesSelectorDialog extends DialogFragment {
            public static final Companion Companion = new Companion();
            private GetInputsListener getInputsListener;

            /**
             * Positions 0 to 2 close the list and open a DialogFragment on the parent fragment
             * manager. Positions 3 to 5 start a keyboard activity for a result and leave the list
             * open. Positions 6 to 10 close the list and show a plain Dialog whose dismiss
             * listener reads the choice. The listener is handed on as it stands, even when it is
             * null.
             */
            private static void onDeviceItemClick(InputDevicesSelectorDialog selector, AdapterView<?> parent, View view, int position, long id) {
                Dialog inputDialog;
                DialogInterface.OnDismissListener listener;
                Intent intent;
                DialogFragment dialogFragment;
                FragmentManager fragmentManager;
                String tag;
                switch (position) {
                    case 0:
                        selector.dismiss();
                        // The follow-up dialog opens only while this fragment is still added;
                        // otherwise nothing appears.
                        if (selector.isAdded()) {
                            dialogFragment = X360ButtonInputGetterDialog.Companion.newInstance(selector.getGetInputsListener());
                            fragmentManager = selector.getParentFragmentManager();
                            tag = "x360ctl_btn_input_getter_dlg";
                            break;
                        }
                        return;
                    case 1:
                        selector.dismiss();
                        if (selector.isAdded()) {
                            dialogFragment = GamepadButtonInputGetterDialog.Companion.newInstance(selector.getGetInputsListener());
                            fragmentManager = selector.getParentFragmentManager();
                            tag = "gp_btn_input_getter_dlg";
                            break;
                        }
                        return;
                    case 2:
                        selector.dismiss();
                        if (selector.isAdded()) {
                            dialogFragment = AxisInputGetterDialog.Companion.newInstance(selector.getGetInputsListener());
                            fragmentManager = selector.getParentFragmentManager();
                            tag = "axis_input_getter_dlg";
                            break;
                        }
                        return;
                    case 3: {
                        intent = new Intent(selector.getActivity(), TypewriterKeyboard.class);
                        // The extra forResult is set to true and the request code is 0, the only
                        // code onActivityResult acts on.
                        intent.putExtra("forResult", true);
                        selector.startActivityForResult(intent, 0);
                        return;
                    }
                    case 4: {
                        intent = new Intent(selector.getActivity(), FunctionKeys.class);
                        intent.putExtra("forResult", true);
                        selector.startActivityForResult(intent, 0);
                        return;
                    }
                    case 5: {
                        intent = new Intent(selector.getActivity(), NumericKeypad.class);
                        intent.putExtra("forResult", true);
                        selector.startActivityForResult(intent, 0);
                        return;
                    }
                    case 6: {
                        selector.dismiss();
                        FragmentActivity activity = selector.getActivity();
                        if (activity == null) {
                            return;
                        }
                        MouseInputDialog mouseInputDialog = new MouseInputDialog(activity, StyleRes.DialogTheme);
                        inputDialog = mouseInputDialog;
                        // The listener runs on any dismissal and reports only when both inputs
                        // were chosen.
                        listener = di -> onMouseInputDismissed(mouseInputDialog, selector, di);
                        inputDialog.setOnDismissListener(listener);
                        inputDialog.show();
                        return;
                    }
                    case 7: {
                        selector.dismiss();
                        FragmentActivity activity = selector.getActivity();
                        if (activity == null) {
                            return;
                        }
                        RemoteControlDialog cameraDialog = new RemoteControlDialog(activity, StyleRes.DialogTheme, true);
                        inputDialog = cameraDialog;
                        // The press and release actions are read from the camera dialog when it
                        // closes; the pair is reported only if both are present.
                        cameraDialog.setOnDismissListener(di -> onCameraInputDismissed(cameraDialog, selector, di));
                        inputDialog.show();
                        return;
                    }
                    case 8: {
                        selector.dismiss();
                        FragmentActivity activity = selector.getActivity();
                        if (activity == null) {
                            return;
                        }
                        ConsumerInputGetterDialog consumerInputGetterDialog = new ConsumerInputGetterDialog(activity, StyleRes.DialogTheme);
                        inputDialog = consumerInputGetterDialog;
                        listener = di -> onConsumerInputDismissed(consumerInputGetterDialog, selector, di);
                        inputDialog.setOnDismissListener(listener);
                        inputDialog.show();
                        return;
                    }
                    case 9: {
                        selector.dismiss();
                        FragmentActivity activity = selector.getActivity();
                        if (activity == null) {
                            return;
                        }
                        HelperInputGetterDialog helperInputGetterDialog = new HelperInputGetterDialog(activity, StyleRes.DialogTheme);
                        inputDialog = helperInputGetterDialog;
                        listener = di -> onHelperInputDismissed(helperInputGetterDialog, selector, di);
                        inputDialog.setOnDismissListener(listener);
                        inputDialog.show();
                        return;
                    }
                    case 10: {
                        selector.dismiss();
                        FragmentActivity activity = selector.getActivity();
                        if (activity == null) {
                            return;
                        }
                        DelayInputDialog delayInputDialog = new DelayInputDialog(activity, StyleRes.DialogTheme);
                        inputDialog = delayInputDialog;
                        listener = di -> onDelayInputDismissed(delayInputDialog, selector, di);
                        inputDialog.setOnDismissListener(listener);
                        inputDialog.show();
                        return;
                    }
                    default:
                        return;
                }
                // Reached only from positions 0 to 2, which set all three locals.
                dialogFragment.show(fragmentManager, tag);
            }

            /**
             * Reports only when both inputs are set, so closing the mouse dialog without a choice
             * reports nothing.
             */
            private static void onMouseInputDismissed(MouseInputDialog mouseInputDialog, InputDevicesSelectorDialog selector, DialogInterface di) {
                BaseInput downInput = mouseInputDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                BaseInput upInput = mouseInputDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                GetInputsListener listener = selector.getGetInputsListener();
                if (listener != null) {
                    listener.onGetInputs(downInput, upInput);
                }
            }

            private static void onCameraInputDismissed(RemoteControlDialog cameraDialog, InputDevicesSelectorDialog selector, DialogInterface di) {
                BaseInput downInput = cameraDialog.getPressAction();
                if (downInput == null) {
                    return;
                }
                BaseInput upInput = cameraDialog.getReleaseAction();
                if (upInput == null) {
                    return;
                }
                GetInputsListener listener = selector.getGetInputsListener();
                if (listener != null) {
                    listener.onGetInputs(downInput, upInput);
                }
            }

            /**
             * Follows the same rule as the mouse case: both inputs must be set before anything is
             * reported.
             */
            private static void onConsumerInputDismissed(ConsumerInputGetterDialog consumerInputGetterDialog, InputDevicesSelectorDialog selector, DialogInterface di) {
                BaseInput downInput = consumerInputGetterDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                BaseInput upInput = consumerInputGetterDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                GetInputsListener listener = selector.getGetInputsListener();
                if (listener != null) {
                    listener.onGetInputs(downInput, upInput);
                }
            }

            /**
             * Same rule again. Helper entries always set both inputs, with an EmptyInput as the
             * down input.
             */
            private static void onHelperInputDismissed(HelperInputGetterDialog helperInputGetterDialog, InputDevicesSelectorDialog selector, DialogInterface di) {
                BaseInput downInput = helperInputGetterDialog.getDownInput();
                if (downInput == null) {
                    return;
                }
                BaseInput upInput = helperInputGetterDialog.getUpInput();
                if (upInput == null) {
                    return;
                }
                GetInputsListener listener = selector.getGetInputsListener();
                if (listener != null) {
                    listener.onGetInputs(downInput, upInput);
                }
            }

            /**
             * The delay becomes the down input with an EmptyInput as its up input. The row
             * therefore shows the delay, and sendInputPair takes it from the press list.
             */
            private static void onDelayInputDismissed(DelayInputDialog delayInputDialog, InputDevicesSelectorDialog selector, DialogInterface di) {
                BaseInput input = delayInputDialog.getInput();
                if (input == null) {
                    return;
                }
                GetInputsListener listener = selector.getGetInputsListener();
                if (listener != null) {
                    listener.onGetInputs(input, new EmptyInput());
                }
            }

            public final void setGetInputsListener(GetInputsListener listener) {
                getInputsListener = listener;
            }

            @Override
            public void onViewCreated(View view, Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                ListView deviceList = (ListView) view.findViewById(ViewIds.deviceList);
                InputDevicesSelectorDialog selector = this;
                deviceList.setOnItemClickListener((parent, itemView, position, id) -> onDeviceItemClick(selector, parent, itemView, position, id));
                // Row order here must match the positions in onDeviceItemClick: 0
                // X360ButtonInputGetterDialog, 1 GamepadButtonInputGetterDialog, 2
                // AxisInputGetterDialog, 3 to 5 the keyboard activities, 6 MouseInputDialog, 7
                // RemoteControlDialog, 8 ConsumerInputGetterDialog, 9 HelperInputGetterDialog and
                // 10 DelayInputDialog.
                ArrayList<Map<String, String>> list = new ArrayList<>();
                Map<String, String> row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.x360_controller));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.ms_title_joystick));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.axis));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.kb_typewriter));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.kb_function));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.kb_numeric));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.mouse));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.camera_uvc));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.media_web_browser));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.quick_launch_power));
                list.add(row);
                row = new HashMap<>();
                row.put("text", getResources().getString(StringIds.duration));
                list.add(row);
                // Each row map holds its title under the key text, which is bound to itemText in
                // the row layout.
                deviceList.setAdapter(new SimpleAdapter(getActivity(), list, LayoutIds.list_item_text, new String[]{"text"}, new int[]{ViewIds.itemText}));
            }

            /**
             * Both inputs must be present and be BaseInput instances,
             * otherwise nothing is reported. When the result is OK but the bundle or an input is
             * missing, the method returns before dismiss() and the selector stays open. Any other
             * result closes it.
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // A result with another request code, or one that is not OK, skips straight to
                // dismiss.
                if (resultCode == Activity.RESULT_OK && requestCode == 0) {
                    BaseInput upInput = null;
                    Bundle bundle;
                    if (data == null) {
                        bundle = null;
                    } else {
                        // The pair travels as a bundle under the key inputs, with Serializable
                        // entries downInput and upInput.
                        bundle = data.getBundleExtra("inputs");
                    }
                    if (bundle == null) {
                        return;
                    }
                    Serializable serializable = bundle.getSerializable("downInput");
                    BaseInput downInput;
                    if (serializable instanceof BaseInput) {
                        downInput = (BaseInput) serializable;
                    } else {
                        downInput = null;
                    }
                    if (downInput == null) {
                        return;
                    }
                    Serializable serializable1 = bundle.getSerializable("upInput");
                    if (serializable1 instanceof BaseInput) {
                        upInput = (BaseInput) serializable1;
                    }
                    if (upInput == null) {
                        return;
                    }
                    GetInputsListener listener = getInputsListener;
                    if (listener != null) {
                        listener.onGetInputs(downInput, upInput);
                    }
                }
                dismiss();
            }

            public final GetInputsListener getGetInputsListener() {
                return getInputsListener;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                return inflater.inflate(LayoutIds.input_devices_selector_dialog, container, false);
            }

            public interface GetInputsListener {
                void onGetInputs(BaseInput downInput, BaseInput upInput);
            }

            public static final class Companion {
                private Companion() {
                }

                public final InputDevicesSelectorDialog newInstance(GetInputsListener getInputsListener) {
                    Bundle bundle = new Bundle();
                    InputDevicesSelectorDialog dialog = new InputDevicesSelectorDialog();
                    dialog.setArguments(bundle);
                    dialog.setStyle(0, StyleRes.DialogTheme);
                    dialog.setGetInputsListener(getInputsListener);
                    return dialog;
                }
            }
        }

        public static final class Companion {
            private Companion() {
            }

            // Fills the selectable axes, each mapped to its (device, type) input
            public final void initAxisInputs(Context context, Map<String, BaseInput> axisInputMap, List<String> axisesStringList,
                    boolean withRelativeMouse) {
                // Order matters, because spinner positions index this list and AxisSpinnerAdapter
                // treats the final entry specially. The list holds twelve controller axes (device
                // 9), then the joystick axes (device 2), four absolute pointer axes (device 0),
                // the optional relative pointer axes (device 8), and off (device 6).
                axisInputMap.put("XBOX 360 controller left stick X", new BaseInput(9, 3));
                axisesStringList.add("XBOX 360 controller left stick X");
                axisInputMap.put("XBOX 360 controller left stick Y", new BaseInput(9, 4));
                axisesStringList.add("XBOX 360 controller left stick Y");
                axisInputMap.put("XBOX 360 controller right stick X", new BaseInput(9, 5));
                axisesStringList.add("XBOX 360 controller right stick X");
                axisInputMap.put("XBOX 360 controller right stick Y", new BaseInput(9, 6));
                axisesStringList.add("XBOX 360 controller right stick Y");
                axisInputMap.put("XBOX 360 controller left trigger", new BaseInput(9, 1));
                axisesStringList.add("XBOX 360 controller left trigger");
                axisInputMap.put("XBOX 360 controller right trigger", new BaseInput(9, 2));
                axisesStringList.add("XBOX 360 controller right trigger");
                axisInputMap.put("Inverted XBOX 360 controller left stick X", new BaseInput(9, 9));
                axisesStringList.add("Inverted XBOX 360 controller left stick X");
                axisInputMap.put("Inverted XBOX 360 controller left stick Y", new BaseInput(9, 10));
                axisesStringList.add("Inverted XBOX 360 controller left stick Y");
                axisInputMap.put("Inverted XBOX 360 controller right stick X", new BaseInput(9, 11));
                axisesStringList.add("Inverted XBOX 360 controller right stick X");
                axisInputMap.put("Inverted XBOX 360 controller right stick Y", new BaseInput(9, 12));
                axisesStringList.add("Inverted XBOX 360 controller right stick Y");
                axisInputMap.put("Inverted XBOX 360 controller left trigger", new BaseInput(9, 7));
                axisesStringList.add("Inverted XBOX 360 controller left trigger");
                axisInputMap.put("Inverted XBOX 360 controller right trigger", new BaseInput(9, 8));
                axisesStringList.add("Inverted XBOX 360 controller right trigger");
                // The joystick names come from string resources, so the map keys depend on the
                // locale. A localized name equal to another key replaces that entry in the map
                // while the list gains a duplicate.
                String string = context.getString(StringIds.x_axis);
                axisInputMap.put(string, new BaseInput(2, 4));
                axisesStringList.add(string);
                String string1 = context.getString(StringIds.y_axis);
                axisInputMap.put(string1, new BaseInput(2, 5));
                axisesStringList.add(string1);
                String string2 = context.getString(StringIds.z_axis);
                axisInputMap.put(string2, new BaseInput(2, 2));
                axisesStringList.add(string2);
                String string3 = context.getString(StringIds.x_rotation);
                axisInputMap.put(string3, new BaseInput(2, 6));
                axisesStringList.add(string3);
                String string4 = context.getString(StringIds.y_rotation);
                axisInputMap.put(string4, new BaseInput(2, 7));
                axisesStringList.add(string4);
                String string5 = context.getString(StringIds.z_rotation);
                axisInputMap.put(string5, new BaseInput(2, 3));
                axisesStringList.add(string5);
                axisInputMap.put("Slider", new BaseInput(2, 14));
                axisesStringList.add("Slider");
                axisInputMap.put("Dial", new BaseInput(2, 15));
                axisesStringList.add("Dial");
                String string6 = context.getString(StringIds.ix_axis);
                axisInputMap.put(string6, new BaseInput(2, 10));
                axisesStringList.add(string6);
                String string7 = context.getString(StringIds.iy_axis);
                axisInputMap.put(string7, new BaseInput(2, 11));
                axisesStringList.add(string7);
                String string8 = context.getString(StringIds.iz_axis);
                axisInputMap.put(string8, new BaseInput(2, 8));
                axisesStringList.add(string8);
                String string9 = context.getString(StringIds.ix_rotation);
                axisInputMap.put(string9, new BaseInput(2, 12));
                axisesStringList.add(string9);
                String string10 = context.getString(StringIds.iy_rotation);
                axisInputMap.put(string10, new BaseInput(2, 13));
                axisesStringList.add(string10);
                String string11 = context.getString(StringIds.iz_rotation);
                axisInputMap.put(string11, new BaseInput(2, 9));
                axisesStringList.add(string11);
                axisInputMap.put("Inverted Slider", new BaseInput(2, 16));
                axisesStringList.add("Inverted Slider");
                axisInputMap.put("Inverted Dial", new BaseInput(2, 17));
                axisesStringList.add("Inverted Dial");
                axisInputMap.put("Mouse abs X", new BaseInput(0, 14));
                axisesStringList.add("Mouse abs X");
                axisInputMap.put("Mouse abs Y", new BaseInput(0, 15));
                axisesStringList.add("Mouse abs Y");
                axisInputMap.put("Mouse abs inverted X", new BaseInput(0, 16));
                axisesStringList.add("Mouse abs inverted X");
                axisInputMap.put("Mouse abs inverted Y", new BaseInput(0, 17));
                axisesStringList.add("Mouse abs inverted Y");
                // Added only when asked for; AxisInputGetterDialog passes false. dispatchAxisInput
                // has no branch for device 8.
                if (withRelativeMouse) {
                    axisInputMap.put("Mouse relative X", new BaseInput(8, 1));
                    axisesStringList.add("Mouse relative X");
                    axisInputMap.put("Mouse relative Y", new BaseInput(8, 2));
                    axisesStringList.add("Mouse relative Y");
                }
                String string12 = context.getString(StringIds.off);
                // Off is device 6 with subtype 0, which both dispatchAxisInput and sendInput leave
                // untouched. It is added last.
                axisInputMap.put(string12, new BaseInput(6, 0));
                axisesStringList.add(string12);
            }
        }
    }

    /**
     * Static access to the shared senders, the edit-mode listener and vibration.
     */
    public static final class Companion {
        private Companion() {
        }

        // Converts a value in [-1, 1] to the raw value of the given axis type
        private int convertAxisValue(int axisType, float value) {
            int shortValue;
            switch (axisType) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                    // Ids 2 to 7, 14 and 15 keep the sign; for example, 0.5 gives 16383.
                    shortValue = (int) (value * 32767);
                    return (short) shortValue;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 16:
                case 17:
                    // Ids 8 to 13, 16 and 17 are negated, so 0.5 gives -16383. Any other id gives
                    // 0.
                    shortValue = (int) (-value * 32767);
                    return (short) shortValue;
                default:
                    return 0;
            }
        }

        public final JoystickStateSender getAxisSender() {
            return axisSender;
        }

        public final KeyboardSender getKeyboardSender() {
            return keyboardSender;
        }

        public final EditModeListener getEditModeListener() {
            return editModeListener;
        }

        public final TrackPadSender getTrackPadSender() {
            return trackPadSender;
        }

        public final X360Report getGamepadSender() {
            return gamepadSender;
        }

        /**
         * Gives a 20 ms pulse at default amplitude (-1) through VibrationEffect on API 26 and
         * later, or through the older vibrate(long) before that. Nothing happens when vibration is
         * disabled or before initVibration has found a vibrator.
         */
        public final void vibrate() {
            if (vibrationEnabled) {
                if (Build.VERSION.SDK_INT >= 26) {
                    Vibrator current = vibrator;
                    if (current != null) {
                        current.vibrate(VibrationEffect.createOneShot(20L, -1));
                    }
                } else {
                    Vibrator current = vibrator;
                    if (current != null) {
                        current.vibrate(20L);
                    }
                }
            }
        }

        /**
         * Alias of setEditModeListener. Both replace the one listener shared by every control, and
         * passing null clears it.
         */
        public final void setOnEditModeListener(EditModeListener onEditModeListener) {
            RatioControlView.Companion.setEditModeListener(onEditModeListener);
        }

        public final void setEditModeListener(EditModeListener listener) {
            editModeListener = listener;
        }

        /**
         * The system vibrator ("vibrator" is Context.VIBRATOR_SERVICE) is looked up only while
         * none is stored, and every call updates the enabled flag. If the service is missing,
         * vibrator stays null and the next call tries again.
         */
        public final void initVibration(Context context, boolean enabled) {
            Vibrator current = vibrator;
            if (current == null) {
                Object systemService = context.getSystemService("vibrator");
                if (systemService instanceof Vibrator) {
                    current = (Vibrator) systemService;
                } else {
                    current = null;
                }
            }
            vibrator = current;
            vibrationEnabled = enabled;
        }
    }
}
