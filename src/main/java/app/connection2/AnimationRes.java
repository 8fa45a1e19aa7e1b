package app.connection2;

import com.zenrimex.presentation.R;

public final class AnimationRes {
    public static final int fadeIn = R.anim.fade_in;
    public static final int fadeOut = R.anim.fade_out;
}
