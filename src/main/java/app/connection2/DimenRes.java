package app.connection2;

import com.zenrimex.presentation.R;

public final class DimenRes {
    public static final int iconSizeLarge = R.dimen.iconSizeLarge;
    public static final int image_detail_pager_margin = R.dimen.image_detail_pager_margin;
}
