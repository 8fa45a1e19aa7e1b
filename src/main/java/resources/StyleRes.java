package resources;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int AppTheme = R.style.AppTheme;
}
