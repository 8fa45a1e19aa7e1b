package app.connection2;

import com.zenrimex.presentation.R;

public final class MenuIds {
    public static final int layoutAdd = R.menu.layout_add;
}
