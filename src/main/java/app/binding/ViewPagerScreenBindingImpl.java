/*
 * Concrete data binding for a pager screen built on CoordinatorPagerBinding. mapBindings fills a
 * nine-slot array, with slot 0 the ConstraintLayout root and slots 1 to 8 the ids in
 * sViewsWithIds, and the private constructor casts the slots and passes them to the base class.
 * The layout has no expressions, so executeBindings() only clears mDirtyFlags. That first pass is
 * requested by invalidateAll() at the end of construction.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.connection2.ViewIds;

public class ViewPagerScreenBindingImpl extends CoordinatorPagerBinding {
    /**
     * Starts nonzero, so hasPendingBindings() reports a pending rebind until the first executeBindings() clears it.
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to a slot index from 1 through 8, each used once.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(ViewIds.contentLayout, 1);
        sViewsWithIds.put(ViewIds.viewPager, 2);
        sViewsWithIds.put(ViewIds.coordinatorLayout, 3);
        sViewsWithIds.put(ViewIds.pagerButton, 4);
        sViewsWithIds.put(ViewIds.fab, 5);
        sViewsWithIds.put(ViewIds.progressBar, 6);
        sViewsWithIds.put(ViewIds.pagerTitleText, 7);
        sViewsWithIds.put(ViewIds.pagerStatusText, 8);
    }

    public ViewPagerScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Nine slots; for example, the view with ViewIds.fab lands at index 5 and is cast to
        // FloatingActionButton.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ViewPagerScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order differs from argument order: slot 0, the root, goes in seventh, and slot 4,
        // the pager button, goes in eighth.
        super(bindingComponent, root, 0, (LinearLayout) bindings[1], (CoordinatorLayout) bindings[3], (TextView) bindings[7], (ViewPager) bindings[2], (ProgressBar) bindings[6], (FloatingActionButton) bindings[5], (ConstraintLayout) bindings[0], (Button) bindings[4], (TextView) bindings[8]);
        // content is a base-class field; its plain tag is cleared before setRootTag() links this
        // binding to root.
        this.content.setTag((Object) null);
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

    /**
     * The flag is set under the lock before requestRebind() runs, so hasPendingBindings() already reads true while requestRebind() is
     * running.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Stores nothing; any variable id is reported as handled.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields nothing is observed, so no rebind is ever requested here.
        return false;
    }
}
