package app.connection2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import main.MainActivity;

/** The touch-pad tab without a PC: no camera button, the gyro and keyboard stay off and ask for one; the built-in widget. */
@RunWith(RobolectricTestRunner.class)
public class TouchPadOfflineTest {

    @Test
    public void toolbarActionsNeedAConnection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        assertEquals(View.GONE, activity.findViewById(ViewIds.editButton).getVisibility());

        activity.findViewById(ViewIds.backButton).performClick();
        assertTrue(!activity.findViewById(id.keyboard_input).isFocused());
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(StringIds.notConnected), message.getText().toString());
        ImageButton gyro = activity.findViewById(ViewIds.deleteButton);
        gyro.performClick();
        assertNull(gyro.getColorFilter());
    }

    @Test
    public void widgetBarListsTheBuiltInWidgetOnAFreshInstall() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView bar = activity.findViewById(ViewIds.itemList);
        bar.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 800, 100);
        assertEquals(1, bar.getAdapter().getItemCount());
        assertEquals("WASD", ((TextView) bar.getChildAt(0).findViewById(id.widget_name)).getText().toString());
    }
}
