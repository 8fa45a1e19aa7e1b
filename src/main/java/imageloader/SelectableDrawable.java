package imageloader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A loaded image. Views mark it selected while they show it; {@link ImageLoader#flushCache()}
 * keeps only the selected ones in the memory cache.
 */
public class SelectableDrawable extends BitmapDrawable {
    private volatile boolean selected;

    public SelectableDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isSelected() {
        return selected;
    }
}
