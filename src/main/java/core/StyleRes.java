package core;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int AppTheme_MainNoActionBar = R.style.AppTheme_MainNoActionBar;
    public static final int dialog_theme = R.style.DialogTheme;
}
