package common;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int appTheme = R.style.AppTheme;
}
