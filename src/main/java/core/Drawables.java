package core;

import com.zenrimex.presentation.R;

public final class Drawables {
    public static final int about = R.drawable.about;
}
