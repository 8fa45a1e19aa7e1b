package app.connection2;

import com.zenrimex.presentation.R;

public final class StyleRes {
    public static final int DIALOG_STYLE = R.style.DialogTheme;
    public static final int DialogTheme = R.style.DialogTheme;
    public static final int a = R.style.DialogTheme;
    public static final int alertTheme = R.style.alertTheme;
    public static final int control_dialog = R.style.ControlEditorDialog;
    public static final int dashboardTheme = R.style.dashboardTheme;
    public static final int dialogStyle = R.style.DialogTheme;
    public static final int dialogTheme = R.style.DialogTheme;
    public static final int dialog_theme = R.style.DialogTheme;
    public static final int mainTheme = R.style.AppTheme_MainNoActionBar;
    public static final int sheetTheme = R.style.sheetTheme;
}
