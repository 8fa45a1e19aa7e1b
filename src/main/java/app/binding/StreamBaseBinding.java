/*
 * Abstract binding base for a stream viewing screen. It exposes the root ConstraintLayout, two
 * progress bars, a preview image, a status text and the stream's texture view as public final
 * fields, which a subclass constructor assigns once.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import com.zenrimex.utilitytools.StreamTextureView;

public abstract class StreamBaseBinding extends ViewDataBinding {

    public final ConstraintLayout rootLayout;
    public final ProgressBar loadingBar;
    public final ImageView previewImage;
    public final ProgressBar bufferBar;
    public final TextView statusText;
    public final StreamTextureView streamView;

    /**
     * bufferLayout is received but not stored, so only the other six views are reachable from this
     * type.
     */
    protected StreamBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
            , androidx.constraintlayout.widget.ConstraintLayout rootLayout
            , android.widget.ProgressBar loadingBar
            , android.widget.ImageView previewImage
            , android.widget.FrameLayout bufferLayout
            , android.widget.ProgressBar bufferBar
            , android.widget.TextView statusText
            , com.zenrimex.utilitytools.StreamTextureView streamView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootLayout = rootLayout;
        this.loadingBar = loadingBar;
        this.previewImage = previewImage;
        this.bufferBar = bufferBar;
        this.statusText = statusText;
        this.streamView = streamView;
    }
}
