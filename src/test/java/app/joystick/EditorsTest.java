package app.joystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.layout.CustomizedLayoutActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.connection2.ViewIds;
import app.gamepad.MouseButtonInput;
import app.gamepad.Xbox360Input;

/**
 * J11 editors: each control's editor opens the way LayoutBuilder opens it (attachFragmentManager on a tap of the
 * gear) and changes the control.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

    private CustomizedLayoutActivity activity;
    private final List<RatioControlView> controls = new ArrayList<>();

    @Before
    public void play() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(ctx, CustomizedLayoutActivity.class)
                .putExtra("layout_cache_path", ControlsTest.importLayout(ctx, ControlsTest.LAYOUT)).putExtra("orientation", "landscape");
        activity = Robolectric.buildActivity(CustomizedLayoutActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        collect(activity.getWindow().getDecorView());
    }

    private void collect(View v) {
        if (v instanceof RatioControlView) controls.add((RatioControlView) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i));
    }

    private View openEditor(RatioControlView control) {
        FragmentManager fm = activity.getSupportFragmentManager();
        control.attachFragmentManager(fm);
        shadowOf(Looper.getMainLooper()).idle();
        return topDialog(fm).getWindow().getDecorView();
    }

    private static Dialog topDialog(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        return ((DialogFragment) fragments.get(fragments.size() - 1)).requireDialog();
    }

    @Test
    public void everyEditorMovesAndSizesItsControl() {
        for (RatioControlView control : controls) {
            if (control instanceof PhysicalButton) continue;
            View editor = openEditor(control);
            EditText x = editor.findViewById(ViewIds.xEdit);
            assertNotNull(control.getClass().getSimpleName(), x);
            x.setText("30");
            assertEquals(control.getClass().getSimpleName(), 0.3f, control.getMx$core_release(), 1e-6);
            EditText w = editor.findViewById(ViewIds.widthEdit);
            if (!(control instanceof SliderControl)) {
                w.setText("12");
                assertEquals(control.getClass().getSimpleName(), 0.12f, control.getMWidth$core_release(), 1e-6);
            }
            topDialog(activity.getSupportFragmentManager()).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private <T extends RatioControlView> T control(Class<T> type) {
        for (RatioControlView c : controls) if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError(type.getSimpleName());
    }

    private void close() {
        topDialog(activity.getSupportFragmentManager()).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachEditorChangesItsOwnSetting() {
        JoystickView stick = control(JoystickView.class);
        openEditor(stick).findViewById(ViewIds.button_mode_radio).performClick();
        assertEquals("button", stick.getInputType());
        close();

        SensorControl sensor = control(SensorControl.class);
        ((EditText) openEditor(sensor).findViewById(ViewIds.name_edit)).setText("roll");
        assertEquals("roll", sensor.getName$core_release());
        close();

        SliderControl slider = control(SliderControl.class);
        openEditor(slider).findViewById(ViewIds.slider_auto_reset_switch).performClick();
        assertEquals(false, slider.isAutoReset());
        close();

        TouchPadView pad = control(TouchPadView.class);
        ((android.widget.SeekBar) openEditor(pad).findViewById(ViewIds.sensitivitySeekBar)).setProgress(100);
        assertEquals(2.5f, pad.getSensitivity$core_release(), 1e-6);
        close();

        VolumeController volume = control(VolumeController.class);
        openEditor(volume).findViewById(ViewIds.REMOVE_BUTTON).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, volume.getParent());
    }

    @Test
    public void buttonEditorRenamesAndAddsAKeyStrokeFromTheInputPicker() {
        ScriptButton button = (ScriptButton) controls.get(2);
        View editor = openEditor(button);
        ((EditText) editor.findViewById(ViewIds.button_text)).setText("renamed");
        assertEquals("renamed", button.getText());

        RecyclerView keyStrokes = editor.findViewById(ViewIds.keyStrokes);
        keyStrokes.measure(0, 0);
        keyStrokes.layout(0, 0, 500, 1000);
        keyStrokes.getChildAt(keyStrokes.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = topDialog(activity.getSupportFragmentManager()).findViewById(ViewIds.deviceList);
        devices.performItemClick(null, 6, 6);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.rightButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, button.getDownInputs().size());
        MouseButtonInput down = (MouseButtonInput) button.getDownInputs().get(1);
        assertEquals(2, down.getValue());
        assertEquals(0, down.getAction());
        assertEquals(1, ((MouseButtonInput) button.getUpInputs().get(1)).getAction());

        // an axis of the XBOX 360 controller gives the controller's input
        keyStrokes.measure(0, 0);
        keyStrokes.layout(0, 0, 500, 1000);
        keyStrokes.getChildAt(keyStrokes.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) topDialog(activity.getSupportFragmentManager()).findViewById(ViewIds.deviceList)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog axis = topDialog(activity.getSupportFragmentManager());
        Spinner axes = axis.findViewById(ViewIds.axisSpinner);
        axes.getOnItemSelectedListener().onItemSelected(axes, null, 1, 1);   // its left stick Y
        axis.findViewById(ViewIds.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((Xbox360Input) button.getDownInputs().get(2)).getSubType());
    }
}
