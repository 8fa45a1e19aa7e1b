package app.connection2;

import com.zenrimex.presentation.R;

public final class AnimRes {
    public static final int menu_hide = R.anim.menu_hide;
    public static final int menu_show = R.anim.menu_show;
}
