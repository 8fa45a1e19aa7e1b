package app;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int theme_data_cable = R.style.theme_data_cable;
}
