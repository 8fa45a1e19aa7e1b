package core;

import com.zenrimex.presentation.R;

public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int result_points = R.color.result_points;
}
