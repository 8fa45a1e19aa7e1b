package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base type for the data cable screen. Subclasses pass the views in parameter order, and they
 * become public fields.
 */
public abstract class ActivityDataCableBinding extends ViewDataBinding {

    public final android.widget.LinearLayout adView;
    public final android.widget.ImageButton startStopButton;
    public final android.widget.TextView storageText;
    public final android.widget.TextView addressText;
    public final android.widget.Button sendAddressButton;
    public final android.widget.ProgressBar storageProgress;
    public final android.widget.TextView statusText;
    public final androidx.appcompat.widget.Toolbar toolbar;

    protected ActivityDataCableBinding(Object _bindingComponent, View _root, int _localFieldCount
            , android.widget.LinearLayout adView
            , android.widget.ImageButton startStopButton
            , android.widget.TextView storageText
            , android.widget.TextView addressText
            , android.widget.Button sendAddressButton
            , android.widget.ProgressBar storageProgress
            , android.widget.TextView statusText
            , androidx.appcompat.widget.Toolbar toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.adView = adView;
        this.startStopButton = startStopButton;
        this.storageText = storageText;
        this.addressText = addressText;
        this.sendAddressButton = sendAddressButton;
        this.storageProgress = storageProgress;
        this.statusText = statusText;
        this.toolbar = toolbar;
    }
}
