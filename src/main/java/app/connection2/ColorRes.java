package app.connection2;

import com.zenrimex.presentation.R;

public final class ColorRes {
    public static final int accent = R.color.accent;
    public static final int activeTint = R.color.activeTint;
    public static final int blackboardGroupTitleBackground = R.color.blackboardGroupTitleBackground;
    public static final int blackboardGroupTitleText = R.color.blackboardGroupTitleText;
    public static final int highlight = R.color.highlight;
    public static final int iconTint = R.color.iconTint;
    public static final int sensor_thumb = R.color.sensor_thumb;
    public static final int tabNormal = R.color.tabNormal;
    public static final int tabSelected = R.color.tabSelected;
    public static final int text_normal = R.color.text_normal;
}
