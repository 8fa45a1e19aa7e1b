/*
 * Base data binding for a screen with a toolbar. It holds the content layout, coordinator layout
 * and toolbar that a generated subclass passes to the constructor.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

public abstract class ToolbarScreenBinding extends ViewDataBinding {

    public final LinearLayout contentLayout;
    public final CoordinatorLayout coordinatorLayout;
    public final Toolbar toolbar;

    /**
     * The views come already found; localFieldCount is forwarded to ViewDataBinding.
     */
    protected ToolbarScreenBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout contentLayout, CoordinatorLayout coordinatorLayout, Toolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.contentLayout = contentLayout;
        this.coordinatorLayout = coordinatorLayout;
        this.toolbar = toolbar;
    }


}
