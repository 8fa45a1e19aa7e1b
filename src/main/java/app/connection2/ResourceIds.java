/*
 * Re-exports two dimension resource ids from the presentation module's R class.
 */
package app.connection2;

import com.zenrimex.presentation.R;

public final class ResourceIds {
    public static final int iconSizeSmall = R.dimen.iconSizeSmall;
    public static final int iconSizeLarge = R.dimen.iconSizeLarge;
}
