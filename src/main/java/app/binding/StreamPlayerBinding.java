/*
 * Concrete binding for a stream player layout, with no bound variables. The constructor maps the
 * root and six id'd views into a seven-slot array and passes all seven to StreamBaseBinding, whose
 * rootLayout field then holds the root. The remaining methods only track a pending-rebind flag
 * that invalidateAll sets and executeBindings clears.
 */
package app.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

public class StreamPlayerBinding extends StreamBaseBinding {

    @Nullable
    private static final IncludedLayouts includes;
    @Nullable
    private static final android.util.SparseIntArray viewsWithIds;

    static {
        includes = null;
        viewsWithIds = new android.util.SparseIntArray();
        // Assigns slots 1 to 6; slot 0 is the root. The id streamLoadingBar takes slot 3, which
        // the constructor passes on as the base class's loadingBar.
        viewsWithIds.put(ViewIds.streamView, 1);
        viewsWithIds.put(ViewIds.bufferBar, 2);
        viewsWithIds.put(ViewIds.streamLoadingBar, 3);
        viewsWithIds.put(ViewIds.statusText, 4);
        viewsWithIds.put(ViewIds.bufferLayout, 5);
        viewsWithIds.put(ViewIds.previewImage, 6);
    }
    /**
     * Starts at -1, so a rebind counts as pending from construction until executeBindings runs.
     */
    private long dirtyFlags = -1L;

    public StreamPlayerBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 7 is one more than the highest slot used (6).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }

    private StreamPlayerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                , (android.widget.ProgressBar) bindings[3]
                , (android.widget.ImageView) bindings[6]
                , (android.widget.FrameLayout) bindings[5]
                , (android.widget.ProgressBar) bindings[2]
                , (android.widget.TextView) bindings[4]
                , (com.zenrimex.utilitytools.StreamTextureView) bindings[1]
        );
        // Works only because the super constructor has already stored slot 0 in rootLayout. The
        // tag is cleared before setRootTag attaches this binding to the root.
        this.rootLayout.setTag(null);
        setRootTag(root);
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
        // Reports every variable id as handled, without storing the value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so a field change never triggers a rebind.
        return false;
    }
}
