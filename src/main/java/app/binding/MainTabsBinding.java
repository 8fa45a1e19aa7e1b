/*
 * Concrete binding for a tabbed screen rooted in a RelativeLayout, with no bound variables. The
 * constructor maps the root and five id'd views into a six-slot array and passes the five views to
 * TabsScreenBinding: the content panel, coordinator, app bar, tab layout and view pager. It keeps
 * the root in its own field. After construction only mDirtyFlags changes: invalidateAll sets it
 * and executeBindings clears it.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

public class MainTabsBinding extends TabsScreenBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewsWithIds;
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    static {
        includedLayouts = null;
        // Assigns slots 1 to 5; slot 0 is reserved for the root.
        viewsWithIds = new android.util.SparseIntArray();
        viewsWithIds.put(ViewIds.contentPanel, 1);
        viewsWithIds.put(ViewIds.coordinatorLayout, 2);
        viewsWithIds.put(ViewIds.appBarLayout, 3);
        viewsWithIds.put(ViewIds.tabLayout, 4);
        viewsWithIds.put(ViewIds.viewPager, 5);
    }
    /**
     * Starts fully set, so a rebind counts as pending until the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public MainTabsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 6 is one more than the highest slot used (5).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, includedLayouts, viewsWithIds));
    }

    private MainTabsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, taking slots 1, 3, 5, 2 and 4
        // in turn.
        super(bindingComponent, root, 0
                , (android.widget.LinearLayout) bindings[1]
                , (com.google.android.material.appbar.AppBarLayout) bindings[3]
                , (androidx.viewpager2.widget.ViewPager2) bindings[5]
                , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[2]
                , (com.google.android.material.tabs.TabLayout) bindings[4]
        );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's tag before setRootTag stores this binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Accepts any variable id and stores nothing.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Never requests a rebind, because no observable fields are registered.
        return false;
    }
}
