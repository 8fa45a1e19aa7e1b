/*
 * Abstract binding base for a drawer screen. It keeps the content panel, the drawer layout, the
 * menu RecyclerView and the toolbar as public final fields, which a subclass fills once through
 * the constructor.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class DrawerLayoutBaseBinding extends ViewDataBinding {

    public final android.widget.LinearLayout contentPanel;
    public final androidx.drawerlayout.widget.DrawerLayout drawerLayout;
    public final androidx.recyclerview.widget.RecyclerView menuList;
    public final androidx.appcompat.widget.Toolbar toolbar;

    /**
     * actionList and loadingBar are accepted in the parameter list but not stored, so only four
     * views are reachable from this type.
     */
    protected DrawerLayoutBaseBinding(Object _bindingComponent, View _root, int _localFieldCount
            , android.widget.LinearLayout contentPanel
            , androidx.drawerlayout.widget.DrawerLayout drawerLayout
            , androidx.recyclerview.widget.RecyclerView menuList
            , com.google.android.material.navigation.NavigationView actionList
            , com.zenrimex.ui.ContentLoadingProgressBarEx loadingBar
            , androidx.appcompat.widget.Toolbar toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentPanel = contentPanel;
        this.drawerLayout = drawerLayout;
        this.menuList = menuList;
        this.toolbar = toolbar;
    }
}
