/*
 * Concrete binding for the main drawer screen, rooted in a ConstraintLayout, with no bound
 * variables. The constructor maps the root and six id'd views into a seven-slot array and hands
 * them to DrawerLayoutBaseBinding. The DrawerLayout takes slot 1, so it is a child of the root,
 * not the root itself. The remaining methods only maintain a pending-rebind flag.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

public class MainDrawerBinding extends DrawerLayoutBaseBinding {

    @Nullable
    private static final IncludedLayouts includes;
    @Nullable
    private static final android.util.SparseIntArray viewsWithIds;

    static {
        includes = null;
        // Assigns slots 1 to 6 to these ids; slot 0 is the root.
        viewsWithIds = new android.util.SparseIntArray();
        viewsWithIds.put(ViewIds.drawerLayout, 1);
        viewsWithIds.put(ViewIds.toolbar, 2);
        viewsWithIds.put(ViewIds.menuList, 3);
        viewsWithIds.put(ViewIds.loadingBar, 4);
        viewsWithIds.put(ViewIds.actionList, 5);
        viewsWithIds.put(ViewIds.contentPanel, 6);
    }
    @NonNull
    private final ConstraintLayout rootLayout;
    /**
     * -1 marks the binding dirty from construction until executeBindings first clears it.
     */
    private long dirtyFlags = -1L;

    public MainDrawerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 7 is one above the highest slot used, 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }

    private MainDrawerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // contentPanel comes first, as the base constructor expects, and is taken from slot 6. The
        // toolbar, from slot 2, comes last.
        super(bindingComponent, root, 0
                , (android.widget.LinearLayout) bindings[6]
                , (androidx.drawerlayout.widget.DrawerLayout) bindings[1]
                , (androidx.recyclerview.widget.RecyclerView) bindings[3]
                , (com.google.android.material.navigation.NavigationView) bindings[5]
                , (com.zenrimex.ui.ContentLoadingProgressBarEx) bindings[4]
                , (androidx.appcompat.widget.Toolbar) bindings[2]
        );
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root tag, then setRootTag attaches this binding to the root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Requests the first rebind, after which hasPendingBindings returns false.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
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
        // Reports every variable id as handled, without keeping the value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false: with no observed fields, nothing triggers a rebind.
        return false;
    }
}
