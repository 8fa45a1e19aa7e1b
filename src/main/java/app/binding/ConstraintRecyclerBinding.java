/*
 * Binds a constraint-layout root holding a single recycler view. mapBindings resolves a two-slot
 * array with the root in slot 0 and the list in slot 1, which the private constructor casts and
 * passes on. The base class keeps no view field, so the root is the only view field declared here,
 * and binding work is limited to setting and clearing one dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.ViewIds;

public class ConstraintRecyclerBinding extends RecyclerBinding {
   private static final IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;
   private final ConstraintLayout rootLayout;

   static {
      sViewsWithIds.put(ViewIds.itemList, 1);
   }

   public ConstraintRecyclerBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
   }

   private ConstraintRecyclerBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      super(bindingComponent, root, 0, (RecyclerView)bindings[1]);
      // Starts at -1 so the binding counts as pending before invalidateAll replaces it with 1.
      this.mDirtyFlags = -1L;
      this.rootLayout = (ConstraintLayout)bindings[0];
      this.rootLayout.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }

   @Override
   protected void executeBindings() {
      synchronized(this) {
         this.mDirtyFlags = 0L;
      }
   }

   @Override
   public boolean hasPendingBindings() {
      synchronized(this) {
         return this.mDirtyFlags != 0L;
      }
   }

   public void invalidateAll() {
      synchronized(this) {
         this.mDirtyFlags = 1L;
      }

      this.requestRebind();
   }

   @Override
   public boolean setVariable(int variableId, Object variable) {
      // Accepts any variable id and stores nothing.
      return true;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
   }
}
