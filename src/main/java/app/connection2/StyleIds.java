package app.connection2;

import com.zenrimex.presentation.R;

public final class StyleIds {
    public static final int dialogTheme = R.style.DialogTheme;
}
