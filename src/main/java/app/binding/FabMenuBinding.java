/*
 * Base data binding for a floating action menu. It holds the close, delete, edit, move, copy,
 * share, settings and help buttons, the FabExView and the ConstraintLayout. Its static inflate
 * methods build the concrete binding from LayoutIds.fabMenu through
 * ViewDataBinding.inflateInternal.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.zenrimex.ui.FabExView;

import app.connection2.LayoutIds;

public abstract class FabMenuBinding extends ViewDataBinding {

    public final ImageButton closeButton;
    public final ImageButton deleteButton;
    public final ImageButton editButton;
    public final FabExView fabView;
    public final ConstraintLayout rootLayout;
    public final ImageButton moveButton;
    public final ImageButton copyButton;
    public final ImageButton shareButton;
    public final ImageButton settingsButton;
    public final ImageButton helpButton;

    /**
     * Called by the generated subclass with the views already found; localFieldCount is handed to
     * ViewDataBinding unchanged.
     */
    protected FabMenuBinding(Object bindingComponent, View root, int localFieldCount, ImageButton closeButton, ImageButton deleteButton, ImageButton editButton, FabExView fabView, ConstraintLayout rootLayout, ImageButton moveButton, ImageButton copyButton, ImageButton shareButton, ImageButton settingsButton, ImageButton helpButton, TextView captionText) {
        super(bindingComponent, root, localFieldCount);
        this.closeButton = closeButton;
        this.deleteButton = deleteButton;
        this.editButton = editButton;
        this.fabView = fabView;
        this.rootLayout = rootLayout;
        this.moveButton = moveButton;
        this.copyButton = copyButton;
        this.shareButton = shareButton;
        this.settingsButton = settingsButton;
        this.helpButton = helpButton;
    }

    /**
     * attachToParent is passed through to layout inflation, so with true the inflated root is
     * added to parent.
     */
    public static FabMenuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Same as inflateWithComponent, using the component returned by DataBindingUtil.getDefaultComponent().
        return inflateWithComponent(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FabMenuBinding inflateWithComponent(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        // Casts the binding that inflateInternal returns for LayoutIds.fabMenu; a binding of
        // another type would throw ClassCastException.
        return (FabMenuBinding) ViewDataBinding.inflateInternal(inflater, LayoutIds.fabMenu, parent, attachToParent, bindingComponent);
    }
}
