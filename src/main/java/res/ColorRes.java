package res;

import com.zenrimex.presentation.R;

public final class ColorRes {
    public static final int sensor_indicator = R.color.sensor_indicator;
}
