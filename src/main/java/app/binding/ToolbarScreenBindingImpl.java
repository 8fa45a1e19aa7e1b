/*
 * Concrete data binding for the toolbar screen. mapBindings fills a five-slot array whose slot 0
 * is the ConstraintLayout root. The private constructor passes slots 4, 1 and 3 to the base fields
 * and binds an included layout from slot 2 if one is present. Nothing is bound, so
 * executeBindings() only clears mDirtyFlags.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.connection2.ViewIds;

public class ToolbarScreenBindingImpl extends ToolbarScreenBinding {
    /**
     * Any nonzero value means a rebind is pending; invalidateAll() in the constructor sets it to
     * 1.
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Only the toolbar (3) and the content layout (4) are mapped by id; slots 0, 1 and 2 are not
     * listed here.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout mRootLayout;

    static {
        sViewsWithIds.put(ViewIds.toolbar, 3);
        sViewsWithIds.put(ViewIds.contentLayout, 4);
    }

    public ToolbarScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }

    private ToolbarScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (LinearLayout) bindings[4], (CoordinatorLayout) bindings[1], (Toolbar) bindings[3]);
        // Clears the plain tags of the coordinator layout and the root before setRootTag() links
        // this binding to root.
        this.coordinatorLayout.setTag((Object) null);
        this.mRootLayout = (ConstraintLayout) bindings[0];
        this.mRootLayout.setTag((Object) null);
        // Binds the included layout when present; the result is not kept.
        if (bindings[2] != null) {
            FragmentContainerBinding.bind((View) bindings[2]);
        }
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
        // Returns true for every id without storing the value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so no change requests a rebind.
        return false;
    }
}
