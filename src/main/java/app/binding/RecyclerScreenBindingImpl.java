/*
 * Concrete data binding for the list screen. mapBindings fills a three-slot array, with the root
 * ConstraintLayout at 0, the RecyclerView at 1 and the progress bar at 2, and the private
 * constructor casts the slots into the base fields. With no expressions, executeBindings() only
 * resets mDirtyFlags, which first happens after the constructor's invalidateAll().
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.ui.ContentLoadingProgressBarEx;

import app.connection2.ViewIds;

public class RecyclerScreenBindingImpl extends RecyclerScreenBinding {
    /**
     * Nonzero marks a pending rebind until executeBindings() sets it to 0.
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ConstraintLayout mRootLayout;

    static {
        sViewsWithIds.put(ViewIds.recyclerView, 1);
        sViewsWithIds.put(ViewIds.progressBar, 2);
    }

    public RecyclerScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // A size of 3 covers slot 0 plus the two ids registered above.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private RecyclerScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (RecyclerView) bindings[1], (ContentLoadingProgressBarEx) bindings[2]);
        this.mRootLayout = (ConstraintLayout) bindings[0];
        // Clears the root's plain tag; setRootTag() then links this binding to root.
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
        // Set under the lock before requestRebind() runs, so hasPendingBindings() reports pending throughout.
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Nothing is stored; every variable id is reported as handled.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Zero local fields are observed, so this never requests a rebind.
        return false;
    }
}
