/*
 * Concrete binding for the control list layout, with no bound variables. The constructor maps the
 * root's views into a nine-slot array and hands them to ButtonListBaseBinding. After that,
 * dirtyFlags is the only state that changes: invalidateAll sets it and schedules executeBindings,
 * executeBindings clears it, and hasPendingBindings reports whether it is nonzero.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

public class ControlListBinding extends ButtonListBaseBinding {

    @Nullable
    private static final IncludedLayouts sViewsWithIds;
    @Nullable
    private static final android.util.SparseIntArray viewsWithIds;

    static {
        sViewsWithIds = null;
        // Maps each view id to its slot in the array that mapBindings fills. Slot 0 is always the
        // root, so these ids take slots 1 to 8.
        viewsWithIds = new android.util.SparseIntArray();
        viewsWithIds.put(ViewIds.playButton, 1);
        viewsWithIds.put(ViewIds.moreButton, 2);
        viewsWithIds.put(ViewIds.deleteButton, 3);
        viewsWithIds.put(ViewIds.backButton, 4);
        viewsWithIds.put(ViewIds.editButton, 5);
        viewsWithIds.put(ViewIds.listDivider, 6);
        viewsWithIds.put(ViewIds.itemList, 7);
        viewsWithIds.put(ViewIds.loadingBar, 8);
    }
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * Starts at -1 (all bits set), so hasPendingBindings is already true before invalidateAll
     * narrows the flags to 1.
     */
    private long dirtyFlags = -1L;

    public ControlListBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 9 must be one more than the highest slot used (8); adding an id at slot 9
        // would need a count of 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sViewsWithIds, viewsWithIds));
    }

    private ControlListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order: backButton
        // comes from slot 4, listDivider from slot 6 and playButton from slot 1.
        super(bindingComponent, root, 0
                , (android.widget.ImageButton) bindings[4]
                , (android.view.View) bindings[6]
                , (android.widget.ImageButton) bindings[1]
                , (android.widget.ImageButton) bindings[3]
                , (android.widget.ProgressBar) bindings[8]
                , (android.widget.ImageButton) bindings[5]
                , (androidx.recyclerview.widget.RecyclerView) bindings[7]
                , (android.widget.ImageButton) bindings[2]
        );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag on the root view, then setRootTag stores this binding on the root so the
        // root can be mapped back to its binding.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks the binding dirty and requests a rebind, so executeBindings runs once after
        // construction.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Flag reads and writes happen under this object's lock, so a flag set by invalidateAll on
        // one thread is seen when bindings run on another.
        synchronized (this) {
            // No expressions are bound, so executing the bindings only clears the pending state.
            dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Reports every variable id as handled, without storing the value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observed field exists and a change never triggers a
        // rebind.
        return false;
    }
}
