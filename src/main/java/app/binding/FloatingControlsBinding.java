/*
 * Concrete binding for a floating button menu rooted in a FrameLayout, with no bound variables.
 * The constructor maps the root and eleven id'd views into a twelve-slot array. It passes them to
 * FabMenuBinding in that constructor's parameter order, and keeps the root FrameLayout in its own
 * field. After that, only mDirtyFlags changes: invalidateAll sets it, executeBindings clears it,
 * and hasPendingBindings reports it.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

public class FloatingControlsBinding extends FabMenuBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts includedLayouts;
    @Nullable
    private static final android.util.SparseIntArray viewsWithIds;
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    static {
        includedLayouts = null;
        // Assigns slots 1 to 11 to these ids; slot 0 is always the root view.
        viewsWithIds = new android.util.SparseIntArray();
        viewsWithIds.put(ViewIds.fabView, 1);
        viewsWithIds.put(ViewIds.fabMenuLayout, 2);
        viewsWithIds.put(ViewIds.fabTitleText, 3);
        viewsWithIds.put(ViewIds.firstFabButton, 4);
        viewsWithIds.put(ViewIds.secondFabButton, 5);
        viewsWithIds.put(ViewIds.thirdFabButton, 6);
        viewsWithIds.put(ViewIds.editButton, 7);
        viewsWithIds.put(ViewIds.fourthFabButton, 8);
        viewsWithIds.put(ViewIds.fifthFabButton, 9);
        viewsWithIds.put(ViewIds.sixthFabButton, 10);
        viewsWithIds.put(ViewIds.playButton, 11);
    }
    /**
     * Starts at -1 so every bit reads as dirty from construction until executeBindings first runs.
     */
    private long mDirtyFlags = -1L;

    public FloatingControlsBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 12 is one more than the highest slot used (11).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, includedLayouts, viewsWithIds));
    }

    private FloatingControlsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot order and argument order differ. The first argument is slot 10 (sixthFabButton),
        // the fourth is slot 1 (fabView) and the last is slot 3 (fabTitleText).
        super(bindingComponent, root, 0
                , (android.widget.ImageButton) bindings[10]
                , (android.widget.ImageButton) bindings[4]
                , (android.widget.ImageButton) bindings[5]
                , (com.zenrimex.ui.FabExView) bindings[1]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
                , (android.widget.ImageButton) bindings[6]
                , (android.widget.ImageButton) bindings[11]
                , (android.widget.ImageButton) bindings[8]
                , (android.widget.ImageButton) bindings[9]
                , (android.widget.ImageButton) bindings[7]
                , (android.widget.TextView) bindings[3]
        );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // Clears the root's tag before setRootTag records this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets the flag to 1 and requests a rebind, so executeBindings runs once and clears it.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // The lock keeps flag updates from invalidateAll and executeBindings visible across
        // threads.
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
        // No observable fields are tracked, so a change notification never requests a rebind.
        return false;
    }
}
