/*
 * Concrete data binding for the bottom-navigation screen. The public constructor asks
 * ViewDataBinding.mapBindings to gather the root and six child views into a seven-slot array,
 * using sViewsWithIds to map each view id to a slot, and then hands the slots to the base class.
 * Nothing is bound, so a rebind only resets mDirtyFlags. The constructor's invalidateAll()
 * schedules that first pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrimex.ui.MToolbar;

import app.connection2.ViewIds;

public class BottomNavScreenBindingImpl extends BottomNavScreenBinding {
    /**
     * Nonzero means a rebind is pending; the constructor's invalidateAll() replaces this start
     * value with 1.
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot index in the bindings array; slot 0 is kept for the root, so
     * entries start at 1.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final CoordinatorLayout mRootLayout;

    static {
        sViewsWithIds.put(ViewIds.toolbar, 1);
        sViewsWithIds.put(ViewIds.fragmentContainer, 2);
        sViewsWithIds.put(ViewIds.snackbarContainer, 3);
        sViewsWithIds.put(ViewIds.coordinator, 4);
        sViewsWithIds.put(ViewIds.bottomNavigation, 5);
        sViewsWithIds.put(ViewIds.contentLayout, 6);
    }

    public BottomNavScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Seven slots: the root at 0 plus the six ids registered above. For example, the view with
        // ViewIds.toolbar lands at index 1 and is later cast to MToolbar.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }

    private BottomNavScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (LinearLayout) bindings[6], (FrameLayout) bindings[2], (CoordinatorLayout) bindings[4], (CoordinatorLayout) bindings[3], (BottomNavigationView) bindings[5], (MToolbar) bindings[1]);
        this.mRootLayout = (CoordinatorLayout) bindings[0];
        // Clears the root's plain tag, then setRootTag() attaches this binding to root.
        this.mRootLayout.setTag((Object) null);
        setRootTag(root);
        invalidateAll();
    }

    // Clears the dirty flags; this layout has no bound expressions to apply.
    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    // Tells whether a rebind is still pending.
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            // Set under the lock before requestRebind() runs, so hasPendingBindings() reads true meanwhile.
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Stores nothing and reports every variable id as handled.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked (local field count 0), so a field change never asks for
        // a rebind.
        return false;
    }
}
