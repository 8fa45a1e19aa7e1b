/*
 * Draws and drives a slider whose thumb position, progressRatio in -1..1, comes either from
 * touches projected onto a rotatable bar or from a chosen motion sensor. Each value goes to
 * dispatchAxisInput and then to the sender picked by axisDevice. updateMatrices turns the layout
 * size, centre and size fractions into the control's ratio bounds and into the bar and thumb
 * matrices that onDraw uses, so it must run after geometry or progress changes. A toggle button,
 * present only when sensorType is not -1, arms the sensor through registerSensor and
 * releaseSensor. The nested SliderEditorFragment edits these settings, and saveToXml writes them
 * out.
 */
package app.joystick;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MultiSlider;

import app.gamepad.BaseInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import res.ColorRes;
import app.connection2.DrawableRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import res.StyleRes;
import app.connection2.ViewIds;

import kotlin.collections.CollectionsKt;

import app.crypto.BitmapUtils;

public final class SliderControl extends RatioControlView {
    /**
     * Bar image. updateMatrices and onDraw do nothing further until both this and thumbBitmap are
     * loaded.
     */
    private Bitmap barBitmap;
    private Matrix barMatrix;
    /**
     * Fraction of the smaller layout side used as the side of the square slider area; the bar
     * spans that whole side.
     */
    private float barWidth = 0.3f;
    /**
     * Bar thickness as a fraction of the slider side, not of the layout.
     */
    private float barHeight = 0.06f;
    /**
     * Thumb size as fractions of the slider side. The setters do not call updateMatrices, so a
     * change shows only after the next rebuild.
     */
    private float thumbWidth = 0.16f;
    private float thumbHeight = 0.16f;
    private Bitmap thumbBitmap;
    private Matrix thumbMatrix;
    private float diagonalLength;
    /**
     * Thumb position from -1 (start of the bar) to 1 (end of the bar), with 0 at the centre. The
     * touch, sensor and reset paths write it, and updateMatrices reads it.
     */
    private float progressRatio;
    /**
     * Side in pixels of the square area that the bar and thumb are drawn in.
     */
    private float sliderSize;
    /**
     * Layout size in pixels. The 1280x1024 defaults apply until the parent is an MRatioLayout.
     */
    private float viewHeight;
    private float viewWidth;
    /**
     * Listener supplied by the editor; it receives sensor events and accuracy changes only while
     * the control is editable.
     */
    private SensorEventListener externalListener;
    /**
     * Gyroscope-integrated angles (pitch, roll and yaw) in degrees. Each is clamped to -90..90 and
     * zeroed on the first event after arming.
     */
    private float pitch;
    private View toggleButton;
    private float yaw;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Toggle button backgrounds for the armed and disarmed states, built once as 100x100 bitmaps.
     */
    private BitmapDrawable offDrawable;
    private BitmapDrawable onDrawable;
    /**
     * Whether the user has armed the sensor. It survives detaching, so onAttachedToWindow can
     * register the sensor again.
     */
    private boolean toggled;
    /**
     * Timestamp in nanoseconds of the previous gyroscope event; 0 means the next event starts a
     * fresh integration.
     */
    private long lastTimestamp;
    private float roll;
    /**
     * Lower and upper ends of the active sensor window, as fractions 0..1 of the sensor type's
     * full range; computeRatio converts them to sensor units.
     */
    private float minRatio;
    private float maxRatio;
    /**
     * Selected sensor source: -1 for none, otherwise one of the types 0, 1, 2 or 5 handled by
     * computeRatio and computeProgress.
     */
    private int sensorType;
    /**
     * Index 0..2 into the event's values, or into pitch, roll and yaw for type 1.
     */
    private int sensorAxis;
    /**
     * axisType is passed together with axisDevice to dispatchAxisInput. axisDevice also chooses
     * which sender is flushed after each value: 0, 1, 2, 8 or 9.
     */
    private int axisType;
    private int axisDevice;
    /**
     * Bar rotation in degrees around the centre of the slider square; the editor sets it within
     * 0..360.
     */
    private float sliderRotation;
    /**
     * Slider centre as fractions of the layout width and height.
     */
    private float centerY;
    private float centerX;
    /**
     * When true, releasing a touch or disarming the sensor brings the thumb back to 0.
     */
    private boolean autoReset;

    public final float getCenterY$core_release() {
        return centerY;
    }

    public final void setCenterY$core_release(float value) {
        this.centerY = value;
    }

    public SliderControl(Context context) {
        super(context);
        this.axisDevice = 2;
        this.axisType = 4;
        this.centerX = 0.5f;
        this.centerY = 0.5f;
        this.viewWidth = 1280.0f;
        this.viewHeight = 1024.0f;
        this.sensorType = -1;
        this.sensorAxis = 1;
        this.minRatio = 0.191f;
        this.maxRatio = 0.809f;
        this.autoReset = true;
        this.barMatrix = new Matrix();
        this.thumbMatrix = new Matrix();
        // A ViewGroup skips onDraw by default; clearing this flag lets the bar and thumb be drawn.
        setWillNotDraw(false);
        // sensorType is still -1 at this point, so this call only ensures that no toggle button
        // exists.
        initButton();
    }

    public final float getSliderRotation$core_release() {
        return this.sliderRotation;
    }

    /**
     * Unlike setSliderRotation, this does not rebuild the matrices; updateMatrices must follow.
     */
    public final void setSliderRotation$core_release(float value) {
        this.sliderRotation = value;
    }

    public final int getAxisDevice$core_release() {
        return this.axisDevice;
    }

    public final void setAxisDevice$core_release(int value) {
        this.axisDevice = value;
    }

    public final int getAxisType$core_release() {
        return this.axisType;
    }

    public final void setAxisType$core_release(int value) {
        this.axisType = value;
    }

    public final float getCenterX$core_release() {
        return this.centerX;
    }

    public final void setCenterX$core_release(float value) {
        this.centerX = value;
    }

    public final float getBarWidth() {
        return this.barWidth;
    }

    /**
     * Rebuilds the matrices at once, unlike setThumbWidth and setThumbHeight.
     */
    public final void setBarWidth(float value) {
        this.barWidth = value;
        updateMatrices();
    }

    public final float getBarHeight() {
        return this.barHeight;
    }

    public final void setBarHeight(float value) {
        this.barHeight = value;
        updateMatrices();
    }

    public final float getThumbWidth() {
        return this.thumbWidth;
    }

    public final void setThumbWidth(float value) {
        this.thumbWidth = value;
    }

    public final float getThumbHeight() {
        return this.thumbHeight;
    }

    public final void setThumbHeight(float value) {
        this.thumbHeight = value;
    }

    public final int getSensorType$core_release() {
        return this.sensorType;
    }

    public final void setSensorType$core_release(int value) {
        this.sensorType = value;
    }

    public final int getSensorAxis$core_release() {
        return this.sensorAxis;
    }

    public final void setSensorAxis$core_release(int value) {
        this.sensorAxis = value;
    }

    public final float getMinRatio() {
        return this.minRatio;
    }

    /**
     * No order against maxRatio is enforced here; computeRatio handles a max that lies below min.
     */
    public final void setMinRatio(float value) {
        this.minRatio = value;
    }

    public final float getMaxRatio() {
        return this.maxRatio;
    }

    public final void setMaxRatio(float value) {
        this.maxRatio = value;
    }

    public final boolean isAutoReset() {
        return this.autoReset;
    }

    public final void setAutoReset(boolean value) {
        this.autoReset = value;
    }

    public final void updateMatrices() {
        // Refreshes the cached layout size first, so every value derived below uses the parent's
        // current size.
        ViewParent parent = getParent();
        MRatioLayout layout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
        if (layout != null) {
            this.viewWidth = layout.getWidth();
            this.viewHeight = layout.getHeight();
        }
        Bitmap barBitmap = this.barBitmap;
        // Without both bitmaps nothing else is computed, and the ratio bounds and matrices keep
        // their previous values.
        if (barBitmap == null) {
            return;
        }
        Bitmap thumbBitmap = this.thumbBitmap;
        if (thumbBitmap == null) {
            return;
        }
        // With the 1280x1024 defaults and barWidth 0.3: size = 1024 * 0.3 = 307.2 px, the bar
        // thickness is 307.2 * 0.06 ≈ 18.4 px, and diagonalLength is size * √2 ≈ 434.4.
        float size = kotlin.ranges.RangesKt.coerceAtMost(this.viewWidth, this.viewHeight) * this.barWidth;
        this.sliderSize = size;
        float barPixelHeight = size * this.barHeight;
        this.diagonalLength = (float) Math.sqrt((size * 2.0f) * size);
        // Stores the slider square as layout fractions centred on centerX/centerY. Widths
        // 307.2/1280 = 0.24 and 307.2/1024 = 0.3 give mx = 0.38 and my = 0.35 for a centre of 0.5,
        // 0.5. applyRatioLayout inverts this.
        setMWidth$core_release(this.sliderSize / this.viewWidth);
        setMHeight$core_release(this.sliderSize / this.viewHeight);
        setMx$core_release(this.centerX - (getMWidth$core_release() / 2));
        setMy$core_release(this.centerY - (getMHeight$core_release() / 2));
        Matrix barMatrix = this.barMatrix;
        if (barMatrix != null) {
            barMatrix.reset();
            // The bar is scaled to the full side by its thickness, centred vertically, and then
            // rotated about the square's centre. The order matters because each post call applies
            // after the previous ones.
            barMatrix.postScale(this.sliderSize / barBitmap.getWidth(), barPixelHeight / barBitmap.getHeight());
            barMatrix.postTranslate(0.0f, (this.sliderSize - barPixelHeight) / 2.0f);
            barMatrix.postRotate(this.sliderRotation, this.sliderSize / 2.0f, this.sliderSize / 2.0f);
        }
        float currentSize = this.sliderSize;
        float thumbPixelWidth = this.thumbWidth * currentSize;
        float thumbPixelHeight = currentSize * this.thumbHeight;
        Matrix thumbMatrix = this.thumbMatrix;
        if (thumbMatrix != null) {
            thumbMatrix.reset();
            thumbMatrix.postScale(thumbPixelWidth / thumbBitmap.getWidth(), thumbPixelHeight / thumbBitmap.getHeight());
            // The thumb's centre sits at size * (progressRatio + 1) / 2 along the unrotated bar.
            // With size 307.2 and thumb width 49.2, progress -1, 0 and 1 give left edges of about
            // -24.6, 129.0 and 282.6.
            thumbMatrix.postTranslate(((currentSize * (this.progressRatio + 1)) / 2.0f) - (thumbPixelWidth / 2.0f), (currentSize - thumbPixelHeight) / 2.0f);
            thumbMatrix.postRotate(this.sliderRotation, this.sliderSize / 2.0f, this.sliderSize / 2.0f);
        }
    }

    /**
     * Only rebuilds the matrices; the toggle button is neither created nor removed here.
     */
    public final void onParseFinished() {
        updateMatrices();
    }

    public final void setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        updateMatrices();
    }

    public final void initButton() {
        // With no sensor selected, any toggle button is removed, so dispatchTouchEvent returns to
        // touch control.
        if (getSensorType$core_release() == -1) {
            View view = this.toggleButton;
            if (view == null) {
                return;
            }
            removeView(view);
            this.toggleButton = null;
            return;
        }
        // The button is created only once and starts in the disarmed look. Later calls with a
        // sensor selected leave the button and its state alone.
        if (this.toggleButton == null) {
            Button button = new Button(getContext());
            this.toggleButton = button;
            this.onDrawable = new BitmapDrawable(getResources(), BitmapUtils.instance.drawableToBitmap(ContextCompat.getDrawable(getContext(), DrawableRes.sensor_on), 100, 100));
            this.offDrawable = new BitmapDrawable(getResources(), BitmapUtils.instance.drawableToBitmap(ContextCompat.getDrawable(getContext(), DrawableRes.sensor_off), 100, 100));
            if (button != null) {
                button.setBackground(this.offDrawable);
                // Clicks arm or disarm the sensor only outside edit mode.
                button.setOnClickListener(clicked -> onToggleClicked(this, clicked));
            }
            addView(this.toggleButton);
        }
    }

    private static final void onToggleClicked(SliderControl control, View view) {
        if (control.isEditable()) {
            return;
        }
        control.toggle();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // In edit mode the base class receives every touch unchanged.
        if (isEditable()) {
            return super.dispatchTouchEvent(motionEvent);
        }
        if (motionEvent == null) {
            return super.dispatchTouchEvent(motionEvent);
        }
        boolean handled = true;
        // Without a toggle button the slider is driven by touch and every event is consumed. Down
        // (0) and move (2) place the thumb at the touch point, and down also vibrates.
        if (this.toggleButton == null) {
            int actionMasked = motionEvent.getActionMasked();
            if (actionMasked == 0) {
                updateFromTouch(motionEvent.getX(), motionEvent.getY());
                RatioControlView.Companion.vibrate();
            } else if (actionMasked != 1 && actionMasked != 3) {
                if (actionMasked == 2) {
                    updateFromTouch(motionEvent.getX(), motionEvent.getY());
                }
            } else {
                // On release or cancel the slider returns to the centre unless autoReset is off.
                if (this.autoReset) {
                    resetToCenter();
                }
            }
            return handled;
        }
        Rect rect = new Rect();
        View view = this.toggleButton;
        if (view != null) {
            view.getHitRect(rect);
        }
        // while the sensor button is shown, only touches on it are passed on
        if (motionEvent.getX() <= rect.right && motionEvent.getX() >= rect.left && motionEvent.getY() >= rect.top && motionEvent.getY() <= rect.bottom) {
            handled = super.dispatchTouchEvent(motionEvent);
        }
        // handled stays true for touches outside the button, so they are swallowed rather than
        // passed on to the parent.
        return handled;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View view = this.toggleButton;
        if (view != null) {
            // The button is a square of 40% of the smaller side, centred horizontally on the
            // bottom edge. For a 300x200 control the side is 80 and the bounds are 110, 120, 190,
            // 200.
            int width = right - left;
            int height = bottom - top;
            double buttonSize = (width > height ? height : width) * 0.4d;
            if (view != null) {
                view.layout((int) ((width - buttonSize) / 2.0d), (int) (height - buttonSize), (int) ((width + buttonSize) / 2.0d), height);
            }
        }
        // Runs on every layout, so the matrices follow a new size even when no button exists.
        updateMatrices();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Arms the sensor again when it was switched on before detaching; onDetachedFromWindow
        // drops the registration but keeps toggled.
        if (this.toggled && this.sensor == null && this.sensorType != -1) {
            registerSensor(this.sensorType);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters so an off-screen view gets no callbacks. sensor is cleared so that the
        // attach path knows to register again.
        Sensor oldSensor = this.sensor;
        SensorManager manager = this.sensorManager;
        if (oldSensor != null && manager != null) {
            manager.unregisterListener(this.sensorHandler, oldSensor);
        }
        this.sensor = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap barBitmap = this.barBitmap;
        if (barBitmap == null) {
            return;
        }
        Bitmap thumbBitmap = this.thumbBitmap;
        if (thumbBitmap == null) {
            return;
        }
        Matrix barMatrix = this.barMatrix;
        if (barMatrix == null) {
            return;
        }
        Matrix thumbMatrix = this.thumbMatrix;
        if (thumbMatrix == null) {
            return;
        }
        // The bar is drawn first so the thumb appears on top of it.
        canvas.drawBitmap(barBitmap, barMatrix, null);
        canvas.drawBitmap(thumbBitmap, thumbMatrix, null);
    }

    private final void updateFromTouch(float x, float y) {
        // Offsets from the slider centre, with y pointing up, so dy is positive above the centre.
        float size = this.sliderSize;
        float dx = x - size / 2;
        float dy = size / 2 - y;
        // project the touch point onto the rotated bar
        double tan = Math.tan(Math.toRadians(360 - this.sliderRotation));
        // This is the orthogonal projection of (dx, dy) onto the line y = tan * x, that is (dx +
        // tan * dy) / (1 + tan²). Example: at rotation 45, tan(315°) = -1; a touch 50 px right of
        // and 50 px below the centre of a 200 px slider gives projectedX = 50, projectedY = -50
        // and ratio = 70.7 / 100 ≈ 0.707.
        double projectedX = (dy + dx / tan) / (1 / tan + tan);
        double projectedY = tan * projectedX;
        float ratio = (float) (Math.sqrt(projectedX * projectedX + projectedY * projectedY) / (this.sliderSize / 2.0f));
        // Touches beyond the end of the bar are capped at full deflection.
        if (ratio > 1.0f) {
            ratio = 1.0f;
        }
        float rotation = this.sliderRotation;
        // The sign depends on the side of the centre the projection falls on. It is negated for
        // rotation ≤ 180 with projectedY ≥ 0, or for rotation > 180 with projectedY < 0, and kept
        // otherwise; the 45° example stays at +0.707.
        if (!(rotation <= 180.0f) || !(projectedY >= 0.0d)) {
            if (rotation <= 180.0f && projectedY < 0.0d || rotation > 180.0f && projectedY >= 0.0d) {
                ratio *= 1;
            } else if (rotation > 180.0f && projectedY < 0.0d) {
                ratio *= -1;
            }
        } else {
            ratio *= -1;
        }
        this.progressRatio = ratio;
        Log.e("ds", "cur progress " + x + "," + y + ", " + (this.diagonalLength / 2.0f) + ", " + dx + ", " + dy + ", " + this.progressRatio);
        // Sends the value through the input layer, then flushes only the sender that matches
        // axisDevice. Device codes other than 0, 1, 2, 8 and 9 flush nothing.
        dispatchAxisInput(this.axisDevice, this.axisType, this.progressRatio);
        switch (this.axisDevice) {
            case 0:
                RatioControlView.Companion.getTrackPadSender().send();
                break;
            case 1:
                RatioControlView.Companion.getKeyboardSender().sendReport();
                break;
            case 2:
                RatioControlView.Companion.getAxisSender().send();
                break;
            case 8:
                RatioControlView.Companion.getTrackPadSender().getMouse().send();
                break;
            case 9:
                RatioControlView.Companion.getGamepadSender().sendReport();
                break;
            default:
                break;
        }
        // Moves the thumb to the new progress and requests a redraw.
        updateMatrices();
        invalidate();
    }

    @Override
    public void saveToXml(File savePath, XmlSerializer xmlSerializer) throws IOException {
        // Writes one slider element: empty bar and thumb elements, sensorType as text, geometry,
        // output axis and sensor window as attributes, and autoReset as 1 or 0. toggled,
        // progressRatio and the integrated angles are not written.
        xmlSerializer.startTag("", "slider");
        xmlSerializer.startTag("", "bar");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "bar");
        xmlSerializer.startTag("", "thumb");
        xmlSerializer.text("");
        xmlSerializer.endTag("", "thumb");
        xmlSerializer.startTag("", "sensorType");
        xmlSerializer.text(String.valueOf(this.sensorType));
        xmlSerializer.endTag("", "sensorType");
        xmlSerializer.startTag("", "shape");
        xmlSerializer.attribute("", "centerX", String.valueOf(this.centerX));
        xmlSerializer.attribute("", "centerY", String.valueOf(this.centerY));
        xmlSerializer.attribute("", "barWidth", String.valueOf(this.barWidth));
        xmlSerializer.attribute("", "barHeight", String.valueOf(this.barHeight));
        xmlSerializer.attribute("", "thumbWidth", String.valueOf(this.thumbWidth));
        xmlSerializer.attribute("", "thumbHeight", String.valueOf(this.thumbHeight));
        xmlSerializer.attribute("", "sliderRotation", String.valueOf(this.sliderRotation));
        xmlSerializer.endTag("", "shape");
        xmlSerializer.startTag("", "axis");
        xmlSerializer.attribute("", "device", String.valueOf(this.axisDevice));
        xmlSerializer.attribute("", "type", String.valueOf(this.axisType));
        xmlSerializer.endTag("", "axis");
        xmlSerializer.startTag("", "sensorAxis");
        xmlSerializer.attribute("", "type", String.valueOf(this.sensorAxis));
        xmlSerializer.attribute("", "minRatio", String.valueOf(this.minRatio));
        xmlSerializer.attribute("", "maxRatio", String.valueOf(this.maxRatio));
        xmlSerializer.endTag("", "sensorAxis");
        xmlSerializer.startTag("", "isAutoReset");
        xmlSerializer.text(this.autoReset ? "1" : "0");
        xmlSerializer.endTag("", "isAutoReset");
        xmlSerializer.endTag("", "slider");
    }

    // maps a sensor reading to a 0..100 position within the sensor's full range
    final int computeProgress(int axis, float value) {
        float scaled;
        float range;
        // Each type maps its full range linearly. Type 0 spans -9.81..9.81, so a value of 0 gives
        // 981 / 19.62 = 50. Type 2 spans ±49.05 and type 5 spans ±23.56. Type 1 ignores value and
        // uses the stored pitch, roll or yaw in -90..90.
        int type = this.sensorType;
        if (type == 0) {
            scaled = (value + 9.81f) * 100;
            range = 19.62f;
        } else if (type == 1) {
            float angle = this.pitch;
            if (axis == 1) {
                angle = this.roll;
            } else if (axis == 2) {
                angle = this.yaw;
            }
            scaled = (angle - (-90.0f)) * 100;
            range = 180.0f;
        } else if (type == 2) {
            scaled = (value + 49.050003f) * 100;
            range = 98.100006f;
        } else if (type == 5) {
            scaled = (value + 23.561945f) * 100;
            range = 47.12389f;
        } else {
            return 0;
        }
        // The cast truncates toward zero and nothing clamps the result, so readings outside the
        // range give numbers below 0 or above 100; unknown types give 0.
        return (int) (scaled / range);
    }

    private final void resetToCenter() {
        float size = this.sliderSize;
        // Feeding the centre point through updateFromTouch dispatches and sends a centred value.
        // progressRatio is then set to exactly 0 before the thumb is redrawn.
        updateFromTouch(size / 2.0f, size / 2.0f);
        this.progressRatio = 0.0f;
        updateMatrices();
        invalidate();
    }

    public final void setBarImage(int resId) {
        BitmapUtils bitmapUtils = BitmapUtils.instance;
        Resources resources = getResources();
        // The load size only sets the bitmap's resolution, because updateMatrices scales the
        // bitmap to the drawn size. Run updateMatrices (onLayout also does) once both images are
        // set.
        this.barBitmap = bitmapUtils.loadBitmap(resources, resId, (int) (this.barWidth * this.viewWidth), (int) (this.barHeight * this.viewHeight));
    }

    public final void setThumbImage(int resId) {
        BitmapUtils bitmapUtils = BitmapUtils.instance;
        Resources resources = getResources();
        // Same as setBarImage, but sized from the thumb fractions.
        this.thumbBitmap = bitmapUtils.loadBitmap(resources, resId, (int) (this.thumbWidth * this.viewWidth), (int) (this.thumbHeight * this.viewHeight));
    }

    private final void setSensorEventListener(SensorEventListener sensorEventListener) {
        // Replaces any earlier listener; only one receives the forwarded events.
        this.externalListener = sensorEventListener;
    }

    private final float getSliderRotation() {
        return this.sliderRotation;
    }

    final void setSliderRotation(float value) {
        this.sliderRotation = value;
        updateMatrices();
    }

    private final void toggle() {
        // The armed flag flips even when there is no button. The sensor is registered or released,
        // and the image swapped, only when the button exists.
        boolean on = !this.toggled;
        this.toggled = on;
        View view = this.toggleButton;
        if (view != null) {
            BitmapDrawable background;
            if (on) {
                registerSensor(this.sensorType);
                background = this.onDrawable;
            } else {
                releaseSensor();
                background = this.offDrawable;
            }
            view.setBackground(background);
        }
    }

    private final void registerSensor(int type) {
        // The type is recorded first, so passing -1 both clears the selection and disarms through
        // releaseSensor.
        this.sensorType = type;
        if (type == -1) {
            releaseSensor();
            return;
        }
        // Type 1 asks for sensor type 4, the one that onSensorChanged integrates, and clears
        // lastTimestamp so the angles restart. Type 2 asks for 1. Type 0 and every other type ask
        // for 9.
        int sensorId = 9;
        if (type != 0) {
            if (type == 1) {
                sensorId = 4;
                this.lastTimestamp = 0L;
            } else if (type == 2) {
                sensorId = 1;
            }
        }
        Object systemService = getContext().getSystemService("sensor");
        SensorManager manager = systemService instanceof SensorManager ? (SensorManager) systemService : null;
        this.sensorManager = manager;
        // Any earlier registration is dropped before the new request, so at most one sensor feeds
        // sensorHandler.
        Sensor oldSensor = this.sensor;
        if (oldSensor != null) {
            if (manager != null) {
                manager.unregisterListener(this.sensorHandler, oldSensor);
            }
            this.sensor = null;
        }
        this.sensor = manager == null ? null : manager.getDefaultSensor(sensorId);
        Sensor newSensor = this.sensor;
        // When the device lacks the requested sensor, sensor stays null and nothing is registered.
        // Otherwise events arrive at sensorHandler at the game delay rate.
        if (newSensor == null) {
            return;
        }
        if (manager == null) {
            return;
        }
        manager.registerListener(this.sensorHandler, newSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private final void releaseSensor() {
        // Fetches the manager even if registerSensor never ran, so unregistering works in either
        // order.
        if (this.sensorManager == null) {
            Object systemService = getContext().getSystemService("sensor");
            this.sensorManager = systemService instanceof SensorManager ? (SensorManager) systemService : null;
        }
        Sensor oldSensor = this.sensor;
        if (oldSensor != null) {
            SensorManager manager = this.sensorManager;
            if (manager != null) {
                manager.unregisterListener(this.sensorHandler, oldSensor);
            }
            this.sensor = null;
        }
        // Clearing lastTimestamp makes the next gyroscope registration start from zero angles.
        this.lastTimestamp = 0L;
        RatioControlView.Companion companion = RatioControlView.Companion;
        // The axis sender is reset and flushed whatever axisDevice is set to; the thumb is then
        // recentred if autoReset is on.
        companion.getAxisSender().reset();
        companion.getAxisSender().send();
        if (this.autoReset) {
            resetToCenter();
        }
    }

    /**
     * Receives events from the registered sensor and turns the chosen axis into progressRatio. It
     * dispatches and sends that value, then forwards the event to externalListener while the
     * control is editable.
     */
    private final SensorEventListener sensorHandler = new SensorEventListener() {
        // maps a sensor reading into [-1, 1] within the configured min/max range
        public final float computeRatio(int axis, SensorEvent event) {
            SliderControl control = SliderControl.this;
            float value = 0.0f;
            float lower;
            float upper;
            // Each case turns minRatio and maxRatio into sensor units, enforces a minimum window
            // and leaves value to be clamped into [lower, upper] below.
            switch (control.getSensorType$core_release()) {
                case 0: {
                    value = event.values[axis];
                    float min = 0.0f;
                    float max = 0.0f;
                    if (axis == 0 || axis == 1 || axis == 2) {
                        // With the defaults 0.191 and 0.809: min = 0.191 * 19.62 - 9.81 ≈ -6.06
                        // and max ≈ 6.06. A reading of 0 then gives 0, and a reading of 6.06 or
                        // more gives 1.
                        min = (control.getMinRatio() * 19.62f) - 9.81f;
                        max = (control.getMaxRatio() * 19.62f) - 9.81f;
                    }
                    // The window is at least 1.176 wide. min is capped at 8.634 so that min +
                    // 1.176 stays within 9.81, and a max below min + 1.176 is raised to it.
                    if (min + 1.176f > 9.81f) {
                        min = 8.634001f;
                    }
                    lower = min;
                    upper = min + 1.176f;
                    if (!(max < upper)) {
                        upper = max;
                    }
                    break;
                }
                case 1: {
                    float min = 0.0f;
                    float max = 0.0f;
                    // The gyroscope case reads the integrated angle for the axis instead of
                    // event.values, on a -90..90 degree scale.
                    if (axis == 0) {
                        value = control.pitch;
                        min = (control.getMinRatio() * 180.0f) - 90.0f;
                        max = (control.getMaxRatio() * 180.0f) - 90.0f;
                    } else if (axis == 1) {
                        value = control.roll;
                        min = (control.getMinRatio() * 180.0f) - 90.0f;
                        max = (control.getMaxRatio() * 180.0f) - 90.0f;
                    } else if (axis == 2) {
                        value = control.yaw;
                        min = (control.getMinRatio() * 180.0f) - 90.0f;
                        max = (control.getMaxRatio() * 180.0f) - 90.0f;
                    }
                    // The same rule applies here with a 10 degree minimum window; min is capped at
                    // 80.
                    if (min + 10.0f > 90.0f) {
                        min = 80.0f;
                    }
                    lower = min;
                    upper = min + 10.0f;
                    if (!(max < upper)) {
                        upper = max;
                    }
                    break;
                }
                case 2: {
                    value = event.values[axis];
                    float min = 0.0f;
                    float max = 0.0f;
                    if (axis == 0 || axis == 1 || axis == 2) {
                        min = (control.getMinRatio() * 98.100006f) - 49.050003f;
                        max = (control.getMaxRatio() * 98.100006f) - 49.050003f;
                    }
                    // The same rule on the ±49.05 scale: the window is at least 1.176 wide and min
                    // is capped at 47.874.
                    if (min + 1.176f > 49.050003f) {
                        min = 47.874004f;
                    }
                    lower = min;
                    upper = min + 1.176f;
                    if (!(max < upper)) {
                        upper = max;
                    }
                    break;
                }
                case 5: {
                    value = event.values[axis];
                    float min = 0.0f;
                    float max = 0.0f;
                    if (axis == 0 || axis == 1 || axis == 2) {
                        min = (control.getMinRatio() * 47.12389f) - 23.561945f;
                        max = (control.getMaxRatio() * 47.12389f) - 23.561945f;
                    }
                    // Type 5 has no minimum width. A max below min is raised to min, and an empty
                    // window returns 0 before the division below.
                    if (min > 23.561945f) {
                        min = 23.561945f;
                    }
                    lower = min;
                    upper = max < min ? min : max;
                    if (upper == lower) {
                        return 0.0f;
                    }
                    break;
                }
                default:
                    lower = 0.0f;
                    upper = 0.0f;
                    break;
            }
            if (value < lower) {
                value = lower;
            } else if (value > upper) {
                value = upper;
            }
            // Maps lower to -1, the midpoint to 0 and upper to 1. For example, a window of -4..6
            // and a value of 3.5 give (3.5 - 1) / 5 = 0.5.
            return (value - ((upper + lower) / 2)) / ((upper - lower) / 2);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            SliderControl control = SliderControl.this;
            Sensor current = control.sensor;
            // the gyroscope reports angular speed, so integrate it into angles
            if (current != null && current.getType() == 4) {
                // The first event after (re)registration sets the time base and zeroes pitch, roll
                // and yaw; its elapsed time is 0.
                if (control.lastTimestamp == 0L) {
                    control.lastTimestamp = event.timestamp;
                    control.pitch = 0.0f;
                    control.roll = 0.0f;
                    control.yaw = 0.0f;
                }
                // Timestamps are in nanoseconds and gyroscope values in radians per second, so
                // each step adds rate * seconds * 57.29578 degrees. For example, 0.5 rad/s over 20
                // ms adds about 0.57°.
                float elapsed = (event.timestamp - control.lastTimestamp) * 1.0E-9f;
                control.pitch = control.pitch + (event.values[0] * elapsed * 57.29578f);
                // Each angle is clamped to -90..90, the scale that computeRatio and
                // computeProgress expect.
                if (control.pitch < -90.0f) {
                    control.pitch = -90.0f;
                } else if (control.pitch > 90.0f) {
                    control.pitch = 90.0f;
                }
                control.roll = control.roll + (event.values[1] * elapsed * 57.29578f);
                if (control.roll < -90.0f) {
                    control.roll = -90.0f;
                } else if (control.roll > 90.0f) {
                    control.roll = 90.0f;
                }
                control.yaw = control.yaw + (event.values[2] * elapsed * 57.29578f);
                if (control.yaw < -90.0f) {
                    control.yaw = -90.0f;
                } else if (control.yaw > 90.0f) {
                    control.yaw = 90.0f;
                }
                // Stored after integrating, so the next event measures only its own interval.
                control.lastTimestamp = event.timestamp;
            }
            boolean handled = false;
            float ratio;
            // Only axes 0, 1 and 2 produce a value. Any other sensorAxis leaves the slider and the
            // senders untouched.
            switch (control.getSensorAxis$core_release()) {
                case 0:
                    ratio = computeRatio(0, event);
                    control.dispatchAxisInput(control.getAxisDevice$core_release(), control.getAxisType$core_release(), ratio);
                    Log.e("ds", "getRatioX " + ratio);
                    control.progressRatio = ratio;
                    handled = true;
                    break;
                case 1:
                    ratio = computeRatio(1, event);
                    control.dispatchAxisInput(control.getAxisDevice$core_release(), control.getAxisType$core_release(), ratio);
                    Log.e("ds", "getRatioY " + ratio);
                    control.progressRatio = ratio;
                    handled = true;
                    break;
                case 2:
                    ratio = computeRatio(2, event);
                    control.dispatchAxisInput(control.getAxisDevice$core_release(), control.getAxisType$core_release(), ratio);
                    Log.e("ds", "getRatioZ " + ratio);
                    control.progressRatio = ratio;
                    handled = true;
                    break;
            }
            // Flushes from the same device table as updateFromTouch, then moves and redraws the
            // thumb.
            if (handled) {
                switch (control.getAxisDevice$core_release()) {
                    case 0:
                        RatioControlView.Companion.getTrackPadSender().send();
                        break;
                    case 1:
                        RatioControlView.Companion.getKeyboardSender().sendReport();
                        break;
                    case 2:
                        RatioControlView.Companion.getAxisSender().send();
                        break;
                    case 8:
                        RatioControlView.Companion.getTrackPadSender().getMouse().send();
                        break;
                    case 9:
                        RatioControlView.Companion.getGamepadSender().sendReport();
                        break;
                    default:
                        break;
                }
                control.updateMatrices();
                control.invalidate();
            }
            // In edit mode the raw event also goes to the editor's listener after the control
            // itself has been updated.
            if (control.isEditable()) {
                SensorEventListener externalListener = control.externalListener;
                if (externalListener == null) {
                    return;
                }
                externalListener.onSensorChanged(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are only forwarded, and only in edit mode.
            if (SliderControl.this.isEditable()) {
                SensorEventListener externalListener = SliderControl.this.externalListener;
                if (externalListener == null) {
                    return;
                }
                externalListener.onAccuracyChanged(sensor, accuracy);
            }
        }
    };

    @Override
    public void applyRatioLayout(int width, int height) {
        StringBuilder builder = new StringBuilder().append("selfLayout, ");
        View view = this.toggleButton;
        Log.e("ds", builder.append(view != null ? view.toString() : null).toString());
        // Recomputes the centre from the stored bounds before the base class lays out, inverting
        // updateMatrices: mx 0.38 plus half the width 0.24 gives centerX 0.5.
        this.centerX = getMx$core_release() + (getMWidth$core_release() / 2);
        this.centerY = getMy$core_release() + (getMHeight$core_release() / 2);
        super.applyRatioLayout(width, height);
    }

    @Override
    public void attachFragmentManager(FragmentManager fragmentManager) {
        super.attachFragmentManager(fragmentManager);
        // Each call shows a new editor dialog under the tag slider_editor_fg.
        SliderEditorFragment.Companion.newInstance(this).show(fragmentManager, "slider_editor_fg");
    }

    /**
     * Settings dialog for one SliderControl. onCreateView prepares the axis lists and position
     * controls, and onViewCreated then wires each widget to the control.
     */
    public static final class SliderEditorFragment extends RatioControlView.ControlSettingsDialog {
        public static final Companion Companion = new Companion();
        /**
         * Sensor choices in spinner order. A position is not a type, so every lookup goes through
         * this list.
         */
        private final ArrayList<SensorMeta> sensorItems = new ArrayList<>();

        /**
         * The remove button hands the control to the parent layout's addControlToContainer and
         * closes the dialog.
         */
        private static final void onRemoveClicked(SliderControl mSlider, SliderEditorFragment fragment, View view) {
            ViewParent parent = mSlider.getParent();
            MRatioLayout mRatioLayout = parent instanceof MRatioLayout ? (MRatioLayout) parent : null;
            if (mRatioLayout != null) {
                mRatioLayout.addControlToContainer(mSlider);
            }
            fragment.dismiss();
        }

        private static final void onAutoResetClicked(SliderControl mSlider, SwitchCompat autoResetSwitch, View view) {
            mSlider.setAutoReset(autoResetSwitch.isChecked());
        }

        /**
         * Shows sensorItems by name. Selection is resolved by position against sensorItems, not
         * through getItem.
         */
        public final class SensorAdapter extends BaseAdapter {
            private Context context;

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            public SensorAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getCount() {
                return SliderEditorFragment.this.getSensorItems().size();
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View itemView = view == null ? LayoutInflater.from(this.context).inflate(LayoutIds.simple_list_item, (ViewGroup) null) : view;
                // getOrNull gives null past the end of the list, which leaves a recycled row's
                // text unchanged.
                SensorMeta item = CollectionsKt.getOrNull(SliderEditorFragment.this.getSensorItems(), position);
                if (item != null) {
                    ((TextView) itemView.findViewById(ViewIds.simple_item_text_view)).setText(item.getName());
                }
                return itemView;
            }
        }

        public final class AxisAdapter extends BaseAdapter {
            private Context context;

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            public AxisAdapter(Context context) {
                this.context = context;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                View itemView = view == null ? LayoutInflater.from(this.context).inflate(LayoutIds.simple_list_item, (ViewGroup) null) : view;
                TextView textView = (TextView) itemView.findViewById(ViewIds.simple_item_text_view);
                // Positions 0, 1 and 2 show X, Y and Z; any other position falls back to X.
                textView.setText(position != 0 ? position != 1 ? position != 2 ? SliderEditorFragment.this.getString(StringIds.axis_x) : SliderEditorFragment.this.getString(StringIds.axis_z) : SliderEditorFragment.this.getString(StringIds.axis_y) : SliderEditorFragment.this.getString(StringIds.axis_x));
                return itemView;
            }
        }

        public final ArrayList<SensorMeta> getSensorItems() {
            return this.sensorItems;
        }

        @Override
        public void onViewCreated(View view, Bundle bundle) {
            super.onViewCreated(view, bundle);
            RatioControlView control = getControl();
            final SliderControl sliderControl = control instanceof SliderControl ? (SliderControl) control : null;
            // Nothing is wired when the control is not a SliderControl or the fragment has no
            // activity.
            if (sliderControl == null) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            String gsensor = getString(StringIds.gsensor);
            // The order here sets the spinner positions 0 to 4, which carry the types 0, 2, 1, 5
            // and -1.
            this.sensorItems.add(new SensorMeta(0, gsensor));
            String accelerationSensor = getString(StringIds.acceleration_sensor);
            this.sensorItems.add(new SensorMeta(2, accelerationSensor));
            String gyroscope = getString(StringIds.gyroscope);
            this.sensorItems.add(new SensorMeta(1, gyroscope));
            String gyroscopeRaw = getString(StringIds.gyroscope_raw);
            this.sensorItems.add(new SensorMeta(5, gyroscopeRaw));
            String off = getString(StringIds.off);
            this.sensorItems.add(new SensorMeta(-1, off));
            view.findViewById(ViewIds.button_remove_sensor).setOnClickListener(clicked -> onRemoveClicked(sliderControl, this, clicked));
            Spinner spinner = (Spinner) view.findViewById(ViewIds.spinner_sensor_axis);
            spinner.setAdapter(new AxisAdapter(activity));
            spinner.setOnItemSelectedListener(new SensorAxisSelectListener(sliderControl));
            // Preselects the current axis; other values leave the spinner at its default.
            switch (sliderControl.getSensorAxis$core_release()) {
                case 0:
                    spinner.setSelection(0);
                    break;
                case 1:
                    spinner.setSelection(1);
                    break;
                case 2:
                    spinner.setSelection(2);
                    break;
            }
            Spinner sensorSpinner = (Spinner) view.findViewById(ViewIds.spinner_sensor_type);
            sensorSpinner.setAdapter(new SensorAdapter(activity));
            // Choosing a sensor stores its type and registers it, then rebuilds the toggle button
            // and the layout. The listener is attached before the preselection below, so that
            // preselection reaches it too.
            sensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    SensorMeta item = CollectionsKt.getOrNull(SliderEditorFragment.this.getSensorItems(), position);
                    if (item != null) {
                        Spinner axisSpinner = spinner;
                        sliderControl.setSensorType$core_release(item.getType());
                        sliderControl.registerSensor(item.getType());
                        // The axis spinner is disabled only for type -1.
                        axisSpinner.setEnabled(item.getType() != -1);
                    }
                    // initButton and refreshLayout run even when the position has no item.
                    sliderControl.initButton();
                    sliderControl.refreshLayout();
                }
            });
            int position = 0;
            // Finds the list position whose type matches the control; with no match the spinner
            // stays at position 0.
            for (SensorMeta item : this.sensorItems) {
                if (item.getType() == sliderControl.getSensorType$core_release()) {
                    sensorSpinner.setSelection(position);
                    break;
                }
                position++;
            }
            Spinner outputAxisSpinner = (Spinner) view.findViewById(ViewIds.slider_output_axis_spinner);
            outputAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position2, long id) {
                    // Maps the chosen axis name to an input, copying its type into axisDevice and
                    // its subtype into axisType. Names missing from the map change nothing.
                    List<String> axisStringList = SliderEditorFragment.this.getAxisesStringList();
                    if (axisStringList != null) {
                        String axisName = axisStringList.get(position2);
                        if (axisName != null) {
                            Map<String, BaseInput> axisInputMap = SliderEditorFragment.this.getAxisInputMap();
                            BaseInput baseInput;
                            if (axisInputMap == null) {
                                baseInput = null;
                            } else {
                                baseInput = axisInputMap.get(axisName);
                            }
                            if (baseInput != null) {
                                sliderControl.setAxisDevice$core_release(baseInput.getType());
                                sliderControl.setAxisType$core_release(baseInput.getSubType());
                            }
                        }
                    }
                }
            });
            List<String> axisStringList = getAxisesStringList();
            // Without an axis list the method stops here, and the seek bars, switch and range
            // slider below are never set up.
            if (axisStringList == null) {
                return;
            }
            outputAxisSpinner.setAdapter(new RatioControlView.ControlSettingsDialog.AxisSpinnerAdapter(activity, axisStringList, null));
            String axisString = getAxisStringFromDeviceAndType(sliderControl.getAxisDevice$core_release(), sliderControl.getAxisType$core_release());
            if (axisString != null) {
                outputAxisSpinner.setSelection(getSpinnerPositionFromAxisString(axisString));
            } else {
                // When the current device and type match no name, the last entry is selected.
                outputAxisSpinner.setSelection(axisStringList.size() - 1);
            }
            SeekBar seekBar = (SeekBar) view.findViewById(ViewIds.static_slider_seekBar);
            seekBar.setMax(100);
            seekBar.setOnSeekBarChangeListener(new SliderProgressListener(sliderControl));
            // Rotation 0..360 maps to progress 0..100 with truncation, so 100° shows as 27.
            // SliderProgressListener ignores this non-user change.
            seekBar.setProgress((int) ((sliderControl.getSliderRotation() / 360) * 100.0f));
            SeekBar widthSeekBar = (SeekBar) view.findViewById(ViewIds.control_rectangle_ratio_seekbar);
            widthSeekBar.setMax(100);
            // This listener does not check fromUser, so the setProgress below also rewrites
            // barWidth as a whole percentage over 100 whenever it changes the value.
            widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    View rootView = SliderEditorFragment.this.getView();
                    // Mirrors the percentage into the text field.
                    if (rootView != null) {
                        ((EditText) rootView.findViewById(ViewIds.radio_width_editText)).setText(String.valueOf(progress));
                    }
                    sliderControl.setBarWidth(progress / 100.0f);
                    sliderControl.updateMatrices();
                    sliderControl.refreshLayout();
                }
            });
            EditText editText = (EditText) view.findViewById(ViewIds.radio_width_editText);
            // Starts from barWidth, the same fraction the listener sets.
            float widthPercent = sliderControl.getBarWidth() * 100.0f;
            widthSeekBar.setProgress((int) widthPercent);
            // The field shows the float form, e.g. "30.0". The watcher is attached afterwards, so
            // this text is not fed back, and it would not parse as an integer anyway.
            editText.setText(String.valueOf(widthPercent));
            editText.addTextChangedListener(new RatioTextWatcher(widthSeekBar));
            SwitchCompat switchCompat = (SwitchCompat) view.findViewById(ViewIds.slider_auto_reset_switch);
            switchCompat.setChecked(sliderControl.isAutoReset());
            // The switch has already toggled when the click listener runs, so isChecked gives the
            // new value.
            switchCompat.setOnClickListener(clicked -> onAutoResetClicked(sliderControl, switchCompat, clicked));
            MultiSlider multiSlider = (MultiSlider) view.findViewById(ViewIds.slider_range_slider);
            // Thumbs 0 and 2 hold the window ends as truncated percentages, so 0.191 shows as 19.
            // Thumb 1 is the live indicator tinted below.
            multiSlider.getThumb(0).setValue((int) (sliderControl.getMinRatio() * 100.0f));
            // BlendModeColorFilter exists from API 29 on; older releases use the PorterDuff
            // overload with the same SRC_ATOP tint.
            if (Build.VERSION.SDK_INT >= 29) {
                Drawable thumbDrawable = multiSlider.getThumb(1).getDrawable();
                if (thumbDrawable != null) {
                    int color = ContextCompat.getColor(activity, ColorRes.sensor_indicator);
                    BlendMode blendMode = BlendMode.SRC_ATOP;
                    thumbDrawable.setColorFilter(new BlendModeColorFilter(color, blendMode));
                }
            } else {
                Drawable thumbDrawable = multiSlider.getThumb(1).getDrawable();
                if (thumbDrawable != null) {
                    thumbDrawable.setColorFilter(ContextCompat.getColor(activity, ColorRes.sensor_indicator), PorterDuff.Mode.SRC_ATOP);
                }
            }
            multiSlider.getThumb(2).setValue((int) (sliderControl.getMaxRatio() * 100.0f));
            // The change listener is attached after the initial values are set, so they do not
            // write back into the ratios.
            multiSlider.setOnThumbValueChangeListener(new ThumbChangeListener(sliderControl));
            // sensorHandler forwards events here while the control is editable, and they move
            // thumb 1.
            sliderControl.setSensorEventListener(new ThumbSensorListener(sliderControl, multiSlider));
            loadPositionValues(view);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            RatioControlView control = getControl();
            SliderControl sliderControl = control instanceof SliderControl ? (SliderControl) control : null;
            if (sliderControl != null) {
                // Closing the dialog unregisters any sensor that the spinner registered, resets
                // the axis sender and recentres the thumb when autoReset is on.
                sliderControl.releaseSensor();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
            View view = inflater.inflate(LayoutIds.slider_editor_dialog, viewGroup, false);
            // The axis map and name list are created and stored here so that onViewCreated can
            // read them; without a context they stay empty.
            setupPositionControls(view);
            HashMap<String, BaseInput> map = new HashMap<>();
            setAxisInputMap(map);
            ArrayList<String> arrayList = new ArrayList<>();
            setAxisesStringList(arrayList);
            Context context = getContext();
            if (context != null) {
                RatioControlView.ControlSettingsDialog.Companion.initAxisInputs(context, map, arrayList, false);
            }
            return view;
        }

        public static final class Companion {
            private Companion() {
            }

            public final SliderEditorFragment newInstance(RatioControlView mControl) {
                Bundle bundle = new Bundle();
                SliderEditorFragment sliderEditorFragment = new SliderEditorFragment();
                // The bundle stays empty; the control reaches the fragment through setControl, not
                // through arguments.
                sliderEditorFragment.setArguments(bundle);
                sliderEditorFragment.setStyle(DialogFragment.STYLE_NORMAL, StyleRes.editor_dialog);
                sliderEditorFragment.setControl(mControl);
                return sliderEditorFragment;
            }
        }
    }
}
