package core;

import com.zenrimex.presentation.R;

public final class Styles {
    public static final int appTheme = R.style.AppTheme;
    public static final int cameraTheme = R.style.cameraTheme;
}
