/*
 * Concrete data binding for the detail screen under a ScrollView root. mapBindings fills a
 * thirteen-slot array, with slot 0 the root and slots 1 to 12 the ids listed in sViewsWithIds, and
 * the private constructor casts those slots into the base class fields. The layout has no
 * expressions, so executeBindings() only clears mDirtyFlags. The constructor's invalidateAll()
 * requests that first pass.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.ViewIds;

public class DetailScreenBindingImpl extends DetailScreenBinding {
    /**
     * Nonzero marks a pending rebind; the constructor sets it to 1 through invalidateAll().
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot index; each index from 1 to 12 appears once.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    private final ScrollView mScrollView;

    static {
        sViewsWithIds.put(ViewIds.secondaryButton, 1);
        sViewsWithIds.put(ViewIds.actionButton, 2);
        sViewsWithIds.put(ViewIds.firstButton, 3);
        sViewsWithIds.put(ViewIds.iconImage, 4);
        sViewsWithIds.put(ViewIds.headerText, 5);
        sViewsWithIds.put(ViewIds.divider, 6);
        sViewsWithIds.put(ViewIds.detailText, 7);
        sViewsWithIds.put(ViewIds.usernameField, 8);
        sViewsWithIds.put(ViewIds.loginButton, 9);
        sViewsWithIds.put(ViewIds.hintText, 10);
        sViewsWithIds.put(ViewIds.footerText, 11);
        sViewsWithIds.put(ViewIds.itemsList, 12);
    }

    public DetailScreenBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Thirteen slots: index 0 is the root ScrollView, and the other twelve come from
        // sViewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }

    private DetailScreenBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's order, not the slot order; for example,
        // headerText comes from slot 5 and itemsList from slot 12.
        super(bindingComponent, root, 0, (TextView) bindings[5], (View) bindings[6], (Button) bindings[3], (AppCompatTextView) bindings[8], (RecyclerView) bindings[12], (AppCompatTextView) bindings[9], (Button) bindings[1], (AppCompatTextView) bindings[7], (AppCompatTextView) bindings[11], (ImageView) bindings[4], (Button) bindings[2], (AppCompatTextView) bindings[10]);
        this.mScrollView = (ScrollView) bindings[0];
        // Clears the root's plain tag before setRootTag() links this binding to root.
        this.mScrollView.setTag((Object) null);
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
        // Stores nothing and returns true for any variable id.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is watched and a change never forces a
        // rebind.
        return false;
    }
}
