/*
 * Implements an on-screen control that turns motion sensor readings into input reports and a
 * matching icon tilt, plus the dialog that edits it. startSensor registers one listener for the
 * chosen sensor type. Each event first updates baselines or integrated angles, then
 * handleAxisEvent turns each of the three axes into an axis value or a mouse delta, and finally
 * the senders of the configured devices are flushed. The per-axis ratios, device codes, key types
 * and key values are shared state: the dialog's sliders, spinners and text watchers write it, and
 * saveToXml persists it. stopSensor unregisters the listener, resets the axis sender and zeroes
 * the icon tilt; it runs on toggle-off, on detach and on dialog dismiss.
 */
package app.joystick;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayout;
import com.zenrimex.controls.MultiSlider;

import app.gamepad.BaseInput;
import app.layout.LayoutBuilder;
import app.crypto.FileUtils;
import kotlin.collections.CollectionsKt;
import app.connection2.ColorRes;
import app.connection2.LayoutIds;
import app.connection2.StringIds;
import app.connection2.StyleRes;
import app.connection2.ViewIds;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * saveToXml writes the base class's position and size getters as the shape element, and the four
 * ratio constructor arguments go to that base class.
 */
public final class SensorControl extends RatioControlView {
   public static final SensorControl.Companion Companion = new SensorControl.Companion();
   private String triggerScript = "";
   /**
    * Written to XML as holdTriggerDuration; -1 by default.
    */
   private long holdTriggerDuration = -1L;
   /**
    * Kept so saveToXml can write it to a file and the dialog can preview it; null means no icon,
    * and then visualIcon is saved as empty text.
    */
   private Bitmap iconBitmap;
   /**
    * Fractions of each sensor's full range that mark the lower and upper ends of the active span
    * per axis. normalizeAxis turns them into units: for example, 0.191 of the gravity range 19.62
    * gives 0.191 × 19.62 − 9.81 ≈ −6.06 m/s2. The dialog sliders show them multiplied by 100.
    */
   private float xMinRatioSensor = 0.191F;
   private float xMaxRatioSensor = 0.809F;
   private float yMinRatioSensor = 0.191F;
   private float yMaxRatioSensor = 0.809F;
   private float zMinRatioSensor = 0.191F;
   private float zMaxRatioSensor = 0.809F;
   /**
    * Per-axis output ratios, −1 to 1 by default; saveToXml writes them as minRatioAxis and
    * maxRatioAxis.
    */
   private float xMinRatioAxis = -1.0F;
   private float xMaxRatioAxis = 1.0F;
   private float yMinRatioAxis = -1.0F;
   private float yMaxRatioAxis = 1.0F;
   private float zMinRatioAxis = -1.0F;
   private float zMaxRatioAxis = 1.0F;
   /**
    * Device code per axis. onSensorChanged flushes the sender that this code selects (0 trackpad,
    * 1 keyboard, 2 axis, 8 mouse, 9 gamepad). Code 6 makes handleAxisEvent and the slider listener
    * skip the axis.
    */
   private int xAxisDevice = 2;
   private int yAxisDevice = 2;
   private int zAxisDevice = 2;
   /**
    * Key type per axis. −1 makes handleAxisEvent skip the axis; with device 8, the values 1 and 2
    * route the axis to the mouse X or Y delta.
    */
   private int xAxisKeyType = -1;
   private int yAxisKeyType = 4;
   private int zAxisKeyType = -1;
   /**
    * Multipliers applied to the rate or baseline delta when an axis drives the mouse; the dialog's
    * text watchers store 1.0 when the text does not parse.
    */
   private float xAxisKeyValue = 1.0F;
   private float yAxisKeyValue = 1.0F;
   private float zAxisKeyValue = 1.0F;
   /**
    * Saved start state; the constructors copy it into enabled, and setInitialEnable updates both.
    */
   private boolean initialEnable;
   /**
    * Chosen mode: 0 gravity, 1 integrated gyroscope angle, 2 acceleration, 5 raw gyroscope rate,
    * −1 stops the sensor. Any other value takes the default branch of each switch.
    */
   private int sensorType;
   /**
    * The sensor currently registered with sensorListener, or null; startSensor and stopSensor
    * unregister it before replacing or clearing it.
    */
   private Sensor sensor;
   private SensorManager sensorManager;
   /**
    * Gyroscope angles in degrees, integrated from rates in onSensorChanged and clamped to ±90;
    * they restart at 0 on the first event after lastTimestamp is cleared.
    */
   private float xAngle;
   private float yAngle;
   private float zAngle;
   /**
    * Nanosecond timestamp of the previous gyroscope event; 0 marks that the next event only sets
    * the time base.
    */
   private long lastTimestamp;
   /**
    * Degrees turned per axis during the last gyroscope event interval; for sensor types 1 and 5
    * this is the source of the mouse delta.
    */
   private float xRate;
   private float yRate;
   private float zRate;
   /**
    * Receives events from the registered sensor and does all per-event work. Registering this one
    * instance everywhere lets unregisterListener remove it with the same reference.
    */
   private final SensorEventListener sensorListener = new SensorEventListener() {
      // Maps the current reading of one axis into -1..1 within the configured sensor range.
      public final float normalizeAxis(int axis, SensorEvent event) {
         float value = 0.0F;
         float min = 0.0F;
         float max = 0.0F;
         float rawMax = 0.0F;
         // Each case turns the two ratios into units and enforces a minimum span; the shared tail
         // after the switch then clamps the reading and scales it.
         switch(SensorControl.this.getSensorType$core_release()) {
         case 0:
            // gravity, +/-9.81 m/s2
            value = event.values[axis];
            switch(axis) {
            case 0:
               min = SensorControl.this.getXMinRatioSensor() * 19.62F - 9.81F;
               rawMax = SensorControl.this.getXMaxRatioSensor() * 19.62F - 9.81F;
               break;
            case 1:
               min = SensorControl.this.getYMinRatioSensor() * 19.62F - 9.81F;
               rawMax = SensorControl.this.getYMaxRatioSensor() * 19.62F - 9.81F;
               break;
            case 2:
               min = SensorControl.this.getZMinRatioSensor() * 19.62F - 9.81F;
               rawMax = SensorControl.this.getZMaxRatioSensor() * 19.62F - 9.81F;
            }

            // Keeps a span of at least 1.176 m/s2. min is capped at 8.634, so min + 1.176 stays
            // within 9.81, and max is raised to at least min + 1.176. Example: ratios 0.5 and 0.52
            // give min 0 and raw max ≈ 0.39, so max becomes 1.176.
            if (min + 1.176F > 9.81F) {
               min = 8.634001F;
            }

            max = min + 1.176F;
            if (!(rawMax < max)) {
               max = rawMax;
            }
            break;
         case 1:
            // integrated gyroscope angle, +/-90 degrees
            switch(axis) {
            case 0:
               value = SensorControl.this.xAngle;
               min = SensorControl.this.getXMinRatioSensor() * 180.0F - 90.0F;
               rawMax = SensorControl.this.getXMaxRatioSensor() * 180.0F - 90.0F;
               break;
            case 1:
               value = SensorControl.this.yAngle;
               min = SensorControl.this.getYMinRatioSensor() * 180.0F - 90.0F;
               rawMax = SensorControl.this.getYMaxRatioSensor() * 180.0F - 90.0F;
               break;
            case 2:
               value = SensorControl.this.zAngle;
               min = SensorControl.this.getZMinRatioSensor() * 180.0F - 90.0F;
               rawMax = SensorControl.this.getZMaxRatioSensor() * 180.0F - 90.0F;
            }

            // The same rule in degrees with a 10 degree minimum span: min is capped at 80, so with
            // both ratios at 1.0 the span is 80 to 90.
            if (min + 10.0F > 90.0F) {
               min = 80.0F;
            }

            max = min + 10.0F;
            if (!(rawMax < max)) {
               max = rawMax;
            }
            break;
         case 2:
            // acceleration, +/-49.05 m/s2
            value = event.values[axis];
            switch(axis) {
            case 0:
               min = SensorControl.this.getXMinRatioSensor() * 98.100006F - 49.050003F;
               rawMax = SensorControl.this.getXMaxRatioSensor() * 98.100006F - 49.050003F;
               break;
            case 1:
               min = SensorControl.this.getYMinRatioSensor() * 98.100006F - 49.050003F;
               rawMax = SensorControl.this.getYMaxRatioSensor() * 98.100006F - 49.050003F;
               break;
            case 2:
               min = SensorControl.this.getZMinRatioSensor() * 98.100006F - 49.050003F;
               rawMax = SensorControl.this.getZMaxRatioSensor() * 98.100006F - 49.050003F;
            }

            // The same 1.176 minimum span, applied to the ±49.05 acceleration range, with min
            // capped at 47.874.
            if (min + 1.176F > 49.050003F) {
               min = 47.874004F;
            }

            max = min + 1.176F;
            if (!(rawMax < max)) {
               max = rawMax;
            }
            break;
         case 5:
            // raw gyroscope rate, +/-23.56 rad/s
            value = event.values[axis];
            switch(axis) {
            case 0:
               min = SensorControl.this.getXMinRatioSensor() * 47.12389F - 23.561945F;
               rawMax = SensorControl.this.getXMaxRatioSensor() * 47.12389F - 23.561945F;
               break;
            case 1:
               min = SensorControl.this.getYMinRatioSensor() * 47.12389F - 23.561945F;
               rawMax = SensorControl.this.getYMaxRatioSensor() * 47.12389F - 23.561945F;
               break;
            case 2:
               min = SensorControl.this.getZMinRatioSensor() * 47.12389F - 23.561945F;
               rawMax = SensorControl.this.getZMaxRatioSensor() * 47.12389F - 23.561945F;
            }

            // No minimum span here. max is raised to min when it falls below, and an empty span
            // returns 0 before the division: for example, both ratios at 0.5 give min = max = 0
            // and a result of 0.
            if (min > 23.561945F) {
               min = 23.561945F;
            }

            max = rawMax < min ? min : rawMax;
            if (max == min) {
               return 0.0F;
            }
            break;
         default:
            break;
         }

         // Clamps the reading into the span, then maps its midpoint to 0 and its ends to ±1.
         // Example with the default gravity ratios: the span is about ±6.06, so a reading of 3.03
         // gives about 0.5, and a reading of 8 clamps to 6.06 and gives 1.
         if (value < min) {
            value = min;
         } else if (value > max) {
            value = max;
         }

         return (value - (max + min) / 2) / ((max - min) / 2);
      }

      // Routes one axis. It is skipped when keyType is −1 or the device is 6. Device 8 with key
      // type 1 or 2 becomes a mouse delta; any other combination becomes a normalized axis value
      // plus an icon tilt.
      public final void handleAxisEvent(SensorEvent event, int axis, int deviceType, int keyType, float keyValue) {
         if (keyType != -1 && deviceType != 6) {
            if (deviceType == 8 && (keyType == 1 || keyType == 2)) {
               // Mouse source per sensor type: the integrated rate for types 1 and 5, or the
               // distance from the baseline for types 0 and 2, multiplied by keyValue. For
               // example, a 2.5 degree rate with keyValue 4 gives 10. Other types leave 0.
               float value = 0.0F;
               if (axis != 0) {
                  if (axis != 1) {
                     if (axis == 2) {
                        if (SensorControl.this.getSensorType$core_release() != 1 && SensorControl.this.getSensorType$core_release() != 5) {
                           if (SensorControl.this.getSensorType$core_release() == 2 || SensorControl.this.getSensorType$core_release() == 0) {
                              value = SensorControl.this.zDelta * keyValue;
                           }
                        } else {
                           value = SensorControl.this.zRate * keyValue;
                        }
                     }
                  } else if (SensorControl.this.getSensorType$core_release() != 1 && SensorControl.this.getSensorType$core_release() != 5) {
                     if (SensorControl.this.getSensorType$core_release() == 2 || SensorControl.this.getSensorType$core_release() == 0) {
                        value = SensorControl.this.yDelta * keyValue;
                     }
                  } else {
                     value = SensorControl.this.yRate * keyValue;
                  }
               } else if (SensorControl.this.getSensorType$core_release() != 1 && SensorControl.this.getSensorType$core_release() != 5) {
                  if (SensorControl.this.getSensorType$core_release() == 2 || SensorControl.this.getSensorType$core_release() == 0) {
                     value = SensorControl.this.xDelta * keyValue;
                  }
               } else {
                  value = SensorControl.this.xRate * keyValue;
               }

               // The cast truncates toward zero and then keeps the low 8 bits, so 10.9 becomes 10;
               // only values within −128..127 pass through unchanged.
               if (keyType == 1) {
                  RatioControlView.Companion.getTrackPadSender().getMouse().setDeltaX((byte)(int)value);
               }

               if (keyType == 2) {
                  RatioControlView.Companion.getTrackPadSender().getMouse().setDeltaY((byte)(int)value);
               }
            } else {
               // dispatchAxisInput receives the −1..1 result together with the axis's device and
               // key type; the same result is then scaled to degrees for the icon tilt.
               float result = this.normalizeAxis(axis, event);
               SensorControl.this.dispatchAxisInput(deviceType, keyType, result);
               // Example: a result of 0.5 gives a delta of 45 degrees. That delta is clamped to
               // the axis's ratios mapped onto −90..90, which is ±55.62 for the defaults 0.191 and
               // 0.809.
               float delta = result * 90.0F;
               if (axis != 0) {
                  if (axis != 1) {
                     if (axis == 2) {
                        float offsetMin = SensorControl.this.getZMinRatioSensor() * 180.0F + -90.0F;
                        float offsetMax = SensorControl.this.getZMaxRatioSensor() * 180.0F + -90.0F;
                        if (delta < offsetMin) {
                           delta = offsetMin;
                        } else if (delta > offsetMax) {
                           delta = offsetMax;
                        }

                        // Z drives rotationX, Y drives the flat rotation and X drives rotationY;
                        // without an icon view no tilt is shown.
                        View it = SensorControl.this.iconView;
                        if (it != null) {
                           it.setRotationX(delta);
                        }
                     }
                  } else {
                     float offsetMin = SensorControl.this.getYMinRatioSensor() * 180.0F + -90.0F;
                     float offsetMax = SensorControl.this.getYMaxRatioSensor() * 180.0F + -90.0F;
                     if (delta < offsetMin) {
                        delta = offsetMin;
                     } else if (delta > offsetMax) {
                        delta = offsetMax;
                     }

                     View it = SensorControl.this.iconView;
                     if (it != null) {
                        it.setRotation(delta);
                     }
                  }
               } else {
                  float offsetMin = SensorControl.this.getXMinRatioSensor() * 180.0F + -90.0F;
                  float offsetMax = SensorControl.this.getXMaxRatioSensor() * 180.0F + -90.0F;
                  if (delta < offsetMin) {
                     delta = offsetMin;
                  } else if (delta > offsetMax) {
                     delta = offsetMax;
                  }

                  View it = SensorControl.this.iconView;
                  if (it != null) {
                     it.setRotationY(delta);
                  }
               }
            }
         }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
         // Accuracy changes are only forwarded, and only while the control is editable.
         if (SensorControl.this.isEditable()) {
            SensorEventListener listener = SensorControl.this.sensorEventListener;
            if (listener != null) {
               listener.onAccuracyChanged(sensor, accuracy);
            }
         }
      }

      @Override
      public void onSensorChanged(SensorEvent event) {
         // First updates the per-type state that handleAxisEvent reads (baseline deltas or
         // integrated angles), then handles the three axes, then flushes the senders.
         switch(SensorControl.this.getSensorType$core_release()) {
         case 0:
         case 2:
            // the first reading becomes the baseline of each axis
            if (SensorControl.this.xLast == 0.0F) {
               SensorControl.this.xLast = event.values[0];
            }

            // Example: with baseline 9.5, a reading of 9.8 gives a delta of 0.3. A reading of
            // exactly 0 leaves the baseline at 0, so the next reading is taken as the baseline.
            // Nothing in this class resets the baselines, so they persist across stop and restart.
            SensorControl.this.xDelta = event.values[0] - SensorControl.this.xLast;
            if (SensorControl.this.yLast == 0.0F) {
               SensorControl.this.yLast = event.values[1];
            }

            SensorControl.this.yDelta = event.values[1] - SensorControl.this.yLast;
            if (SensorControl.this.zLast == 0.0F) {
               SensorControl.this.zLast = event.values[2];
            }

            SensorControl.this.zDelta = event.values[2] - SensorControl.this.zLast;
            break;
         case 1:
         case 5:
            // After a (re)start the first event only sets the time base: deltaTime is 0, so every
            // rate is 0 for that event. All three angles restart at 0 here.
            if (SensorControl.this.lastTimestamp == 0L) {
               SensorControl.this.lastTimestamp = event.timestamp;
               SensorControl.this.xAngle = 0.0F;
               SensorControl.this.yAngle = 0.0F;
               SensorControl.this.zAngle = 0.0F;
            }

            // nanoseconds to seconds; rates are integrated in degrees
            float deltaTime = (event.timestamp - SensorControl.this.lastTimestamp) * 1e-09F;
            // Example: 2 rad/s over a 20 ms interval gives 2 × 0.02 × 57.29578 ≈ 2.29 degrees,
            // which is added to the angle before the ±90 clamp.
            SensorControl.this.xRate = event.values[0] * deltaTime * 57.29578F;
            SensorControl.this.xAngle = SensorControl.this.xAngle + SensorControl.this.xRate;
            if (SensorControl.this.xAngle < -90.0F) {
               SensorControl.this.xAngle = -90.0F;
            } else if (SensorControl.this.xAngle > 90.0F) {
               SensorControl.this.xAngle = 90.0F;
            }

            SensorControl.this.yRate = event.values[1] * deltaTime * 57.29578F;
            SensorControl.this.yAngle = SensorControl.this.yAngle + SensorControl.this.yRate;
            if (SensorControl.this.yAngle < -90.0F) {
               SensorControl.this.yAngle = -90.0F;
            } else if (SensorControl.this.yAngle > 90.0F) {
               SensorControl.this.yAngle = 90.0F;
            }

            SensorControl.this.zRate = event.values[2] * deltaTime * 57.29578F;
            SensorControl.this.zAngle = SensorControl.this.zAngle + SensorControl.this.zRate;
            if (SensorControl.this.zAngle < -90.0F) {
               SensorControl.this.zAngle = -90.0F;
            } else if (SensorControl.this.zAngle > 90.0F) {
               SensorControl.this.zAngle = 90.0F;
            }

            // Stored after all three axes, so the next event measures its interval from this one.
            SensorControl.this.lastTimestamp = event.timestamp;
            break;
         default:
            break;
         }

         // Devices are collected in x, y, z order, so a device chosen for several axes flushes its
         // sender once per axis. For example, all three axes on device 2 send the axis report
         // three times per event.
         ArrayList<Integer> configuredAxisDevices = new ArrayList<>(0);
         configuredAxisDevices.add(SensorControl.this.getXAxisDevice());
         this.handleAxisEvent(event, 0, SensorControl.this.getXAxisDevice(), SensorControl.this.getXAxisKeyType$core_release(), SensorControl.this.getXAxisKeyValue$core_release());
         configuredAxisDevices.add(SensorControl.this.getYAxisDevice());
         this.handleAxisEvent(event, 1, SensorControl.this.getYAxisDevice(), SensorControl.this.getYAxisKeyType$core_release(), SensorControl.this.getYAxisKeyValue$core_release());
         configuredAxisDevices.add(SensorControl.this.getZAxisDevice());
         this.handleAxisEvent(event, 2, SensorControl.this.getZAxisDevice(), SensorControl.this.getZAxisKeyType$core_release(), SensorControl.this.getZAxisKeyValue$core_release());

         // Codes outside this switch, such as 6, flush nothing.
         for (Integer device : configuredAxisDevices) {
            switch(device) {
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
         }

         // Forwards to the dialog's slider listener only in edit mode, and only after the reports
         // have been sent.
         if (SensorControl.this.isEditable()) {
            SensorEventListener listener = SensorControl.this.sensorEventListener;
            if (listener != null) {
               listener.onSensorChanged(event);
            }
         }
      }
   };
   /**
    * Baseline reading per axis for sensor types 0 and 2; 0 means no baseline has been captured
    * yet.
    */
   private float xLast;
   private float yLast;
   private float zLast;
   /**
    * Latest reading minus the baseline per axis; for sensor types 0 and 2 this is the mouse
    * source.
    */
   private float xDelta;
   private float yDelta;
   private float zDelta;
   /**
    * Set once iconView has been added as a child, so setIcon never adds it twice.
    */
   private boolean iconAdded;
   /**
    * Toggle backgrounds for the on and off states; either can be null.
    */
   private BitmapDrawable onImage;
   private BitmapDrawable offImage;
   private TextView nameView;
   /**
    * Created by setIcon. Once it is non-null, onLayout shrinks the toggle to a centered square and
    * handleAxisEvent tilts this view.
    */
   private View iconView;
   /**
    * Written to XML as the mode element.
    */
   private int mode;
   private String name;
   /**
    * Second listener that receives forwarded events while the control is editable; the dialog sets
    * it to a SensorSliderListener.
    */
   private SensorEventListener sensorEventListener;
   /**
    * Current on/off state; it starts from initialEnable and is flipped by taps on the toggle
    * outside edit mode.
    */
   private boolean enabled;
   /**
    * Tap target whose background shows onImage or offImage.
    */
   private View toggleView;

   /**
    * Flips enabled, starts or stops the sensor to match, and swaps the background. The start and
    * stop happen inside the toggleView null check, which the constructors always satisfy.
    */
   private final void toggleSensor() {
      this.enabled = !this.enabled;
      boolean on = this.enabled;
      View toggle = this.toggleView;
      if (toggle != null) {
         BitmapDrawable drawable;
         if (on) {
            this.startSensor(this.sensorType);
            drawable = this.onImage;
         } else {
            this.stopSensor();
            drawable = this.offImage;
         }

         toggle.setBackground(drawable);
      }
   }

   private final void stopSensor() {
      if (this.sensorManager == null) {
         // The manager is fetched lazily because the control can be stopped before any start, for
         // example on detach.
         Object systemService = this.getContext().getSystemService("sensor");
         this.sensorManager = systemService instanceof SensorManager ? (SensorManager)systemService : null;
      }

      Sensor current = this.sensor;
      if (current != null) {
         SensorManager manager = this.sensorManager;
         if (manager != null) {
            manager.unregisterListener(this.sensorListener, current);
         }

         this.sensor = null;
      }

      // Clearing the timestamp makes the next gyroscope start rebase time and restart the angles
      // at 0.
      this.lastTimestamp = 0L;
      // Resets the shared axis sender and sends it once, so the reset values go out in place of
      // the last reading.
      RatioControlView.Companion companion = RatioControlView.Companion;
      companion.getAxisSender().reset();
      companion.getAxisSender().send();
      // Returns the icon to its untilted pose on all three rotations.
      View view = this.iconView;
      if (view != null) {
         view.setRotation(0.0F);
      }

      view = this.iconView;
      if (view != null) {
         view.setRotationX(0.0F);
      }

      view = this.iconView;
      if (view != null) {
         view.setRotationY(0.0F);
      }
   }

   // Converts a reading into a 0..100 slider position for the given axis.
   private final int axisValueToKey(int axis, float value) {
      float scaled;
      float range;
      // Maps the sensor's full range linearly onto 0..100 and truncates: gravity −9.81 gives 0,
      // while 12 gives 111, which lies outside 0..100.
      switch(this.sensorType) {
      case 0:
         scaled = (value + 9.81F) * 100;
         range = 19.62F;
         break;
      case 1:
         // Type 1 ignores value and uses the integrated angle of the chosen axis, so −90 degrees
         // gives 0 and 90 gives 100.
         float angle = this.xAngle;
         if (axis == 1) {
            angle = this.yAngle;
         } else if (axis == 2) {
            angle = this.zAngle;
         }

         scaled = (angle - -90.0F) * 100;
         range = 180.0F;
         break;
      case 2:
         scaled = (value + 49.050003F) * 100;
         range = 98.100006F;
         break;
      case 5:
         scaled = (value + 23.561945F) * 100;
         range = 47.12389F;
         break;
      // −1 and any other type give 0.
      default:
         return 0;
      }

      return (int)(scaled / range);
   }

   /**
    * Builds the name label and toggle children. name is still null at this point, and enabled
    * starts false because initialEnable stays false until it is set.
    */
   public SensorControl(Context context) {
      super(context);
      this.nameView = new TextView(this.getContext());
      this.addView(this.nameView);
      this.toggleView = new View(this.getContext());
      this.addView(this.toggleView);
      TextView view = this.nameView;
      if (view != null) {
         view.setText(this.name);
      }

      view = this.nameView;
      if (view != null) {
         view.setGravity(Gravity.CENTER);
      }

      view = this.nameView;
      if (view != null) {
         view.setTextColor(Color.WHITE);
      }

      this.enabled = this.initialEnable;
      View toggle = this.toggleView;
      if (toggle != null) {
         // Taps toggle the sensor only outside edit mode.
         toggle.setOnClickListener(it -> onToggleClick(this, it));
      }
   }

   /**
    * Same child setup as the one-argument constructor, followed by setName so that the label shows
    * n.
    */
   public SensorControl(Context context, String n, float ratioX, float ratioY, float ratioW, float ratioH) {
      super(context, ratioX, ratioY, ratioW, ratioH);
      this.nameView = new TextView(this.getContext());
      this.addView(this.nameView);
      this.toggleView = new View(this.getContext());
      this.addView(this.toggleView);
      TextView view = this.nameView;
      if (view != null) {
         view.setText(this.name);
      }

      view = this.nameView;
      if (view != null) {
         view.setGravity(Gravity.CENTER);
      }

      view = this.nameView;
      if (view != null) {
         view.setTextColor(Color.WHITE);
      }

      this.enabled = this.initialEnable;
      View toggle = this.toggleView;
      if (toggle != null) {
         toggle.setOnClickListener(it -> onToggleClick(this, it));
      }

      this.setName$core_release(n);
   }

   /**
    * Static entry point that lets SensorSliderListener, outside this class, reach the private
    * axisValueToKey.
    */
   public static final int axisKeyValueOf(SensorControl control, int axis, float value) {
      return control.axisValueToKey(axis, value);
   }

   private final void startSensor(int sensorType) {
      // The type is recorded first, so −1 is stored before stopping; for the gyroscope modes the
      // time base is cleared so that the first event restarts the angles.
      this.sensorType = sensorType;
      if (sensorType == -1) {
         this.stopSensor();
         return;
      }

      // Android sensor types: 9 gravity, 4 gyroscope, 1 accelerometer
      int androidSensorType = 4;
      // Types 1 and 5 both keep the gyroscope; unknown types fall back to gravity.
      switch(sensorType) {
      case 0:
         androidSensorType = 9;
         break;
      case 1:
      case 5:
         this.lastTimestamp = 0L;
         break;
      case 2:
         androidSensorType = 1;
         break;
      default:
         androidSensorType = 9;
      }

      // Fetches the manager again on each start, then unregisters any current sensor, so the
      // previous registration is removed before a new one is made.
      Object systemService = this.getContext().getSystemService("sensor");
      SensorManager manager = systemService instanceof SensorManager ? (SensorManager)systemService : null;
      this.sensorManager = manager;
      Sensor current = this.sensor;
      if (current != null) {
         if (manager != null) {
            manager.unregisterListener(this.sensorListener, current);
         }

         this.sensor = null;
      }

      Sensor newSensor = null;
      SensorManager sensorManager = this.sensorManager;
      if (sensorManager != null) {
         // getDefaultSensor returns null when the device lacks that sensor type; sensor then stays
         // null and no events arrive.
         newSensor = sensorManager.getDefaultSensor(androidSensorType);
      }

      this.sensor = newSensor;
      if (newSensor != null) {
         SensorManager registerManager = this.sensorManager;
         if (registerManager != null) {
            // SENSOR_DELAY_GAME sets the event rate, and with it how often the gyroscope
            // integration and the per-event sends run.
            registerManager.registerListener(this.sensorListener, newSensor, SensorManager.SENSOR_DELAY_GAME);
         }
      }
   }

   private final void setSensorEventListener(SensorEventListener sensorEventListener) {
      // Called by the dialog to install the edit-mode forwarding target.
      this.sensorEventListener = sensorEventListener;
   }

   public final boolean isInitialEnable() {
      return this.initialEnable;
   }

   public final long getHoldTriggerDuration() {
      return this.holdTriggerDuration;
   }

   public final int getMode() {
      return this.mode;
   }

   public final String getName$core_release() {
      return this.name;
   }

   public final int getSensorType$core_release() {
      return this.sensorType;
   }

   public final String getTriggerScript$core_release() {
      return this.triggerScript;
   }

   public final int getXAxisDevice() {
      return this.xAxisDevice;
   }

   public final int getXAxisKeyType$core_release() {
      return this.xAxisKeyType;
   }

   public final float getXAxisKeyValue$core_release() {
      return this.xAxisKeyValue;
   }

   public final float getXMaxRatioAxis() {
      return this.xMaxRatioAxis;
   }

   public final float getXMaxRatioSensor() {
      return this.xMaxRatioSensor;
   }

   public final float getXMinRatioAxis() {
      return this.xMinRatioAxis;
   }

   public final float getXMinRatioSensor() {
      return this.xMinRatioSensor;
   }

   public final int getYAxisDevice() {
      return this.yAxisDevice;
   }

   public final int getYAxisKeyType$core_release() {
      return this.yAxisKeyType;
   }

   public final float getYAxisKeyValue$core_release() {
      return this.yAxisKeyValue;
   }

   public final float getYMaxRatioAxis() {
      return this.yMaxRatioAxis;
   }

   public final float getYMaxRatioSensor() {
      return this.yMaxRatioSensor;
   }

   public final float getYMinRatioAxis() {
      return this.yMinRatioAxis;
   }

   public final float getYMinRatioSensor() {
      return this.yMinRatioSensor;
   }

   public final int getZAxisDevice() {
      return this.zAxisDevice;
   }

   public final int getZAxisKeyType$core_release() {
      return this.zAxisKeyType;
   }

   public final float getZAxisKeyValue$core_release() {
      return this.zAxisKeyValue;
   }

   public final float getZMaxRatioAxis() {
      return this.zMaxRatioAxis;
   }

   public final float getZMaxRatioSensor() {
      return this.zMaxRatioSensor;
   }

   public final float getZMinRatioAxis() {
      return this.zMinRatioAxis;
   }

   public final float getZMinRatioSensor() {
      return this.zMinRatioSensor;
   }

   private static final void onToggleClick(SensorControl control, View it) {
      // Taps in edit mode do not switch the sensor.
      if (!control.isEditable()) {
         control.toggleSensor();
      }
   }

   public final void refreshSensor() {
      // Reapplies the background only when both images exist, then starts or stops the sensor to
      // match enabled, using the current sensorType.
      BitmapDrawable on = this.onImage;
      if (on != null) {
         BitmapDrawable off = this.offImage;
         if (off != null) {
            View toggle = this.toggleView;
            if (toggle != null) {
               toggle.setBackground(!this.enabled ? off : on);
            }
         }
      }

      if (this.enabled) {
         Log.e("dsd", "switchSensor");
         this.startSensor(this.sensorType);
      } else {
         this.stopSensor();
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      // Unregisters the listener and resets the outputs when the control leaves the window.
      super.onDetachedFromWindow();
      this.stopSensor();
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      TextView label = this.nameView;
      if (label != null) {
         label.layout(0, 0, r - l, b - t);
      }

      View icon = this.iconView;
      if (icon != null) {
         icon.layout(0, 0, r - l, b - t);
      }

      // The label and icon fill the control, and the toggle does too unless an icon exists; with
      // an icon, the toggle becomes a centered square 40% of the shorter side. Example: 200 × 100
      // gives a 40-pixel square from (80, 30) to (120, 70).
      if (this.iconView != null) {
         int width = r - l;
         int height = b - t;
         // with an icon the toggle area is 40% of the shorter side, centered
         double imgSize = (width > height ? height : width) * 0.4;
         View toggle = this.toggleView;
         if (toggle != null) {
            toggle.layout((int)((width - imgSize) / 2), (int)((height - imgSize) / 2), (int)((width + imgSize) / 2), (int)((height + imgSize) / 2));
         }
      } else {
         View toggle = this.toggleView;
         if (toggle != null) {
            toggle.layout(0, 0, r - l, b - t);
         }
      }
   }

   @Override
   public void saveToXml(File savePath, XmlSerializer xmlSerializer) throws IOException {
      // Writes one sensor element with its children in a fixed order; booleans are written as 1 or
      // 0 and numbers in String.valueOf form.
      xmlSerializer.startTag("", "sensor");
      xmlSerializer.startTag("", "name");
      xmlSerializer.text(this.name);
      xmlSerializer.endTag("", "name");
      xmlSerializer.startTag("", "mode");
      xmlSerializer.text(String.valueOf(this.mode));
      xmlSerializer.endTag("", "mode");
      xmlSerializer.startTag("", "isInitialEnable");
      xmlSerializer.text(this.initialEnable ? "1" : "0");
      xmlSerializer.endTag("", "isInitialEnable");
      xmlSerializer.startTag("", "triggerScript");
      xmlSerializer.text(this.triggerScript);
      xmlSerializer.endTag("", "triggerScript");
      xmlSerializer.startTag("", "holdTriggerDuration");
      xmlSerializer.text(String.valueOf(this.holdTriggerDuration));
      xmlSerializer.endTag("", "holdTriggerDuration");
      xmlSerializer.startTag("", "sensorType");
      xmlSerializer.text(String.valueOf(this.sensorType));
      xmlSerializer.endTag("", "sensorType");
      // onImage and offImage are written as empty text whatever images are loaded.
      xmlSerializer.startTag("", "onImage");
      xmlSerializer.text("");
      xmlSerializer.endTag("", "onImage");
      xmlSerializer.startTag("", "offImage");
      xmlSerializer.text("");
      xmlSerializer.endTag("", "offImage");
      // With an icon, the bitmap is saved in savePath under a generated unique name, and the value
      // returned by saveDrawable is written; without one, the entry is empty.
      Bitmap icon = this.iconBitmap;
      String iconFile;
      if (icon == null) {
         iconFile = "";
      } else {
         String timestamp = FileUtils.instance.generateUniqueName();
         iconFile = LayoutStore.INSTANCE.saveDrawable(savePath, timestamp, icon);
      }

      xmlSerializer.startTag("", "visualIcon");
      xmlSerializer.text(iconFile);
      xmlSerializer.endTag("", "visualIcon");
      xmlSerializer.startTag("", "shape");
      xmlSerializer.attribute("", "left", String.valueOf(this.getMx$core_release()));
      xmlSerializer.attribute("", "top", String.valueOf(this.getMy$core_release()));
      xmlSerializer.attribute("", "width", String.valueOf(this.getMWidth$core_release()));
      xmlSerializer.attribute("", "height", String.valueOf(this.getMHeight$core_release()));
      xmlSerializer.endTag("", "shape");
      // Each axis element carries that axis's device, key type, both ratio pairs and key value.
      xmlSerializer.startTag("", "xAxis");
      xmlSerializer.attribute("", "device", String.valueOf(this.xAxisDevice));
      xmlSerializer.attribute("", "keyType", String.valueOf(this.xAxisKeyType));
      xmlSerializer.attribute("", "minRatioSensor", String.valueOf(this.xMinRatioSensor));
      xmlSerializer.attribute("", "maxRatioSensor", String.valueOf(this.xMaxRatioSensor));
      xmlSerializer.attribute("", "minRatioAxis", String.valueOf(this.xMinRatioAxis));
      xmlSerializer.attribute("", "maxRatioAxis", String.valueOf(this.xMaxRatioAxis));
      xmlSerializer.attribute("", "keyValue", String.valueOf(this.xAxisKeyValue));
      xmlSerializer.endTag("", "xAxis");
      xmlSerializer.startTag("", "yAxis");
      xmlSerializer.attribute("", "device", String.valueOf(this.yAxisDevice));
      xmlSerializer.attribute("", "keyType", String.valueOf(this.yAxisKeyType));
      xmlSerializer.attribute("", "minRatioSensor", String.valueOf(this.yMinRatioSensor));
      xmlSerializer.attribute("", "maxRatioSensor", String.valueOf(this.yMaxRatioSensor));
      xmlSerializer.attribute("", "minRatioAxis", String.valueOf(this.yMinRatioAxis));
      xmlSerializer.attribute("", "maxRatioAxis", String.valueOf(this.yMaxRatioAxis));
      xmlSerializer.attribute("", "keyValue", String.valueOf(this.yAxisKeyValue));
      xmlSerializer.endTag("", "yAxis");
      xmlSerializer.startTag("", "zAxis");
      xmlSerializer.attribute("", "device", String.valueOf(this.zAxisDevice));
      xmlSerializer.attribute("", "keyType", String.valueOf(this.zAxisKeyType));
      xmlSerializer.attribute("", "minRatioSensor", String.valueOf(this.zMinRatioSensor));
      xmlSerializer.attribute("", "maxRatioSensor", String.valueOf(this.zMaxRatioSensor));
      xmlSerializer.attribute("", "minRatioAxis", String.valueOf(this.zMinRatioAxis));
      xmlSerializer.attribute("", "maxRatioAxis", String.valueOf(this.zMaxRatioAxis));
      xmlSerializer.attribute("", "keyValue", String.valueOf(this.zAxisKeyValue));
      xmlSerializer.endTag("", "zAxis");
      xmlSerializer.endTag("", "sensor");
   }

   public final void setHoldTriggerDuration(long holdTriggerDuration) {
      this.holdTriggerDuration = holdTriggerDuration;
   }

   public final void setIcon(Bitmap bitmap) {
      // Reuses one icon view, adds it to the layout only once, and keeps the bitmap for saving and
      // previewing.
      this.iconBitmap = bitmap;
      View vw = this.iconView;
      if (vw == null) {
         vw = new View(this.getContext());
      }

      this.iconView = vw;
      vw.setBackground(new BitmapDrawable(this.getResources(), bitmap));
      if (!this.iconAdded) {
         this.addView(vw);
         this.iconAdded = true;
      }
   }

   public final void setInitialEnable$core_release(boolean initialEnable) {
      // Updates the saved state, the current state and the background, but does not start or stop
      // the sensor; refreshSensor does that.
      this.initialEnable = initialEnable;
      this.enabled = initialEnable;
      View toggle = this.toggleView;
      if (toggle != null) {
         toggle.setBackground(initialEnable ? this.onImage : this.offImage);
      }
   }

   public final void setMode(int mode) {
      this.mode = mode;
   }

   public final void setName$core_release(String name) {
      this.name = name;
      TextView view = this.nameView;
      if (view != null) {
         view.setText(name);
      }
   }

   public final void setOffImage(Bitmap offImage) {
      BitmapDrawable drawable;
      // A null bitmap clears the drawable. The background is reapplied for the current state, so
      // while the control is on the new off image shows only after it turns off.
      if (offImage == null) {
         drawable = null;
      } else {
         drawable = new BitmapDrawable(this.getResources(), offImage);
      }

      this.offImage = drawable;
      View toggle = this.toggleView;
      if (toggle != null) {
         toggle.setBackground(this.enabled ? this.onImage : drawable);
      }
   }

   public final void setOnImage(Bitmap onImage) {
      BitmapDrawable drawable;
      // A null bitmap clears the drawable. The background is reapplied for the current state, so
      // while the control is off the new on image shows only after it turns on.
      if (onImage == null) {
         drawable = null;
      } else {
         drawable = new BitmapDrawable(this.getResources(), onImage);
      }

      this.onImage = drawable;
      View toggle = this.toggleView;
      if (toggle != null) {
         toggle.setBackground(!this.enabled ? this.offImage : drawable);
      }
   }

   public final void setSensorType$core_release(int sensorType) {
      // Stores the type only; the running sensor is not changed until startSensor or refreshSensor
      // runs.
      this.sensorType = sensorType;
   }

   public final void setTriggerScript$core_release(String triggerScript) {
      this.triggerScript = triggerScript;
   }

   public final void setXAxisDevice(int xAxisDevice) {
      this.xAxisDevice = xAxisDevice;
   }

   public final void setXAxisKeyType$core_release(int xAxisKeyType) {
      this.xAxisKeyType = xAxisKeyType;
   }

   public final void setXAxisKeyValue$core_release(float xAxisKeyValue) {
      this.xAxisKeyValue = xAxisKeyValue;
   }

   public final void setXMaxRatioAxis(float xMaxRatioAxis) {
      this.xMaxRatioAxis = xMaxRatioAxis;
   }

   public final void setXMaxRatioSensor(float xMaxRatioSensor) {
      this.xMaxRatioSensor = xMaxRatioSensor;
   }

   public final void setXMinRatioAxis(float xMinRatioAxis) {
      this.xMinRatioAxis = xMinRatioAxis;
   }

   public final void setXMinRatioSensor(float xMinRatioSensor) {
      this.xMinRatioSensor = xMinRatioSensor;
   }

   public final void setYAxisDevice(int yAxisDevice) {
      this.yAxisDevice = yAxisDevice;
   }

   public final void setYAxisKeyType$core_release(int yAxisKeyType) {
      this.yAxisKeyType = yAxisKeyType;
   }

   public final void setYAxisKeyValue$core_release(float yAxisKeyValue) {
      this.yAxisKeyValue = yAxisKeyValue;
   }

   public final void setYMaxRatioAxis(float yMaxRatioAxis) {
      this.yMaxRatioAxis = yMaxRatioAxis;
   }

   public final void setYMaxRatioSensor(float yMaxRatioSensor) {
      this.yMaxRatioSensor = yMaxRatioSensor;
   }

   public final void setYMinRatioAxis(float yMinRatioAxis) {
      this.yMinRatioAxis = yMinRatioAxis;
   }

   public final void setYMinRatioSensor(float yMinRatioSensor) {
      this.yMinRatioSensor = yMinRatioSensor;
   }

   public final void setZAxisDevice(int zAxisDevice) {
      this.zAxisDevice = zAxisDevice;
   }

   public final void setZAxisKeyType$core_release(int zAxisKeyType) {
      this.zAxisKeyType = zAxisKeyType;
   }

   public final void setZAxisKeyValue$core_release(float zAxisKeyValue) {
      this.zAxisKeyValue = zAxisKeyValue;
   }

   public final void setZMaxRatioAxis(float zMaxRatioAxis) {
      this.zMaxRatioAxis = zMaxRatioAxis;
   }

   public final void setZMaxRatioSensor(float zMaxRatioSensor) {
      this.zMaxRatioSensor = zMaxRatioSensor;
   }

   public final void setZMinRatioAxis(float zMinRatioAxis) {
      this.zMinRatioAxis = zMinRatioAxis;
   }

   public final void setZMinRatioSensor(float zMinRatioSensor) {
      this.zMinRatioSensor = zMinRatioSensor;
   }

   @Override
   public void attachFragmentManager(FragmentManager fragmentManager) {
      // After the base class attaches, the editor dialog for this control is shown on every call.
      super.attachFragmentManager(fragmentManager);
      SensorControl.SensorEditDialog.factory.newInstance(this).show(fragmentManager, "sensor_editor_dlg");
   }

   /**
    * Holds no members.
    */
   public static final class Companion {
      private Companion() {
      }
   }

   /**
    * onCreateView builds the axis input lists, onViewCreated binds every widget to the control,
    * and onDismiss stops the sensor that type selection started.
    */
   public static final class SensorEditDialog extends ControlSettingsDialog {
      public static final SensorControl.SensorEditDialog.DialogFactory factory = new SensorControl.SensorEditDialog.DialogFactory();
      /**
       * Sensor types offered by the type spinner, filled by onViewCreated; spinner positions index
       * this list.
       */
      private final ArrayList<SensorMeta> sensorTypes = new ArrayList<>();

      /**
       * dismiss() is called whether or not the parent is an MRatioLayout.
       */
      private static final void removeSensor(SensorControl sensor, SensorControl.SensorEditDialog dialog, View it) {
         ViewParent parent = sensor.getParent();
         MRatioLayout ratioLayout;
         if (parent instanceof MRatioLayout) {
            ratioLayout = (MRatioLayout)parent;
         } else {
            ratioLayout = null;
         }

         if (ratioLayout != null) {
            ratioLayout.addControlToContainer(sensor);
         }

         dialog.dismiss();
      }

      /**
       * Acts only when the click left the button checked.
       */
      private static final void onEnableChecked(RadioButton button, SensorControl sensor, View it) {
         if (button.isChecked()) {
            sensor.setInitialEnable$core_release(true);
         }
      }

      private static final void onDisableChecked(RadioButton button, SensorControl sensor, View it) {
         if (button.isChecked()) {
            sensor.setInitialEnable$core_release(false);
         }
      }

      private static final void onPickImage(SensorControl.SensorEditDialog dialog, View v) {
         // Request code 2 is matched in onActivityResult.
         Intent intent = new Intent();
         intent.setType("image/*");
         intent.setAction("android.intent.action.GET_CONTENT");
         dialog.startActivityForResult(intent, 2);
      }

      public final ArrayList<SensorMeta> getSensorTypes() {
         return this.sensorTypes;
      }

      @Override
      public void onViewCreated(View dialogView, Bundle savedInstanceState) {
         super.onViewCreated(dialogView, savedInstanceState);
         // Returns without binding any widget when there is no activity, when the control is not a
         // SensorControl, or when the axis list is missing.
         FragmentActivity activity = this.getActivity();
         if (activity == null) {
            return;
         }

         RatioControlView control = this.getControl();
         SensorControl sensor;
         if (control instanceof SensorControl) {
            sensor = (SensorControl)control;
         } else {
            sensor = null;
         }

         if (sensor == null) {
            return;
         }

         List<String> axisStrings = this.getAxisesStringList();
         if (axisStrings == null) {
            return;
         }

         // Name edits flow back to the control through NameWatcher on every keystroke.
         EditText nameEdit = (EditText)dialogView.findViewById(ViewIds.name_edit);
         nameEdit.setText(sensor.getName$core_release());
         nameEdit.addTextChangedListener(new NameWatcher(sensor));
         dialogView.findViewById(ViewIds.remove_button).setOnClickListener(view -> removeSensor(sensor, this, view));
         RadioButton btnEnable = (RadioButton)dialogView.findViewById(ViewIds.enable_radio);
         btnEnable.setOnClickListener(view -> onEnableChecked(btnEnable, sensor, view));
         RadioButton btnDisableEnable = (RadioButton)dialogView.findViewById(ViewIds.disable_radio);
         btnDisableEnable.setOnClickListener(view -> onDisableChecked(btnDisableEnable, sensor, view));
         // Both buttons are set explicitly, so exactly one of them shows as checked.
         if (sensor.isInitialEnable()) {
            btnEnable.setChecked(true);
            btnDisableEnable.setChecked(false);
         } else {
            btnDisableEnable.setChecked(true);
            btnEnable.setChecked(false);
         }

         ((EditText)dialogView.findViewById(ViewIds.x_key_value_edit)).setText(String.valueOf(sensor.getXAxisKeyValue$core_release()));
         ((EditText)dialogView.findViewById(ViewIds.y_key_value_edit)).setText(String.valueOf(sensor.getYAxisKeyValue$core_release()));
         ((EditText)dialogView.findViewById(ViewIds.z_key_value_edit)).setText(String.valueOf(sensor.getZAxisKeyValue$core_release()));
         // The key value edits above are filled before their watchers are attached further down,
         // so filling them calls no setter.
         MultiSlider xSensorSlider = (MultiSlider)dialogView.findViewById(ViewIds.x_sensor_slider);
         MultiSlider ySensorSlider = (MultiSlider)dialogView.findViewById(ViewIds.y_sensor_slider);
         MultiSlider zSensorSlider = (MultiSlider)dialogView.findViewById(ViewIds.z_sensor_slider);
         // From here on, while the control is editable, each sensor event also moves the middle
         // thumb of these three sliders.
         sensor.setSensorEventListener(new SensorSliderListener(sensor, xSensorSlider, ySensorSlider, zSensorSlider));
         // The add order fixes the spinner positions: 0 gravity, 1 acceleration, 2 gyroscope, 3
         // raw gyroscope.
         this.sensorTypes.add(new SensorMeta(0, this.getString(StringIds.gsensor)));
         this.sensorTypes.add(new SensorMeta(2, this.getString(StringIds.acceleration_sensor)));
         this.sensorTypes.add(new SensorMeta(1, this.getString(StringIds.gyroscope)));
         this.sensorTypes.add(new SensorMeta(5, this.getString(StringIds.gyroscope_raw)));
         // Thumb 0 shows the min ratio and thumb 2 the max ratio, as ratio × 100 truncated (0.191
         // gives 19); thumb 1 is the live reading and is tinted with the sensor_thumb color.
         xSensorSlider.setOnThumbValueChangeListener(new XRatioSliderListener(sensor));
         xSensorSlider.getThumb(0).setValue((int)(sensor.getXMinRatioSensor() * 100));
         Drawable thumbDrawable = xSensorSlider.getThumb(1).getDrawable();
         if (thumbDrawable != null) {
            thumbDrawable.setColorFilter(ContextCompat.getColor(activity, ColorRes.sensor_thumb), PorterDuff.Mode.SRC_ATOP);
         }

         xSensorSlider.getThumb(2).setValue((int)(sensor.getXMaxRatioSensor() * 100));
         ySensorSlider.setOnThumbValueChangeListener(new YRatioSliderListener(sensor));
         ySensorSlider.getThumb(0).setValue((int)(sensor.getYMinRatioSensor() * 100));
         thumbDrawable = ySensorSlider.getThumb(1).getDrawable();
         if (thumbDrawable != null) {
            thumbDrawable.setColorFilter(ContextCompat.getColor(activity, ColorRes.sensor_thumb), PorterDuff.Mode.SRC_ATOP);
         }

         ySensorSlider.getThumb(2).setValue((int)(sensor.getYMaxRatioSensor() * 100));
         zSensorSlider.setOnThumbValueChangeListener(new ZRatioSliderListener(sensor));
         zSensorSlider.getThumb(0).setValue((int)(sensor.getZMinRatioSensor() * 100));
         thumbDrawable = zSensorSlider.getThumb(1).getDrawable();
         if (thumbDrawable != null) {
            thumbDrawable.setColorFilter(ContextCompat.getColor(activity, ColorRes.sensor_thumb), PorterDuff.Mode.SRC_ATOP);
         }

         zSensorSlider.getThumb(2).setValue((int)(sensor.getZMaxRatioSensor() * 100));
         Spinner sensorTypeSpinner = (Spinner)dialogView.findViewById(ViewIds.sensor_type_spinner);
         sensorTypeSpinner.setAdapter(new SensorControl.SensorEditDialog.SensorTypeAdapter(activity));
         // Selecting a type starts that sensor at once, so readings move the sliders while
         // editing, and sets the key value labels to the unit of that type's mouse source.
         sensorTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               // getOrNull returns null for a position past the end of the list, and then nothing
               // happens.
               SensorMeta item = CollectionsKt.getOrNull(SensorControl.SensorEditDialog.this.getSensorTypes(), position);
               if (item != null) {
                  sensor.startSensor(item.getType());
                  String label;
                  switch(item.getType()) {
                  case 0:
                  case 2:
                     label = "value(per m/s2):";
                     break;
                  case 1:
                  case 5:
                     label = "value(per degree):";
                     break;
                  default:
                     // Types outside the four listed here start the sensor but leave the labels
                     // unchanged.
                     return;
                  }

                  ((TextView)dialogView.findViewById(ViewIds.x_key_value_label)).setText(label);
                  ((TextView)dialogView.findViewById(ViewIds.y_key_value_label)).setText(label);
                  ((TextView)dialogView.findViewById(ViewIds.z_key_value_label)).setText(label);
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         // Each axis spinner writes its input's type and subtype into the control as device and
         // key type.
         Spinner xAxisSpinner = (Spinner)dialogView.findViewById(ViewIds.x_axis_spinner);
         xAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               List<String> strings = SensorControl.SensorEditDialog.this.getAxisesStringList();
               String axisString = strings == null ? null : strings.get(position);
               Map<String, BaseInput> inputMap = SensorControl.SensorEditDialog.this.getAxisInputMap();
               if (inputMap != null) {
                  BaseInput input = inputMap.get(axisString);
                  if (input != null) {
                     // Device 6 disables the slider. Device 8 with subtype 1 or 2 shows the key
                     // value editor in place of the slider. Hidden views are INVISIBLE, so they
                     // keep their space.
                     xSensorSlider.setEnabled(input.getType() != 6);
                     sensor.setXAxisKeyType$core_release(input.getSubType());
                     sensor.setXAxisDevice(input.getType());
                     if (input.getType() == 8 && (input.getSubType() == 1 || input.getSubType() == 2)) {
                        dialogView.findViewById(ViewIds.x_key_value_label).setVisibility(View.VISIBLE);
                        dialogView.findViewById(ViewIds.x_key_value_edit).setVisibility(View.VISIBLE);
                        dialogView.findViewById(ViewIds.x_sensor_slider).setVisibility(View.INVISIBLE);
                     } else {
                        dialogView.findViewById(ViewIds.x_key_value_label).setVisibility(View.INVISIBLE);
                        dialogView.findViewById(ViewIds.x_key_value_edit).setVisibility(View.INVISIBLE);
                        dialogView.findViewById(ViewIds.x_sensor_slider).setVisibility(View.VISIBLE);
                     }
                  }
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         // Same binding as the X spinner, for the Y axis, returning early when the string or its
         // input is missing.
         Spinner yAxisSpinner = (Spinner)dialogView.findViewById(ViewIds.y_axis_spinner);
         yAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               List<String> strings = SensorControl.SensorEditDialog.this.getAxisesStringList();
               BaseInput input = null;
               String axisString;
               if (strings == null) {
                  axisString = null;
               } else {
                  axisString = strings.get(position);
               }

               if (axisString == null) {
                  return;
               }

               Map<String, BaseInput> inputMap = SensorControl.SensorEditDialog.this.getAxisInputMap();
               if (inputMap != null) {
                  input = inputMap.get(axisString);
               }

               if (input == null) {
                  return;
               }

               ySensorSlider.setEnabled(input.getType() != 6);
               sensor.setYAxisKeyType$core_release(input.getSubType());
               sensor.setYAxisDevice(input.getType());
               if (input.getType() == 8 && (input.getSubType() == 1 || input.getSubType() == 2)) {
                  dialogView.findViewById(ViewIds.y_key_value_label).setVisibility(View.VISIBLE);
                  dialogView.findViewById(ViewIds.y_key_value_edit).setVisibility(View.VISIBLE);
                  dialogView.findViewById(ViewIds.y_sensor_slider).setVisibility(View.INVISIBLE);
               } else {
                  dialogView.findViewById(ViewIds.y_key_value_label).setVisibility(View.INVISIBLE);
                  dialogView.findViewById(ViewIds.y_key_value_edit).setVisibility(View.INVISIBLE);
                  dialogView.findViewById(ViewIds.y_sensor_slider).setVisibility(View.VISIBLE);
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         // Same binding as the X spinner, for the Z axis, returning early when the string or its
         // input is missing.
         Spinner zAxisSpinner = (Spinner)dialogView.findViewById(ViewIds.z_axis_spinner);
         zAxisSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
               List<String> strings = SensorControl.SensorEditDialog.this.getAxisesStringList();
               BaseInput input = null;
               String axisString;
               if (strings == null) {
                  axisString = null;
               } else {
                  axisString = strings.get(position);
               }

               if (axisString == null) {
                  return;
               }

               Map<String, BaseInput> inputMap = SensorControl.SensorEditDialog.this.getAxisInputMap();
               if (inputMap != null) {
                  input = inputMap.get(axisString);
               }

               if (input == null) {
                  return;
               }

               zSensorSlider.setEnabled(input.getType() != 6);
               sensor.setZAxisKeyType$core_release(input.getSubType());
               sensor.setZAxisDevice(input.getType());
               if (input.getType() == 8 && (input.getSubType() == 1 || input.getSubType() == 2)) {
                  dialogView.findViewById(ViewIds.z_key_value_label).setVisibility(View.VISIBLE);
                  dialogView.findViewById(ViewIds.z_key_value_edit).setVisibility(View.VISIBLE);
                  dialogView.findViewById(ViewIds.z_sensor_slider).setVisibility(View.INVISIBLE);
               } else {
                  dialogView.findViewById(ViewIds.z_key_value_label).setVisibility(View.INVISIBLE);
                  dialogView.findViewById(ViewIds.z_key_value_edit).setVisibility(View.INVISIBLE);
                  dialogView.findViewById(ViewIds.z_sensor_slider).setVisibility(View.VISIBLE);
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
         });
         ((EditText)dialogView.findViewById(ViewIds.x_key_value_edit)).addTextChangedListener(new XAxisValueWatcher(sensor));
         ((EditText)dialogView.findViewById(ViewIds.y_key_value_edit)).addTextChangedListener(new YAxisValueWatcher(sensor));
         ((EditText)dialogView.findViewById(ViewIds.z_key_value_edit)).addTextChangedListener(new ZAxisValueWatcher(sensor));
         // Each axis spinner's adapter receives the shared axis strings and the other two
         // spinners.
         List<Spinner> ySpinnerList = new ArrayList<>();
         ySpinnerList.add(yAxisSpinner);
         ySpinnerList.add(zAxisSpinner);
         xAxisSpinner.setAdapter(new ControlSettingsDialog.AxisSpinnerAdapter(activity, axisStrings, ySpinnerList));
         List<Spinner> xSpinnerList = new ArrayList<>();
         xSpinnerList.add(xAxisSpinner);
         xSpinnerList.add(zAxisSpinner);
         yAxisSpinner.setAdapter(new ControlSettingsDialog.AxisSpinnerAdapter(activity, axisStrings, xSpinnerList));
         List<Spinner> zSpinnerList = new ArrayList<>();
         zSpinnerList.add(xAxisSpinner);
         zSpinnerList.add(yAxisSpinner);
         zAxisSpinner.setAdapter(new ControlSettingsDialog.AxisSpinnerAdapter(activity, axisStrings, zSpinnerList));
         // Preselects each spinner from the stored device and key type, or the last entry when no
         // string matches; the selection listeners above are already attached.
         String xAxisString = this.getAxisStringFromDeviceAndType(sensor.getXAxisDevice(), sensor.getXAxisKeyType$core_release());
         if (xAxisString != null) {
            xAxisSpinner.setSelection(this.getSpinnerPositionFromAxisString(xAxisString));
         } else {
            List<String> strings = this.getAxisesStringList();
            if (strings != null) {
               xAxisSpinner.setSelection(strings.size() - 1);
            }
         }

         String yAxisString = this.getAxisStringFromDeviceAndType(sensor.getYAxisDevice(), sensor.getYAxisKeyType$core_release());
         if (yAxisString != null) {
            yAxisSpinner.setSelection(this.getSpinnerPositionFromAxisString(yAxisString));
         } else {
            List<String> strings = this.getAxisesStringList();
            if (strings != null) {
               yAxisSpinner.setSelection(strings.size() - 1);
            }
         }

         String zAxisString = this.getAxisStringFromDeviceAndType(sensor.getZAxisDevice(), sensor.getZAxisKeyType$core_release());
         if (zAxisString != null) {
            zAxisSpinner.setSelection(this.getSpinnerPositionFromAxisString(zAxisString));
         } else {
            List<String> strings = this.getAxisesStringList();
            if (strings != null) {
               zAxisSpinner.setSelection(strings.size() - 1);
            }
         }

         // Selects the spinner row whose type equals the stored sensorType; when no row matches,
         // no selection is set.
         int index = 0;
         for (SensorMeta item : this.sensorTypes) {
            if (item.getType() == sensor.getSensorType$core_release()) {
               sensorTypeSpinner.setSelection(index);
               break;
            }

            ++index;
         }

         // Tapping the preview opens the image picker; an existing icon is shown in the preview.
         ImageView iconImage = (ImageView)dialogView.findViewById(ViewIds.icon_image);
         iconImage.setOnClickListener(view -> onPickImage(this, view));
         Bitmap bitmap = sensor.iconBitmap;
         if (bitmap != null) {
            iconImage.setImageBitmap(bitmap);
         }

         this.loadSizeValues(dialogView);
         this.loadPositionValues(dialogView);
      }

      @Override
      public void onDismiss(DialogInterface dialog) {
         super.onDismiss(dialog);
         RatioControlView control = this.getControl();
         SensorControl sensor;
         if (control instanceof SensorControl) {
            sensor = (SensorControl)control;
         } else {
            sensor = null;
         }

         if (sensor != null) {
            // Stops the sensor whatever the enabled state, so the one that type selection started
            // does not keep running.
            sensor.stopSensor();
         }
      }

      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent data) {
         super.onActivityResult(requestCode, resultCode, data);
         // 2 is the image request from onPickImage.
         if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Context ctx = this.getContext();
            if (ctx == null) {
               return;
            }

            if (data != null) {
               Uri imageUri = data.getData();
               if (imageUri != null) {
                  // The callback looks up the control and the view again when it runs, and sets
                  // the icon and preview only for those still present.
                  LayoutBuilder.Companion.loadIcon(ctx, imageUri, new LayoutBuilder.OnIconLoadedListener() {
                     @Override
                     public void onIconLoaded(Bitmap bitmap) {
                        RatioControlView control = SensorControl.SensorEditDialog.this.getControl();
                        SensorControl sensor;
                        if (control instanceof SensorControl) {
                           sensor = (SensorControl)control;
                        } else {
                           sensor = null;
                        }

                        if (sensor != null) {
                           sensor.setIcon(bitmap);
                        }

                        View view = SensorControl.SensorEditDialog.this.getView();
                        if (view != null) {
                           ImageView iconImage = (ImageView)view.findViewById(ViewIds.icon_image);
                           if (iconImage != null) {
                              iconImage.setImageBitmap(bitmap);
                           }
                        }
                     }
                  });
               }
            }
         }
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         View dialogView = inflater.inflate(LayoutIds.sensor_editor_dialog, container, false);
         // Without a context, the inflated view is returned without size, position or axis setup.
         Context context = this.getContext();
         if (context == null) {
            return dialogView;
         }

         this.setupSizeControls(dialogView);
         this.setupPositionControls(dialogView);
         // A fresh map and list are built for each view creation. initAxisInputs fills them before
         // onViewCreated reads them.
         HashMap<String, BaseInput> axisInputMap = new HashMap<>();
         this.setAxisInputMap(axisInputMap);
         ArrayList<String> axisStringList = new ArrayList<>();
         this.setAxisesStringList(axisStringList);
         ControlSettingsDialog.Companion.initAxisInputs(context, axisInputMap, axisStringList, true);
         return dialogView;
      }

      /**
       * The selection listener reads sensorTypes by position directly instead of going through
       * getItem.
       */
      public final class SensorTypeAdapter extends BaseAdapter {
         private Context context;

         public SensorTypeAdapter(Context context) {
            super();
            this.context = context;
         }

         @Override
         public int getCount() {
            return SensorControl.SensorEditDialog.this.getSensorTypes().size();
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
         public View getView(int position, View convertView, ViewGroup parent) {
            View ct = convertView;
            // Reuses convertView when one is given and inflates a new item row otherwise.
            if (ct == null) {
               ct = LayoutInflater.from(this.context).inflate(LayoutIds.sensor_type_item, null);
            }

            // getOrNull gives null past the end of the list, leaving the row text as inflated.
            SensorMeta item = CollectionsKt.getOrNull(SensorControl.SensorEditDialog.this.getSensorTypes(), position);
            if (item != null) {
               ((TextView)ct.findViewById(ViewIds.item_text)).setText(item.getName());
            }

            return ct;
         }
      }

      public static final class DialogFactory {
         private DialogFactory() {
         }

         public final SensorControl.SensorEditDialog newInstance(RatioControlView mControl) {
            // The control is set on the fragment directly, not through the empty arguments bundle;
            // style 0 is DialogFragment.STYLE_NORMAL, combined with the dialog theme.
            Bundle args = new Bundle();
            SensorControl.SensorEditDialog fragment = new SensorControl.SensorEditDialog();
            fragment.setArguments(args);
            fragment.setStyle(0, StyleRes.dialog_theme);
            fragment.setControl(mControl);
            return fragment;
         }
      }
   }
}
