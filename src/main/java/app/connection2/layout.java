package app.connection2;

import com.zenrimex.presentation.R;

public final class layout {
    public static final int widget_list_item = R.layout.widget_list_item;
}
