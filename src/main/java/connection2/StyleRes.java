package connection2;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int layoutBuildDialogStyle = R.style.layoutBuildDialogStyle;
    public static final int layoutBuildTheme = R.style.layoutBuildTheme;
}
