/*
 * Concrete data binding for the login form. mapBindings fills a twelve-slot array from the root
 * and the eleven ids in sViewsWithIds, and the private constructor casts each slot into the base
 * fields. The ConstraintLayout at slot 0 serves as both the root and the rootLayout field. Nothing
 * is bound, so executeBindings() only resets mDirtyFlags after the constructor's invalidateAll().
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.connection2.ViewIds;

public class LoginFormBindingImpl extends LoginFormBinding {
    /**
     * Nonzero means a rebind is pending; invalidateAll() in the constructor replaces the start
     * value with 1.
     */
    private long mDirtyFlags = -1L;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot numbers 1 to 11, each used once; 0 belongs to the root.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(ViewIds.headerImage, 1);
        sViewsWithIds.put(ViewIds.logoImage, 2);
        sViewsWithIds.put(ViewIds.subtitleText, 3);
        sViewsWithIds.put(ViewIds.usernameFieldLayout, 4);
        sViewsWithIds.put(ViewIds.usernameField, 5);
        sViewsWithIds.put(ViewIds.passwordFieldLayout, 6);
        sViewsWithIds.put(ViewIds.passwordField, 7);
        sViewsWithIds.put(ViewIds.titleText, 8);
        sViewsWithIds.put(ViewIds.loginButton, 9);
        sViewsWithIds.put(ViewIds.registerButton, 10);
        sViewsWithIds.put(ViewIds.loginProgressBar, 11);
    }

    public LoginFormBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Twelve slots; for example, the view with ViewIds.loginButton lands at index 9 and
        // becomes the loginButton field.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }

    private LoginFormBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 is passed as rootLayout, so the next line can clear the root's tag through that
        // base field.
        super(bindingComponent, root, 0, (ImageView) bindings[1], (ConstraintLayout) bindings[0], (TextInputEditText) bindings[5], (TextInputLayout) bindings[4], (TextView) bindings[8], (ProgressBar) bindings[11], (Button) bindings[9], (TextView) bindings[3], (ImageView) bindings[2], (TextInputEditText) bindings[7], (TextInputLayout) bindings[6], (Button) bindings[10]);
        this.rootLayout.setTag((Object) null);
        // setRootTag() records this binding on root so it can be found from the view.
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
        // Set under the lock before requestRebind() runs, so hasPendingBindings() reads true meanwhile.
        synchronized (this) {
            this.mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Keeps nothing and returns true for every variable id.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields nothing is observed, so no field change triggers a rebind.
        return false;
    }
}
