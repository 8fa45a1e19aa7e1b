package base;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int AlertDialogTheme = R.style.alertTheme;
    public static final int NoActionBarTheme = R.style.AppTheme_NoActionBar;
}
