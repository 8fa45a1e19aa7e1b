/*
 * Abstract binding base for a toolbar-and-list screen. It holds the root LinearLayout, the
 * RecyclerView, the loading bar and the toolbar as public final fields, which a subclass sets
 * once.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ListToolbarBinding extends ViewDataBinding {

    public final androidx.recyclerview.widget.RecyclerView itemList;
    public final com.zenrimex.ui.ContentLoadingProgressBarEx loadingBar;
    public final androidx.appcompat.widget.Toolbar toolbar;
    public final android.widget.LinearLayout rootLayout;

    /**
     * itemListLayout is received but not stored, so the CoordinatorLayout around the list is not
     * reachable through this type.
     */
    protected ListToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount
            , android.widget.LinearLayout rootLayout
            , androidx.coordinatorlayout.widget.CoordinatorLayout itemListLayout
            , androidx.recyclerview.widget.RecyclerView itemList
            , com.zenrimex.ui.ContentLoadingProgressBarEx loadingBar
            , androidx.appcompat.widget.Toolbar toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.itemList = itemList;
        this.loadingBar = loadingBar;
        this.toolbar = toolbar;
        this.rootLayout = rootLayout;
    }
}
