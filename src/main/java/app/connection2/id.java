package app.connection2;

import com.zenrimex.presentation.R;

public final class id {
    public static final int gyro_button = R.id.gyro_button;
    public static final int keyboard_input = R.id.keyboard_input;
    public static final int upload_progress = R.id.upload_progress;
    public static final int widget_icon = R.id.widget_icon;
    public static final int widget_name = R.id.widget_name;
}
