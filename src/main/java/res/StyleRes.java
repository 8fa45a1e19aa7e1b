package res;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int DarkTheme = R.style.DarkTheme;
    public static final int dialogStyle = R.style.DialogTheme;
    public static final int dialogTheme = R.style.DialogTheme;
    public static final int editor_dialog = R.style.ControlEditorDialog;
}
