/*
 * Holds direct references to the content layout, bottom navigation bar and toolbar of a
 * bottom-navigation screen. A generated ViewDataBinding subclass looks these views up and passes
 * them in through the constructor.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.ui.MToolbar;

public abstract class BottomNavScreenBinding extends ViewDataBinding {

    public final LinearLayout contentLayout;
    public final BottomNavigationView bottomNavigation;
    public final MToolbar toolbar;

    /**
     * Called by the generated subclass with the views already located. localFieldCount is
     * forwarded to ViewDataBinding as the number of observable fields it tracks.
     */
    protected BottomNavScreenBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout contentLayout, FrameLayout fragmentContainer, CoordinatorLayout coordinator, CoordinatorLayout snackbarContainer, BottomNavigationView bottomNavigation, MToolbar toolbar) {
        super(bindingComponent, root, localFieldCount);
        this.contentLayout = contentLayout;
        this.bottomNavigation = bottomNavigation;
        this.toolbar = toolbar;
    }
}
