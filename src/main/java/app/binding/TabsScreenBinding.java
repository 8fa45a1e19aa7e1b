/*
 * Base data binding for a tabbed screen. It holds the content layout, the ViewPager2 and the
 * TabLayout for a generated subclass that finds them and passes them to the constructor.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public abstract class TabsScreenBinding extends ViewDataBinding {

    public final LinearLayout contentLayout;
    public final ViewPager2 viewPager;
    public final TabLayout tabLayout;

    /**
     * localFieldCount goes to ViewDataBinding as the count of observed fields.
     */
    protected TabsScreenBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout contentLayout, AppBarLayout appbarLayout, ViewPager2 viewPager, CoordinatorLayout coordinator, TabLayout tabLayout) {
        super(bindingComponent, root, localFieldCount);
        this.contentLayout = contentLayout;
        this.viewPager = viewPager;
        this.tabLayout = tabLayout;
    }
}
