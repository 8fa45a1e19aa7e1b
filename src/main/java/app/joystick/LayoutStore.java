/*
 * Lists, loads, parses and saves joystick layouts, which are zip archives with the extension mlo
 * (layouts) or mwl (widgets) kept in a layouts folder under the app's external files directory.
 * Reading starts in loadLayout. It hashes an archive and unzips it into a cache folder named by
 * that hash when the folder has no layout.xml yet. Then parseLayoutHeader reads the metadata.
 * parsePages later reads the same cached layout.xml and hands each controls block to
 * parseControls. parseControls calls parseInputs for every upInputs and downInputs list, and
 * parseInputs registers the devices it meets in the DeviceManager passed in. Saving goes the other
 * way: saveLayout serializes the pages into a temporary folder, lets each control write its own
 * element and zips the folder into the layouts directory. The class holds no fields; what its
 * methods share is the directory tree from getLayoutPath and the rule that image names in the XML
 * resolve under a layout folder's res/drawable.
 */
package app.joystick;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.zenrimex.controls.ResourceFile;

import app.gamepad.BaseInput;
import app.gamepad.CameraInput;
import app.gamepad.ConsumerDeviceInput;
import app.gamepad.DelayInput;
import app.gamepad.DeviceManager;
import app.gamepad.EmptyInput;
import app.gamepad.GamePadInput;
import app.gamepad.HelperDeviceInput;
import app.gamepad.KeyboardEvent;
import app.gamepad.MouseButtonInput;
import app.gamepad.Xbox360Input;

import app.crypto.BitmapUtils;
import app.crypto.FileUtils;
import app.crypto.ZipUtils;

import app.connection2.DrawableRes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.text.StringsKt;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import kotlin.collections.CollectionsKt;

/**
 * 布局仓库，负责布局的加载、保存与解析。
 */
public final class LayoutStore {

    /**
     * Single shared instance. The object has no fields, so each result depends only on the
     * arguments and on the files under getLayoutPath. Internal calls such as those in
     * loadAssetLayouts also go through it.
     */
    public static final LayoutStore INSTANCE = new LayoutStore();

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private LayoutStore() {
        // 不实例化
    }

    /**
     * Walks the pull parser from its current position and builds a view for each recognised
     * control element: touchpad, button, dpad, physicalButton, joystick, volumeController, slider
     * or sensor. Views are appended in document order. Each control case runs its own inner loop
     * that consumes events up to that control's end tag, so children such as shape or name are
     * read only while inside their control. Unknown tags are passed over. layoutPath is the
     * unzipped cache folder that icon names are resolved against.
     */
    private final ArrayList<RatioControlView> parseControls(@NonNull Context context, @NonNull String layoutPath, int eventType,
                                                            @NonNull XmlPullParser pullParser, @NonNull DeviceManager deviceManagement) throws IOException, XmlPullParserException {
        ArrayList<RatioControlView> controls = new ArrayList<>();

        // The incoming eventType is overwritten by next() before any test, so it only matters when
        // it is already END_DOCUMENT; then an empty list is returned.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = pullParser.next();

            if (eventType == XmlPullParser.START_TAG) {
                String name = pullParser.getName();

                if (name != null) {
                    switch (name) {
                        case "touchpad" -> {
                            // The view is enabled and added to the result before its children are
                            // read, so a touchpad with no children is still returned with the
                            // defaults set here.
                            TouchPadView touchPadView = new TouchPadView(context);
                            touchPadView.setTouchEnabled$core_release(true);
                            controls.add(touchPadView);
                            String sensitivity = pullParser.getAttributeValue("", "sensitivity");
                            // A missing or unparsable sensitivity becomes 1.2. For example,
                            // sensitivity="abc" gives 1.2 and sensitivity="0.8" gives 0.8.
                            touchPadView.setSensitivity$core_release(floatOrDefault(sensitivity, 1.2f));
                            String gestureSupport = pullParser.getAttributeValue("", "gestures");
                            // Gestures are set up only when the attribute exists and StringsKt.toIntOrNull gives a
                            // value. Otherwise the view keeps its own gesture state.
                            if (gestureSupport != null) {
                                Integer gestures = StringsKt.toIntOrNull(gestureSupport);
                                if (gestures != null) {
                                    touchPadView.setupGestures(gestures);
                                }
                            }

                            // The background is fixed here, before any children are read; no child
                            // element changes it.
                            touchPadView.setBackgroundResource(DrawableRes.touchpad_background);

                            // Reads children until </touchpad>. Text-bearing children call next()
                            // once to land on the element's text. For an empty element that step
                            // lands on its END_TAG, where getText() is null, so the null checks
                            // skip the setter.
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "shape" -> {
                                                String mx = pullParser.getAttributeValue("", "left");
                                                // Touchpad shape values default to 0.1 each; every
                                                // other control's shape values default to 0.
                                                float mx1 = floatOrDefault(mx, 0.1f);
                                                String my = pullParser.getAttributeValue("", "top");
                                                float my1 = floatOrDefault(my, 0.1f);
                                                String mWidth = pullParser.getAttributeValue("", "width");
                                                float mWidth1 = floatOrDefault(mWidth, 0.1f);
                                                String mHeight = pullParser.getAttributeValue("", "height");
                                                float mHeight1 = floatOrDefault(mHeight, 0.1f);
                                                touchPadView.setMx$core_release(mx1);
                                                touchPadView.setMy$core_release(my1);
                                                touchPadView.setMWidth$core_release(mWidth1);
                                                touchPadView.setMHeight$core_release(mHeight1);
                                            }
                                            case "text" -> {
                                                eventType = pullParser.next();
                                                String title = pullParser.getText();
                                                if (title != null) {
                                                    touchPadView.setText$core_release(title);
                                                }
                                            }
                                            case "downIcon" -> {
                                                eventType = pullParser.next();
                                                String downIcon = pullParser.getText();
                                                if (downIcon != null) {
                                                    // The text is a file name resolved as
                                                    // layoutPath/res/drawable/<name>. A missing or
                                                    // undecodable file gives null, and the icon is left
                                                    // unset.
                                                    Bitmap bitmap = decodeDrawable(layoutPath, downIcon);
                                                    if (bitmap != null) {
                                                        touchPadView.setIconBitmap$core_release(bitmap);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Cases that call next() store the result back in eventType. This
                                // check and the loop condition both read that variable, so a stale
                                // value would miss the end tag or the end of the document.
                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "touchpad"))
                                    break;
                            }
                        }
                        case "button" -> {
                            ScriptButton scriptButton = new ScriptButton(context);
                            // The background is set before any child is read. The children up to
                            // </button> then fill in the label, shape, hold duration, confirmation
                            // flag, icon, the two input lists and the script.
                            scriptButton.setBackgroundResource(DrawableRes.button_background);
                            controls.add(scriptButton);

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "name" -> {
                                                eventType = pullParser.next();
                                                // An empty name element passes null to setText,
                                                // because next() stops on the END_TAG, where
                                                // getText() is null.
                                                scriptButton.setText(pullParser.getText());
                                            }
                                            case "shape" -> {
                                                String mx = pullParser.getAttributeValue("", "left");
                                                float mx1 = floatOrDefault(mx, 0f);
                                                String my = pullParser.getAttributeValue("", "top");
                                                float my1 = floatOrDefault(my, 0f);
                                                String mWidth = pullParser.getAttributeValue("", "width");
                                                float mWidth1 = floatOrDefault(mWidth, 0f);
                                                String mHeight = pullParser.getAttributeValue("", "height");
                                                float mHeight1 = floatOrDefault(mHeight, 0f);
                                                scriptButton.setMx$core_release(mx1);
                                                scriptButton.setMy$core_release(my1);
                                                scriptButton.setMWidth$core_release(mWidth1);
                                                scriptButton.setMHeight$core_release(mHeight1);
                                            }
                                            case "holdTriggerDuration" -> {
                                                eventType = pullParser.next();
                                                // A missing or non-numeric duration leaves -1; the
                                                // sensor control uses 0 for the same case. For
                                                // example,
                                                // <holdTriggerDuration>500</holdTriggerDuration>
                                                // gives 500 and
                                                // <holdTriggerDuration>x</holdTriggerDuration> gives
                                                // -1.
                                                long threshold = -1L;
                                                String text = pullParser.getText();
                                                if (text != null) {
                                                    Long thresholdNum = StringsKt.toLongOrNull(text);
                                                    if (thresholdNum != null)
                                                        threshold = thresholdNum;
                                                }
                                                scriptButton.setHoldTriggerDuration(threshold);
                                            }
                                            case "needConfirm" -> {
                                                eventType = pullParser.next();
                                                String b = pullParser.getText();
                                                // Only the exact text "true" turns confirmation on.
                                                // "True", "1" or an empty element leave the button's
                                                // own setting, since setNeedConfirm is never called
                                                // with false here.
                                                if (Objects.equals(b, "true"))
                                                    scriptButton.setNeedConfirm(true);
                                            }
                                            case "downIcon" -> {
                                                eventType = pullParser.next();
                                                String downIcon = pullParser.getText();
                                                if (downIcon != null) {
                                                    Log.e("ds", "downIcon, " + downIcon);
                                                    Bitmap bitmap = decodeDrawable(layoutPath, downIcon);
                                                    if (bitmap != null)
                                                        scriptButton.setIcon(bitmap);
                                                }
                                            }
                                            // parseInputs consumes events up to </upInputs>.
                                            // eventType is passed by value, so this loop's copy is
                                            // still START_TAG after the call. The end-of-button
                                            // check below therefore does not fire on this pass,
                                            // and the next iteration resumes after </upInputs>.
                                            case "upInputs" ->
                                                    scriptButton.setUpInputs(parseInputs(eventType, pullParser, "upInputs", deviceManagement));
                                            case "downInputs" ->
                                                    scriptButton.setDownInputs(parseInputs(eventType, pullParser, "downInputs", deviceManagement));
                                            case "script" -> {
                                                eventType = pullParser.next();
                                                // An empty script element stores null, because
                                                // getText() is read on the END_TAG.
                                                scriptButton.setScript(pullParser.getText());
                                                Log.e("ds", "parse script " + scriptButton.getScript());
                                            }

                                        }
                                    }
                                }

                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "button"))
                                    break;
                            }
                        }
                        case "dpad" -> {
                            // The d-pad gets no background or images here; only its shape and two
                            // input lists are read from the XML.
                            DPad dPad = new DPad(context);
                            controls.add(dPad);

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "shape" -> {
                                                String centerX = pullParser.getAttributeValue("", "left");
                                                float mx = floatOrDefault(centerX, 0f);
                                                String centerY = pullParser.getAttributeValue("", "top");
                                                float my = floatOrDefault(centerY, 0f);
                                                String width = pullParser.getAttributeValue("", "width");
                                                float mWidth = floatOrDefault(width, 0f);
                                                String height = pullParser.getAttributeValue("", "height");
                                                float mHeight = floatOrDefault(height, 0f);
                                                dPad.setMx$core_release(mx);
                                                dPad.setMy$core_release(my);
                                                dPad.setMWidth$core_release(mWidth);
                                                dPad.setMHeight$core_release(mHeight);
                                            }
                                            case "upInputs" ->
                                                    dPad.setUpInputList$core_release(parseInputs(eventType, pullParser, "upInputs", deviceManagement));
                                            case "downInputs" ->
                                                    dPad.setDownInputList$core_release(parseInputs(eventType, pullParser, "downInputs", deviceManagement));
                                        }
                                    }
                                }

                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "dpad"))
                                    break;
                            }
                        }
                        case "physicalButton" -> {
                            PhysicalButton physicalButton = new PhysicalButton(context);
                            controls.add(physicalButton);

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "keyCode" -> {
                                                eventType = pullParser.next();
                                                String keyCode = pullParser.getText();
                                                // keyCode falls back to 0 when missing or not an
                                                // integer.
                                                physicalButton.setKeyCode(intOrDefault(keyCode, 0));
                                            }
                                            case "upInputs" ->
                                                    physicalButton.setUpInputs(parseInputs(eventType, pullParser, "upInputs", deviceManagement));
                                            case "downInputs" ->
                                                    physicalButton.setDownInputs(parseInputs(eventType, pullParser, "downInputs", deviceManagement));
                                        }
                                    }
                                }

                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "physicalButton"))
                                    break;
                            }
                        }
                        case "joystick" -> {
                            JoystickView joystickView = new JoystickView(context);
                            controls.add(joystickView);

                            joystickView.setBackViewRes(DrawableRes.joystick_background);
                            joystickView.setBallViewRes(DrawableRes.joystick_ball);

                            // The type attribute sits on the joystick element itself, and "axis"
                            // is used when it is absent.
                            String inputType = pullParser.getAttributeValue("", "type");
                            joystickView.setInputType(inputType != null ? inputType : "axis");
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "shape" -> {
                                                String mx = pullParser.getAttributeValue("", "left");
                                                float mx1 = floatOrDefault(mx, 0f);
                                                String my = pullParser.getAttributeValue("", "top");
                                                float my1 = floatOrDefault(my, 0f);
                                                String width = pullParser.getAttributeValue("", "width");
                                                float mWidth = floatOrDefault(width, 0f);
                                                String height = pullParser.getAttributeValue("", "height");
                                                float mHeight = floatOrDefault(height, 0f);
                                                joystickView.setMx$core_release(mx1);
                                                joystickView.setMy$core_release(my1);
                                                joystickView.setMWidth$core_release(mWidth);
                                                joystickView.setMHeight$core_release(mHeight);
                                            }
                                            case "xAxis" -> {
                                                String xAxisDevice = pullParser.getAttributeValue("", "device");
                                                // For each axis, device falls back to 2 and type to
                                                // 0 when absent or unparsable.
                                                joystickView.setXAxisDevice(intOrDefault(xAxisDevice, 2));
                                                String xAxisType = pullParser.getAttributeValue("", "type");
                                                joystickView.setXAxisType(intOrDefault(xAxisType, 0));
                                            }
                                            case "yAxis" -> {
                                                String yAxisDevice = pullParser.getAttributeValue("", "device");
                                                joystickView.setYAxisDevice(intOrDefault(yAxisDevice, 2));
                                                String yAxisType = pullParser.getAttributeValue("", "type");
                                                joystickView.setYAxisType(intOrDefault(yAxisType, 0));
                                            }
                                            case "upInputs" ->
                                                    joystickView.setUpInputList$core_release(parseInputs(eventType, pullParser, "upInputs", deviceManagement));
                                            case "downInputs" ->
                                                    joystickView.setDownInputList$core_release(parseInputs(eventType, pullParser, "downInputs", deviceManagement));
                                        }
                                    }
                                }

                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "joystick"))
                                    break;
                            }
                        }
                        case "volumeController" -> {
                            // The volume controller reads only shape; any other child is passed
                            // over until </volumeController>. The extra braces below only scope
                            // the loop.
                            VolumeController volumeController = new VolumeController(context);
                            controls.add(volumeController);

                            {
                                while (eventType != XmlPullParser.END_DOCUMENT) {
                                    eventType = pullParser.next();
                                    if (eventType == XmlPullParser.START_TAG && Objects.equals(pullParser.getName(), "shape")) {
                                        String mx = pullParser.getAttributeValue("", "left");
                                        float mx1 = floatOrDefault(mx, 0f);
                                        String my = pullParser.getAttributeValue("", "top");
                                        float my1 = floatOrDefault(my, 0f);
                                        String width = pullParser.getAttributeValue("", "width");
                                        float mWidth = floatOrDefault(width, 0f);
                                        String height = pullParser.getAttributeValue("", "height");
                                        float mHeight = floatOrDefault(height, 0f);
                                        volumeController.setMx$core_release(mx1);
                                        volumeController.setMy$core_release(my1);
                                        volumeController.setMWidth$core_release(mWidth);
                                        volumeController.setMHeight$core_release(mHeight);
                                    }

                                    if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "volumeController"))
                                        break;
                                }
                            }

                        }
                        case "slider" -> {
                            SliderControl slider = new SliderControl(context);
                            controls.add(slider);
                            slider.setBarImage(DrawableRes.slider_bar);
                            slider.setThumbImage(DrawableRes.slider_thumb);

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "shape" -> {
                                                // The slider's shape uses its own attribute set
                                                // (centre point, bar and thumb sizes, rotation)
                                                // instead of left/top/width/height, and each absent
                                                // value is 0.
                                                String cx = pullParser.getAttributeValue("", "centerX");
                                                float centerX = floatOrDefault(cx, 0f);
                                                String cy = pullParser.getAttributeValue("", "centerY");
                                                float centerY = floatOrDefault(cy, 0f);
                                                String bw = pullParser.getAttributeValue("", "barWidth");
                                                float barWidth = floatOrDefault(bw, 0f);
                                                String bh = pullParser.getAttributeValue("", "barHeight");
                                                float barHeight = floatOrDefault(bh, 0f);
                                                String tw = pullParser.getAttributeValue("", "thumbWidth");
                                                float thumbWidth = floatOrDefault(tw, 0f);
                                                String th = pullParser.getAttributeValue("", "thumbHeight");
                                                float thumbHeight = floatOrDefault(th, 0f);
                                                String sr = pullParser.getAttributeValue("", "sliderRotation");
                                                float sliderRotation = floatOrDefault(sr, 0f);
                                                slider.setCenterX$core_release(centerX);
                                                slider.setCenterY$core_release(centerY);
                                                slider.setBarWidth(barWidth);
                                                slider.setBarHeight(barHeight);
                                                slider.setThumbWidth(thumbWidth);
                                                slider.setThumbHeight(thumbHeight);
                                                slider.setSliderRotation$core_release(sliderRotation);
                                            }
                                            case "axis" -> {
                                                String device = pullParser.getAttributeValue("", "device");
                                                slider.setAxisDevice$core_release(intOrDefault(device, 2));
                                                String type = pullParser.getAttributeValue("", "type");
                                                // The axis type defaults to 4 here, where joystick
                                                // axes use 0; device still defaults to 2.
                                                slider.setAxisType$core_release(intOrDefault(type, 4));
                                            }
                                            case "isAutoReset" -> {
                                                eventType = pullParser.next();
                                                String b = pullParser.getText();
                                                // Auto-reset is on for any text except exactly "0".
                                                // "1", "false" or an empty element (null text) all
                                                // give true.
                                                slider.setAutoReset(!Objects.equals(b, "0"));
                                            }
                                            case "sensorAxis" -> {
                                                String type = pullParser.getAttributeValue("", "type");
                                                slider.setSensorAxis$core_release(intOrDefault(type, 1));
                                                String minRatio = pullParser.getAttributeValue("", "minRatio");
                                                // sensorAxis type falls back to 1. The ratios fall
                                                // back to 0.191 and 0.809 when absent or unparsable.
                                                slider.setMinRatio(floatOrDefault(minRatio, 0.191f));
                                                String maxRatio = pullParser.getAttributeValue("", "maxRatio");
                                                slider.setMaxRatio(floatOrDefault(maxRatio, 0.809f));
                                            }
                                            case "sensorType" -> {
                                                eventType = pullParser.next();
                                                String sensorType = pullParser.getText();
                                                slider.setSensorType$core_release(intOrDefault(sensorType, -1));
                                                // initButton runs only when a sensorType element is
                                                // present, and only after the sensor type is set; a
                                                // slider without sensorType never gets this call
                                                // here.
                                                slider.initButton();
                                            }
                                        }
                                    }
                                }

                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "slider")) {
                                    // onParseFinished runs only when </slider> is reached. If the
                                    // document ends first, the slider is returned without it.
                                    slider.onParseFinished();
                                    break;
                                }
                            }
                        }
                        case "sensor" -> {
                            SensorControl sensorControl = new SensorControl(context);
                            controls.add(sensorControl);

                            // The on and off images come from app drawables drawn into 100 by 100
                            // bitmaps. They are set before any child is read, so they do not
                            // depend on the XML.
                            Drawable onDrawable = ContextCompat.getDrawable(context, DrawableRes.sensor_on);
                            sensorControl.setOnImage(BitmapUtils.instance.drawableToBitmap(onDrawable, 100, 100));
                            Drawable offDrawable = ContextCompat.getDrawable(context, DrawableRes.sensor_off);
                            sensorControl.setOffImage(BitmapUtils.instance.drawableToBitmap(offDrawable, 100, 100));

                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = pullParser.next();
                                if (eventType == XmlPullParser.START_TAG) {
                                    Log.e("ds", pullParser.getName());
                                    String elementName = pullParser.getName();
                                    if (elementName != null) {
                                        switch (elementName) {
                                            case "name" -> {
                                                eventType = pullParser.next();
                                                sensorControl.setName$core_release(pullParser.getText());
                                            }
                                            case "isInitialEnable" -> {
                                                eventType = pullParser.next();
                                                // Initial enable is true unless the text is exactly
                                                // "0". An empty element gives null text and so true.
                                                sensorControl.setInitialEnable$core_release(!Objects.equals(pullParser.getText(), "0"));
                                            }
                                            case "shape" -> {
                                                String mx = pullParser.getAttributeValue("", "left");
                                                float mx1 = floatOrDefault(mx, 0f);
                                                String my = pullParser.getAttributeValue("", "top");
                                                float my1 = floatOrDefault(my, 0f);
                                                String width = pullParser.getAttributeValue("", "width");
                                                float mWidth = floatOrDefault(width, 0f);
                                                String height = pullParser.getAttributeValue("", "height");
                                                float mHeight = floatOrDefault(height, 0f);
                                                sensorControl.setMx$core_release(mx1);
                                                sensorControl.setMy$core_release(my1);
                                                sensorControl.setMWidth$core_release(mWidth);
                                                sensorControl.setMHeight$core_release(mHeight);
                                            }
                                            case "sensorType" -> {
                                                eventType = pullParser.next();
                                                String sensorType = pullParser.getText();
                                                sensorControl.setSensorType$core_release(intOrDefault(sensorType, 0));
                                            }
                                            case "mode" -> {
                                                eventType = pullParser.next();
                                                String mode = pullParser.getText();
                                                sensorControl.setMode(intOrDefault(mode, 0));
                                            }
                                            // keyType takes precedence over type, and
                                            // minRatioSensor/maxRatioSensor over
                                            // minRatio/maxRatio, so either spelling is accepted.
                                            // For example, <xAxis type="3" minRatio="-0.5"/> gives
                                            // device 2, key type 3, sensor range -0.5 to 1.0, axis
                                            // range -1.0 to 1.0 and key value 1.0.
                                            case "xAxis" -> {
                                                String device = pullParser.getAttributeValue("", "device");
                                                sensorControl.setXAxisDevice(intOrDefault(device, 2));
                                                String type = pullParser.getAttributeValue("", "keyType");
                                                String typeAtt = type != null ? type : pullParser.getAttributeValue("", "type");
                                                sensorControl.setXAxisKeyType$core_release(intOrDefault(typeAtt, 0));
                                                String minRatioSensor = pullParser.getAttributeValue("", "minRatioSensor");
                                                String mrs = minRatioSensor != null ? minRatioSensor : pullParser.getAttributeValue("", "minRatio");
                                                sensorControl.setXMinRatioSensor(floatOrDefault(mrs, -1.0f));
                                                String maxRatioSensor = pullParser.getAttributeValue("", "maxRatioSensor");
                                                String mxr = maxRatioSensor != null ? maxRatioSensor : pullParser.getAttributeValue("", "maxRatio");
                                                sensorControl.setXMaxRatioSensor(floatOrDefault(mxr, 1.0f));
                                                String minRatioAxis = pullParser.getAttributeValue("", "minRatioAxis");
                                                sensorControl.setXMinRatioAxis(floatOrDefault(minRatioAxis, -1.0f));
                                                String maxRatioAxis = pullParser.getAttributeValue("", "maxRatioAxis");
                                                sensorControl.setXMaxRatioAxis(floatOrDefault(maxRatioAxis, 1.0f));
                                                String xAxisKeyValue = pullParser.getAttributeValue("", "keyValue");
                                                sensorControl.setXAxisKeyValue$core_release(floatOrDefault(xAxisKeyValue, 1.0f));
                                            }
                                            // Same precedence and defaults as xAxis, applied to
                                            // the Y setters.
                                            case "yAxis" -> {
                                                String device = pullParser.getAttributeValue("", "device");
                                                sensorControl.setYAxisDevice(intOrDefault(device, 2));
                                                String type = pullParser.getAttributeValue("", "keyType");
                                                String typeAtt = type != null ? type : pullParser.getAttributeValue("", "type");
                                                sensorControl.setYAxisKeyType$core_release(intOrDefault(typeAtt, 0));
                                                String minRatioSensor = pullParser.getAttributeValue("", "minRatioSensor");
                                                String mrs = minRatioSensor != null ? minRatioSensor : pullParser.getAttributeValue("", "minRatio");
                                                sensorControl.setYMinRatioSensor(floatOrDefault(mrs, -1.0f));
                                                String maxRatioSensor = pullParser.getAttributeValue("", "maxRatioSensor");
                                                String mxr = maxRatioSensor != null ? maxRatioSensor : pullParser.getAttributeValue("", "maxRatio");
                                                sensorControl.setYMaxRatioSensor(floatOrDefault(mxr, 1.0f));
                                                String minRatioAxis = pullParser.getAttributeValue("", "minRatioAxis");
                                                sensorControl.setYMinRatioAxis(floatOrDefault(minRatioAxis, -1.0f));
                                                String maxRatioAxis = pullParser.getAttributeValue("", "maxRatioAxis");
                                                sensorControl.setYMaxRatioAxis(floatOrDefault(maxRatioAxis, 1.0f));
                                                String yAxisKeyValue = pullParser.getAttributeValue("", "keyValue");
                                                sensorControl.setYAxisKeyValue$core_release(floatOrDefault(yAxisKeyValue, 1.0f));
                                            }
                                            // Same precedence and defaults as xAxis, applied to
                                            // the Z setters.
                                            case "zAxis" -> {
                                                String device = pullParser.getAttributeValue("", "device");
                                                sensorControl.setZAxisDevice(intOrDefault(device, 2));
                                                String type = pullParser.getAttributeValue("", "keyType");
                                                String typeAtt = type != null ? type : pullParser.getAttributeValue("", "type");
                                                sensorControl.setZAxisKeyType$core_release(intOrDefault(typeAtt, 0));
                                                String minRatioSensor = pullParser.getAttributeValue("", "minRatioSensor");
                                                String mrs = minRatioSensor != null ? minRatioSensor : pullParser.getAttributeValue("", "minRatio");
                                                sensorControl.setZMinRatioSensor(floatOrDefault(mrs, -1.0f));
                                                String maxRatioSensor = pullParser.getAttributeValue("", "maxRatioSensor");
                                                String mxr = maxRatioSensor != null ? maxRatioSensor : pullParser.getAttributeValue("", "maxRatio");
                                                sensorControl.setZMaxRatioSensor(floatOrDefault(mxr, 1.0f));
                                                String minRatioAxis = pullParser.getAttributeValue("", "minRatioAxis");
                                                sensorControl.setZMinRatioAxis(floatOrDefault(minRatioAxis, -1.0f));
                                                String maxRatioAxis = pullParser.getAttributeValue("", "maxRatioAxis");
                                                sensorControl.setZMaxRatioAxis(floatOrDefault(maxRatioAxis, 1.0f));
                                                String zAxisKeyValue = pullParser.getAttributeValue("", "keyValue");
                                                sensorControl.setZAxisKeyValue$core_release(floatOrDefault(zAxisKeyValue, 1.0f));
                                            }
                                            case "visualIcon" -> {
                                                eventType = pullParser.next();

                                                // The text is an image file name under the layout's
                                                // res/drawable folder. The icon is set only when
                                                // that file exists and decodes.
                                                String downIcon = pullParser.getText();
                                                if (downIcon != null) {
                                                    Log.e("ds", "visualIcon, " + downIcon);
                                                    Bitmap bitmap = decodeDrawable(layoutPath, downIcon);
                                                    if (bitmap != null)
                                                        sensorControl.setIcon(bitmap);
                                                }
                                            }
                                            case "holdTriggerDuration" -> {
                                                eventType = pullParser.next();
                                                // A missing or non-numeric duration gives 0 here,
                                                // whereas the button case uses -1.
                                                long threshold = 0;
                                                String text = pullParser.getText();
                                                if (text != null) {
                                                    Long thresholdNum = StringsKt.toLongOrNull(text);
                                                    if (thresholdNum != null)
                                                        threshold = thresholdNum;
                                                }
                                                sensorControl.setHoldTriggerDuration(threshold);
                                            }
                                            case "triggerScript" -> {
                                                eventType = pullParser.next();
                                                String script = pullParser.getText();
                                                // An empty triggerScript stores an empty string, not
                                                // null.
                                                sensorControl.setTriggerScript$core_release(script != null ? script : "");
                                            }
                                        }
                                    }
                                }

                                if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "sensor"))
                                    break;
                            }
                        }
                    }
                }
            }

            // Returns at </controls>. In a paged layout the caller then keeps reading until the
            // enclosing </page>.
            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "controls"))
                break;
        }

        return controls;
    }

    // 解析输入
    private List<BaseInput> parseInputs(int eventType, XmlPullParser pullParser, String name, DeviceManager deviceManagement) throws IOException, XmlPullParserException {
        // Reads input elements until the end tag whose name equals name (upInputs or downInputs at
        // every call shown) and returns them in document order. Several input kinds register a
        // device with deviceManagement as they are read, so parsing a layout also records which
        // devices it uses. The eventType argument is overwritten by the first next() unless it is
        // already END_DOCUMENT.
        ArrayList<BaseInput> inputList = new ArrayList<>();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = pullParser.next();
            if (eventType == XmlPullParser.START_TAG && pullParser.getName() != null) {
                switch (pullParser.getName()) {
                    case "emptyInput" -> {
                        // Empty inputs carry no data; the loop only skips to </emptyInput>.
                        inputList.add(new EmptyInput());

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "emptyInput"))
                                break;
                        }
                    }
                    case "delayInput" -> {
                        // getText() is read on every event, not only on text. Tags give null and
                        // are ignored, and the last parsable number wins. For example,
                        // <delayInput>150</delayInput> yields 150 and
                        // <delayInput>soon</delayInput> yields 0.
                        long delay = 0;
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            String text = pullParser.getText();
                            if (text != null) {
                                Long delayNum = StringsKt.toLongOrNull(text);
                                if (delayNum != null)
                                    delay = delayNum;
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "delayInput")) {
                                // The delay input is added only at </delayInput>, so a document
                                // that ends inside it adds nothing. It still keeps its place in
                                // the list, because this loop parses nothing nested.
                                inputList.add(new DelayInput(delay));
                                break;
                            }
                        }
                    }
                    case "trackPadInput" -> {
                        MouseButtonInput mouseButtonInput = new MouseButtonInput();
                        inputList.add(mouseButtonInput);

                        // The device is registered once per trackPadInput element, before its
                        // children are read. Whether repeated registrations merge is up to
                        // DeviceManager.addDevice.
                        deviceManagement.addDevice(new DeviceManager.DeviceMeta((byte) 0, (byte) 0));

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                String elementName = pullParser.getName();
                                if (elementName != null) {
                                    switch (elementName) {
                                        // Classic switch with break: each break leaves only the
                                        // switch, not the surrounding while.
                                        case "keyType": {
                                            eventType = pullParser.next();
                                            String keyType = pullParser.getText();
                                            mouseButtonInput.setSubType(intOrDefault(keyType, 0));
                                            break;
                                        }
                                        case "action": {
                                            eventType = pullParser.next();
                                            String action = pullParser.getText();
                                            // action falls back to 1 in every input kind that has
                                            // one; keyType and value fall back to 0 here.
                                            mouseButtonInput.setAction(intOrDefault(action, 1));
                                            break;
                                        }
                                        case "value": {
                                            eventType = pullParser.next();
                                            String value = pullParser.getText();
                                            mouseButtonInput.setValue(intOrDefault(value, 0));
                                            break;
                                        }
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "trackPadInput"))
                                break;
                        }
                    }
                    case "keyboardInput" -> {
                        // Keyboard inputs register their device before reading any child, with a
                        // fixed second byte of 0.
                        deviceManagement.addDevice(new DeviceManager.DeviceMeta((byte) 1, (byte) 0));
                        KeyboardEvent keyboardEvent = new KeyboardEvent();
                        inputList.add(keyboardEvent);

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (Objects.equals(pullParser.getName(), "action")) {
                                    eventType = pullParser.next();
                                    String action = pullParser.getText();
                                    keyboardEvent.setAction(intOrDefault(action, 1));
                                } else if (Objects.equals(pullParser.getName(), "value")) {
                                    eventType = pullParser.next();
                                    String value = pullParser.getText();
                                    keyboardEvent.setValue(intOrDefault(value, 0));
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "keyboardInput"))
                                break;
                        }
                    }
                    case "consumerDeviceInput" -> {
                        // Consumer-device inputs register no device. value0 and value1 set the
                        // primary and secondary codes, each defaulting to 0.
                        ConsumerDeviceInput consumerDeviceInput = new ConsumerDeviceInput();
                        inputList.add(consumerDeviceInput);

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (Objects.equals(pullParser.getName(), "value0")) {
                                    eventType = pullParser.next();
                                    String value = pullParser.getText();
                                    consumerDeviceInput.setPrimary(intOrDefault(value, 0));
                                } else if (Objects.equals(pullParser.getName(), "value1")) {
                                    eventType = pullParser.next();
                                    String value = pullParser.getText();
                                    consumerDeviceInput.setSecondary(intOrDefault(value, 0));
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "consumerDeviceInput"))
                                break;
                        }
                    }
                    case "x360ControllerInput" -> {
                        Xbox360Input x360ControllerInput = new Xbox360Input();
                        inputList.add(x360ControllerInput);

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                String elementName = pullParser.getName();
                                if (elementName != null) {
                                    switch (elementName) {
                                        case "playerID" -> {
                                            eventType = pullParser.next();
                                            String playerID = pullParser.getText();
                                            x360ControllerInput.setPlayerId(intOrDefault(playerID, 0));

                                            // An x360ControllerInput registers a device only when
                                            // it has a playerID child; gamePadInput below also
                                            // registers one without it. The (byte) cast keeps the
                                            // low eight bits, so a playerID of 300 is registered
                                            // as 44.
                                            deviceManagement.addDevice(new DeviceManager.DeviceMeta((byte) 3, (byte) x360ControllerInput.getPlayerId()));

                                        }
                                        case "action" -> {
                                            eventType = pullParser.next();
                                            String action = pullParser.getText();
                                            x360ControllerInput.setAction(intOrDefault(action, 1));
                                        }
                                        case "value" -> {
                                            eventType = pullParser.next();
                                            String value = pullParser.getText();
                                            x360ControllerInput.setValue(intOrDefault(value, 0));
                                        }
                                        case "keyType" -> {
                                            eventType = pullParser.next();
                                            String keyType = pullParser.getText();
                                            x360ControllerInput.setSubType(intOrDefault(keyType, 0));
                                        }
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "x360ControllerInput"))
                                break;
                        }
                    }

                    case "gamePadInput" -> {
                        GamePadInput gamePadInput = new GamePadInput();
                        inputList.add(gamePadInput);

                        // Records whether playerID appeared, so that a game pad without one still
                        // registers a device, with player byte 0, after its loop ends.
                        boolean missingPlayerId = true;


                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                String elementName = pullParser.getName();
                                if (elementName != null) {
                                    switch (elementName) {
                                        case "playerID" -> {
                                            eventType = pullParser.next();
                                            String playerID = pullParser.getText();
                                            gamePadInput.setPlayerId(intOrDefault(playerID, 0));
                                            missingPlayerId = false;
                                            deviceManagement.addDevice(new DeviceManager.DeviceMeta((byte) 2, (byte) gamePadInput.getPlayerId()));
                                        }
                                        case "keyType" -> {
                                            eventType = pullParser.next();
                                            String keyType = pullParser.getText();
                                            // keyType defaults to 1 for game pads; the other input
                                            // kinds use 0.
                                            gamePadInput.setSubType(intOrDefault(keyType, 1));
                                        }
                                        case "action" -> {
                                            eventType = pullParser.next();
                                            String action = pullParser.getText();
                                            gamePadInput.setAction(intOrDefault(action, 1));
                                        }
                                        case "value" -> {
                                            eventType = pullParser.next();
                                            String value = pullParser.getText();
                                            gamePadInput.setValue(intOrDefault(value, 0));
                                        }
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "gamePadInput"))
                                break;
                        }

                        // Runs after the inner loop ends, whether that was at </gamePadInput> or
                        // at the end of the document.
                        if (missingPlayerId) {
                            deviceManagement.addDevice(new DeviceManager.DeviceMeta((byte) 2, (byte) 0));
                        }
                    }
                    case "cameraInput" -> {
                        // Camera inputs register no device.
                        CameraInput cameraInput = new CameraInput();
                        inputList.add(cameraInput);

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                String elementName = pullParser.getName();
                                if (elementName != null) {
                                    switch (elementName) {
                                        case "keyType" -> {
                                            eventType = pullParser.next();
                                            String keyType = pullParser.getText();
                                            cameraInput.setSubType(intOrDefault(keyType, 0));
                                        }
                                        case "action" -> {
                                            eventType = pullParser.next();
                                            String action = pullParser.getText();
                                            cameraInput.setAction(intOrDefault(action, 1));
                                        }
                                        case "value" -> {
                                            eventType = pullParser.next();
                                            String value = pullParser.getText();
                                            cameraInput.setValue(intOrDefault(value, 0));
                                        }
                                    }
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "cameraInput"))
                                break;
                        }
                    }
                    case "helperDeviceInput" -> {

                        HelperDeviceInput helperDeviceInput = new HelperDeviceInput();
                        inputList.add(helperDeviceInput);

                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG) {
                                if (Objects.equals(pullParser.getName(), "value")) {
                                    eventType = pullParser.next();
                                    String value = pullParser.getText();
                                    // Only the value child is read, as the helper command, with 0
                                    // as the fallback.
                                    helperDeviceInput.setCommand(intOrDefault(value, 0));
                                }
                            }

                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "helperDeviceInput"))
                                break;
                        }

                    }
                }
            }

            // Stops on the closing tag named by the caller and leaves the parser there, so the
            // caller's next next() moves past it.
            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), name))
                break;
        }

        return inputList;
    }



    // region Layout 读写和缓存

    public final List<String> listLayoutHashes(@NonNull Context context, boolean isWidget) throws IOException, NoSuchAlgorithmException {
        // Hashes each top-level file in the layouts folder whose extension matches: mwl for
        // widgets, mlo otherwise. listFiles gives no guaranteed order, and isFile skips subfolders
        // such as the hash-named caches. An empty folder, or a null from listFiles, gives an empty
        // list; a hashing failure is thrown to the caller.
        ArrayList<String> hashes = new ArrayList<>();

        String layoutPath = getLayoutPath(context);
        File[] files = new File(layoutPath).listFiles();
        if (files != null && !(files.length == 0)) {
            // 枚举布局并计算哈希
            for (File file : files) {
                if (file.isFile()) {
                    String fileExtension = FileUtils.instance.getFileExtension(file);
                    if (isWidget ? Objects.equals(fileExtension, "mwl") : Objects.equals(fileExtension, "mlo")) {
                        // The same isWidget flag is passed to sha1Of that loadLayout and
                        // findLayoutFiles use for this kind of file, so these hashes can be
                        // compared with theirs.
                        String sha1 = FileUtils.instance.sha1Of(new FileInputStream(file), isWidget);
                        hashes.add(sha1);
                    }
                }
            }
        }
        return hashes;
    }

    /**
     * Loads the header of each local archive of the chosen kind, oldest modification time first.
     * Each file goes through loadLayout, which may unzip it into its hash-named cache folder on
     * first use. A file that throws is logged and left out, so one bad archive does not stop the
     * rest.
     */
    @NonNull
    public final ArrayList<ResourceFile> loadLayouts(@NonNull Context context, boolean isWidget) {

        ArrayList<ResourceFile> layouts = new ArrayList<>();

        String layoutPath = getLayoutPath(context);
        File[] storageLayouts = new File(layoutPath).listFiles();
        ArrayList<File> files = new ArrayList<>();
        if (storageLayouts != null && !(storageLayouts.length == 0)) {
            // 枚举布局文件
            for (File file : storageLayouts) {
                if (file.isFile()) {
                    String fileExtension = FileUtils.instance.getFileExtension(file);
                    if (isWidget ? Objects.equals(fileExtension, "mwl") : Objects.equals(fileExtension, "mlo")) {
                        files.add(file);
                    }
                }
            }
        }

        // 根据上次修改日期排序
        CollectionsKt.sortWith(files, LayoutStore::compareLastModified);

        for (File file : files) {
            try {
                // Only the File source is given, so both hashing and any unzip read from this
                // file.
                ResourceFile layout = loadLayout(context, file, null, null, isWidget);
                if (layout == null)
                    continue;
                layouts.add(layout);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return layouts;
    }

    /**
     * Hashes each bundled layout under assets/layouts with the non-widget setting. A failure on
     * one asset is logged and skipped; a failure listing the folder is thrown.
     */
    public final List<String> listAssetLayoutHashes(@NonNull Context context) throws IOException {
        ArrayList<String> hashes = new ArrayList<>();

        AssetManager assetManager = context.getAssets();
        String[] assets = assetManager.list("layouts");
        if (assets != null) {
            for (String asset : assets) {
                try {
                    String assetName = "layouts/" + asset;
                    String hash = FileUtils.instance.sha1Of(assetManager.open(assetName), false);
                    hashes.add(hash);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return hashes;
    }

    /**
     * Loads every bundled layout under assets/layouts. Bundled layouts are unzipped into the same
     * layouts cache as local archives, keyed by hash. A failing asset is skipped, and a failure
     * listing the folder is rethrown unchecked through sneakyThrow.
     */
    public final ArrayList<ResourceFile> loadAssetLayouts(@NonNull Context context) {
        try {
            ArrayList<ResourceFile> layouts = new ArrayList<>();

            String[] assets = context.getAssets().list("layouts");
            if (assets != null) {
                for (String asset : assets) {
                    try {
                        String assetName = "layouts/" + asset;
                        ResourceFile layout = INSTANCE.loadLayout(context, null, assetName, null, false);
                        if (layout == null)
                            continue;
                        // Only bundled entries get BuildIn; loadLayouts keeps the state that
                        // parseLayoutHeader's ResourceFile starts with.
                        layout.setSyncState(ResourceFile.SyncState.BuildIn);
                        layouts.add(layout);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return layouts;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Hashes bundled widgets under assets/widgets/en with the widget setting. One try covers the
     * whole loop, so the first failing asset ends it and the hashes gathered so far are returned.
     * A failure listing the folder gives an empty list.
     */
    public final List<String> listAssetWidgetHashes(@NonNull Context context) {
        ArrayList<String> hashes = new ArrayList<>();

        AssetManager assetManager = context.getAssets();
        try {
            String[] assets = assetManager.list("widgets/en");
            if (assets != null) {
                for (String asset : assets) {
                    String assetName = "widgets/en/" + asset;
                    String hash = FileUtils.instance.sha1Of(assetManager.open(assetName), true);
                    hashes.add(hash);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hashes;
    }

    /**
     * Loads bundled widgets from assets/widgets/en with the widget setting and marks each BuildIn.
     * As in listAssetWidgetHashes, the first exception ends the loop and the widgets loaded so far
     * are returned.
     */
    public final List<ResourceFile> loadAssetWidgets(@NonNull Context context) {

        ArrayList<ResourceFile> resourceFiles = new ArrayList<>();

        AssetManager assetManager = context.getAssets();
        try {
            String[] assets = assetManager.list("widgets/en");
            if (assets != null) {
                for (String asset : assets) {
                    String assetName = "widgets/en/" + asset;
                    ResourceFile resourceFile = INSTANCE.loadLayout(context, null, assetName, null, true);
                    if (resourceFile == null)
                        continue;
                    resourceFile.setSyncState(ResourceFile.SyncState.BuildIn);
                    resourceFiles.add(resourceFile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resourceFiles;
    }

    /**
     * Looks for icon.png in res/drawable inside the cache folder named by sha1. Returns null when
     * that file is absent; BitmapFactory.decodeFile also returns null for a file it cannot decode.
     */
    public final Bitmap findLayoutIcon(@NonNull Context context, @NonNull String sha1) {
        Bitmap iconBitmap = null;

        String layoutPath = getLayoutPath(context);
        // getLayoutPath ends with a slash, so plain concatenation gives the cache folder path.
        layoutPath = layoutPath + sha1;
        File file = new File(layoutPath + "/res/drawable/icon.png");

        if (file.exists()) {
            iconBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }

        return iconBitmap;
    }

    // 找到对应Hash的布局文件
    public final List<File> findLayoutFiles(@NonNull Context context, @NonNull String sha1) {
        // Returns every local archive whose hash equals sha1, so copies of the same archive under
        // different names all match. A hash ending in 'w' is compared against mwl files hashed
        // with the widget setting, any other hash against mlo files. An empty sha1 makes
        // StringsKt.last throw; that and any other failure are rethrown unchanged.
        try {
            String layoutPath = getLayoutPath(context);
            File[] files = new File(layoutPath).listFiles();
            boolean isWidget = StringsKt.last(sha1) == 'w';
            ArrayList<File> matchedFiles = new ArrayList<>();

            // 枚举布局并比较哈希
            if (files != null && !(files.length == 0)) {
                for (File file : files) {
                    if (file.isFile()) {
                        String fileExtension = FileUtils.instance.getFileExtension(file);
                        // The extension is tested first, so files of the other kind are never
                        // opened. Every matching candidate is hashed in full, so the cost grows
                        // with the number and size of archives.
                        if (isWidget ? Objects.equals(fileExtension, "mwl") && Objects.equals(FileUtils.instance.sha1Of(new FileInputStream(file), true), sha1) : Objects.equals(fileExtension, "mlo") && Objects.equals(FileUtils.instance.sha1Of(new FileInputStream(file), false), sha1)) {
                            matchedFiles.add(file);
                        }
                    }
                }
            }

            return matchedFiles;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the same folder as getLayoutPath, after its ensureDirectory call.
     */
    @NonNull
    public final File getLayoutDir(@NonNull Context context) {
        String layoutPath = getLayoutPath(context);
        return new File(layoutPath);
    }

    @NonNull
    public final String getLayoutPath(@NonNull Context context) {
        // The app's external files folder plus /layouts/. Callers rely on the trailing slash when
        // they append file names or hashes, and ensureDirectory runs on every call.
        String layoutPath = context.getExternalFilesDir(null) + "/layouts/";

        FileUtils.instance.ensureDirectory(layoutPath);
        return layoutPath;
    }
    // endregion Layout 读写和缓存


    // region 操作Layout文件

    public final ResourceFile loadLayout(@NonNull Context context,
                                         File file,
                                         String filePath,
                                         Uri fileUri,
                                         boolean isWidget) throws IOException, NoSuchAlgorithmException, XmlPullParserException {
        // Opens a layout from one of three sources, hashes it and returns its header from the
        // hash-named cache folder, unzipping only when that folder has no layout.xml. When several
        // sources are given, later checks overwrite the stream: a content Uri beats an asset path,
        // which beats a File.
        InputStream inputStream = null;
        if (file != null)
            inputStream = new FileInputStream(file);
        // An empty asset path counts as no path.
        if (filePath != null && filePath.length() > 0) {
            inputStream = context.getAssets().open(filePath);
        }
        if (fileUri != null) {
            inputStream = context.getContentResolver().openInputStream(fileUri);
        }
        // Null here means no source was given, or the content resolver returned no stream.
        if (inputStream == null)
            return null;

        // Hashing reads the stream, so the stream is not reused for unzipping; the fallback below
        // opens the source again.
        String layoutFileSha1 = FileUtils.instance.sha1Of(inputStream, isWidget);

        String layoutPath = getLayoutPath(context);
        // The folder name is the hash, so identical archives share one cache folder and an archive
        // whose bytes change gets a new one.
        String unZipFolder = layoutPath + layoutFileSha1;

        ResourceFile resourceFile;
        try {
            resourceFile = parseLayoutHeader(layoutFileSha1, unZipFolder);
        } catch (FileNotFoundException notFound) {
            notFound.printStackTrace();

            if (file != null)
                inputStream = new FileInputStream(file);
            if (filePath != null && filePath.length() > 0) {
                inputStream = context.getAssets().open(filePath);
            }
            if (fileUri != null) {
                inputStream = context.getContentResolver().openInputStream(fileUri);
            }
            if (inputStream == null)
                return null;

            // Unzips into the cache folder and parses again. If the archive holds no layout.xml,
            // the second parse throws FileNotFoundException to the caller.
            ZipUtils.companion.unzip(inputStream, unZipFolder);
            Log.e("ds", "unZipFolder = " + unZipFolder);

            resourceFile = parseLayoutHeader(layoutFileSha1, unZipFolder);
        }

        return resourceFile;
    }

    /**
     * Reads the cached layout.xml of one layout and returns its pages of controls, registering
     * devices in deviceManagement as parseInputs runs. Layouts whose version is above "1.1" are
     * read page by page; otherwise all controls go into one page named "page" with type 0. Any
     * failure is rethrown unchanged through sneakyThrow.
     */
    public final ArrayList<ControlGroup> parsePages(@NonNull Context context,
                                                    @NonNull String layoutCachePath,
                                                    @NonNull DeviceManager deviceManagement) throws FileNotFoundException {
        try {
            ArrayList<ControlGroup> pages = new ArrayList<>();
            String layoutXmlFilePath = layoutCachePath + "/layout.xml";
            File file = new File(layoutXmlFilePath);
            // The stream is closed when this block ends, on success or failure.
            try (InputStream inputStream = new FileInputStream(file)) {
            XmlPullParser pullParser = Xml.newPullParser();

            pullParser.setInput(inputStream, "UTF-8");
            // The first next() moves from the document start to the root element. The version
            // check below runs only if that element is <layout>; any other root leads to the
            // single-page path.
            int eventType = pullParser.next();

            // 1. 确定使用哪种方式加载控件
            boolean isPagesSupport = false;
            if (eventType == XmlPullParser.START_TAG && Objects.equals(pullParser.getName(), "layout")) {
                String version = pullParser.getAttributeValue("", "version");
                // This is a string comparison, not a numeric one. "1.2" selects page-by-page
                // parsing, "1.1" and "1.05" select the single-page path, and "1.10" also counts as
                // above "1.1".
                isPagesSupport = version.compareTo("1.1") > 0;
            }

            while (eventType != XmlPullParser.END_DOCUMENT) {
                eventType = pullParser.next();
                if (isPagesSupport) {
                    if (eventType == XmlPullParser.START_TAG && Objects.equals(pullParser.getName(), "page")) {
                        // 高于1.1的版本通过page元素解析
                        String name = pullParser.getAttributeValue("", "name");
                        String attributeValue = pullParser.getAttributeValue("", "type");
                        Integer i = StringsKt.toIntOrNull(attributeValue);
                        // The page type falls back to 0 when the type attribute is missing or
                        // StringsKt.toIntOrNull gives null.
                        int pageType = i == null ? 0 : i;

                        ArrayList<RatioControlView> child_controls = null;

                        // Inside a page only the controls element is parsed. The page is added at
                        // </page> only if it had controls, so a page without them is dropped, and
                        // a second controls element replaces the first list.
                        while (eventType != XmlPullParser.END_DOCUMENT) {
                            eventType = pullParser.next();
                            if (eventType == XmlPullParser.START_TAG && Objects.equals(pullParser.getName(), "controls")) {
                                // parseControls returns at </controls>; this loop then keeps
                                // reading until </page>.
                                child_controls = parseControls(context, layoutCachePath, eventType, pullParser, deviceManagement);
                            }
                            if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "page")) {
                                if (child_controls != null) {
                                    ControlGroup page = new ControlGroup(name, child_controls, pageType);
                                    pages.add(page);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    // 旧版本：不分页，直接解析控件
                    ArrayList<RatioControlView> controls = parseControls(context, layoutCachePath, eventType, pullParser, deviceManagement);
                    // Older layouts build exactly one page. parseControls has already read up to
                    // </controls> or the end of the document, so the outer loop stops here.
                    ControlGroup page = new ControlGroup("page", controls, 0);

                    pages.add(page);
                    break;
                }
            }
            return pages;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads only the metadata of <path>/layout.xml: the attributes of the first <layout> element
     * and the text of description, author and email elements. It reads on until </layout>, so such
     * an element anywhere inside the layout is taken, and a later one overwrites an earlier one. A
     * missing file raises FileNotFoundException, which loadLayout uses as its cue to unzip; a file
     * with no layout element raises IOException.
     */
    @NonNull
    public final ResourceFile parseLayoutHeader(@NonNull String sha1, @NonNull String path) throws IOException, XmlPullParserException {
        File file = new File(path + "/layout.xml");
        // The stream is closed when this block ends, on success or failure.
        try (InputStream inputStream = new FileInputStream(file)) {
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inputStream, "UTF-8");
        int eventType = pullParser.getEventType();

        var version = "";
        var resourceFile = (ResourceFile) null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            eventType = pullParser.next();
            if (eventType == XmlPullParser.START_TAG && Objects.equals(pullParser.getName(), "layout")) {
                version = pullParser.getAttributeValue("", "version");
                resourceFile = new ResourceFile(sha1, version);

                resourceFile.setVersion(pullParser.getAttributeValue("", "name"));
                resourceFile.setPlatform(pullParser.getAttributeValue("", "orientation"));
                // The width and height attributes fall back to 0 when absent or non-numeric.
                resourceFile.setOpacity(floatOrDefault(pullParser.getAttributeValue("", "width"), 0f));
                resourceFile.setScale(floatOrDefault(pullParser.getAttributeValue("", "height"), 0f));
                // A missing isFullScreen gives true. A present value is true only for "true" in
                // any letter case, so "yes" gives false.
                resourceFile.setHidden(pullParser.getAttributeValue("", "isFullScreen") != null? Boolean.parseBoolean(pullParser.getAttributeValue("", "isFullScreen")) :true);

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = pullParser.next();
                    if (eventType == XmlPullParser.START_TAG && pullParser.getName() != null) {
                        switch (pullParser.getName()) {
                            case "description" -> {
                                eventType = pullParser.next();
                                // An empty element stores an empty string, because next() lands on
                                // the END_TAG, where getText() is null.
                                resourceFile.setDescription(pullParser.getText() != null ? pullParser.getText() : "");
                            }
                            case "author" -> {
                                eventType = pullParser.next();
                                resourceFile.setAuthor(pullParser.getText() != null ? pullParser.getText() : "");
                            }
                            case "email" -> {
                                eventType = pullParser.next();
                                resourceFile.setSignature(pullParser.getText() != null ? pullParser.getText() : "");
                            }
                        }
                    }
                    if (eventType == XmlPullParser.END_TAG && Objects.equals(pullParser.getName(), "layout"))
                        break;
                }
            }
            // Leaves after the first layout element; the outer loop exists only to find it.
            if (resourceFile != null) break;
        }

        if (resourceFile == null)
            throw new IOException("parse layout failed");

        return resourceFile;
        }
    }

    /**
     * Writes the bitmap as PNG directly inside the given folder under the exact name given, not
     * under res/drawable and without calling uniqueFileName, and returns that file.
     */
    public final File saveBitmap(File layoutCacheFolder, String name, Bitmap bmp) {
        File file = new File(layoutCacheFolder + "/" + name);
        BitmapUtils.instance.saveAsPng(bmp, file);
        return file;
    }

    /**
     * Writes the metadata and pages as layout.xml, with version 1.2 so that parsePages reads it
     * page by page, into a new temporary folder. Each control writes its own element, then the
     * folder is zipped into the layouts directory under a name with the mwl or mlo extension. The
     * returned File is that archive. Its hash-named cache is created later, when loadLayout first
     * reads it.
     */
    public final File saveLayout(
            @NonNull Context context,
            boolean isWidget,
            @NonNull List<ControlGroup> pageList,
            @NonNull String orientation,
            @NonNull String name,
            Bitmap bitmap,
            @NonNull String author,
            @NonNull String description,
            @NonNull String email,
            float width,
            float height,
            @NonNull String isFullScreen
    ) throws IOException {
        File tempFolder = FileUtils.instance.createTempDirectory(context);

        // A null temporary folder stops the save before anything is written.
        if (tempFolder == null)
            throw new IOException();

        // The icon is stored under res/drawable with base name icon; findLayoutIcon later looks
        // for icon.png in the unzipped copy.
        if (bitmap != null)
            INSTANCE.saveDrawable(tempFolder, "icon", bitmap);

        // The writer is closed when this block ends, before zipping, so layout.xml is fully
        // written when it goes into the archive.
        try (FileWriter writer = new FileWriter(tempFolder.getAbsolutePath() + "/layout.xml")) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);

        xmlSerializer.startTag("", "layout");
        // Must stay above "1.1" in string order, or parsePages would ignore the page elements
        // written below.
        xmlSerializer.attribute("", "version", "1.2");
        xmlSerializer.attribute("", "name", name);
        xmlSerializer.attribute("", "orientation", orientation);
        xmlSerializer.attribute("", "isFullScreen", isFullScreen);
        xmlSerializer.attribute("", "width", String.valueOf(width));
        // String.valueOf writes floats such as 1920.0, which floatOrDefault in parseLayoutHeader
        // reads back unchanged.
        xmlSerializer.attribute("", "height", String.valueOf(height));

        xmlSerializer.startTag("", "description");
        xmlSerializer.text(description);
        xmlSerializer.endTag("", "description");

        xmlSerializer.startTag("", "author");
        xmlSerializer.text(author);
        xmlSerializer.endTag("", "author");

        // parseLayoutHeader reads this text back into the signature field.
        xmlSerializer.startTag("", "email");
        xmlSerializer.text(email);
        xmlSerializer.endTag("", "email");

        for (ControlGroup page : pageList) {
            xmlSerializer.startTag("", "page");
            xmlSerializer.attribute("", "name", page.getName());
            xmlSerializer.attribute("", "icon", "");
            // The page index goes into the type attribute, which parsePages reads back as the page
            // type passed to ControlGroup.
            xmlSerializer.attribute("", "type", String.valueOf(page.getIndex()));

            xmlSerializer.startTag("", "controls");

            for (RatioControlView control : page.getControls()) {
                // Each control writes its own element inside controls and also receives the
                // temporary folder. List order becomes element order, which parseControls keeps
                // when reading back.
                control.saveToXml(tempFolder, xmlSerializer);
            }

            xmlSerializer.endTag("", "controls");
            xmlSerializer.endTag("", "page");
        }

        xmlSerializer.endTag("", "layout");

        // endDocument closes any tags still open and flushes the serializer's output into the
        // writer.
        xmlSerializer.endDocument();
        }

        String layoutPath = getLayoutPath(context);
        // The extension chosen here decides whether listLayoutHashes, loadLayouts and
        // findLayoutFiles treat the archive as a widget or a layout.
        String fileName = FileUtils.instance.uniqueFileName(layoutPath, name, isWidget ? "mwl" : "mlo");
        String targetLayoutPath = layoutPath + fileName;
        ZipUtils.ZipHelper companion = ZipUtils.companion;

        String tempFolderPath = tempFolder.getAbsolutePath();
        // Zips the whole temporary folder, layout.xml plus res/drawable, into the archive at
        // targetLayoutPath.
        companion.zip(tempFolderPath, targetLayoutPath);

        return new File(targetLayoutPath);
    }

    public final String saveDrawable(File path, String nameWithoutSuffix, Bitmap bmp) {

        // Stores a bitmap as PNG under <path>/res/drawable/, making sure the folder exists, with a
        // name from uniqueFileName based on nameWithoutSuffix. It returns only the file name,
        // which is the form decodeDrawable resolves against a layout folder plus /res/drawable/.
        String destFolder = path.getAbsolutePath() + "/res/drawable/";
        FileUtils fileUtils = FileUtils.instance;
        fileUtils.ensureDirectory(destFolder);
        String fileName = fileUtils.uniqueFileName(destFolder, nameWithoutSuffix, "png");
        File destFile = new File(destFolder + fileName);
        BitmapUtils.instance.saveAsPng(bmp, destFile);
        return fileName;
    }


    // region 内部方法
    private Bitmap decodeDrawable(String resourcesPath, String name) {
        // Turns an icon name from the XML into resourcesPath/res/drawable/name. It returns null
        // when the file is missing, and decodeFile also gives null for an image it cannot decode,
        // so every caller checks for null.
        Bitmap bitmap = null;
        File file = new File(resourcesPath + "/res/drawable/" + name);
        if (file.exists()) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        return bitmap;
    }

    private static int compareLastModified(File o1, File o2) {
        // Sorts by last-modified time, ascending: a file at time 100 sorts before one at 200, so
        // loadLayouts lists the oldest first. Long.compare avoids the overflow and int truncation
        // a subtraction-based comparator could hit.
        return Long.compare(o1.lastModified(), o2.lastModified());
    }

    // 解析整数，为空或无法解析时返回默认值
    private static int intOrDefault(String text, int defaultValue) {
        // StringsKt.toIntOrNull does not trim or round. "42" gives 42, while " 42", "4.2",
        // "3000000000" (outside the int range) and null all give the default.
        Integer value = text != null ? StringsKt.toIntOrNull(text) : null;
        return value != null ? value : defaultValue;
    }

    // 解析浮点数，为空或无法解析时返回默认值
    private static float floatOrDefault(String text, float defaultValue) {
        // "0.5" gives 0.5, while "abc" or null gives the default. The parsers above use this for
        // coordinates, sizes and ratios, each with its own default.
        Float value = text != null ? StringsKt.toFloatOrNull(text) : null;
        return value != null ? value : defaultValue;
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so a checked exception needs no
        // throws clause. The cast is erased at runtime, so the original exception object
        // propagates unchanged. The method never returns; callers write throw sneakyThrow(e) only
        // so the compiler sees the path end.
        throw (T) thrown;
    }
    //endregion 内部方法

}
