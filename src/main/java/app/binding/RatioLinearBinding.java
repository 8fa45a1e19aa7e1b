/*
 * Concrete binding for a constraint-layout root that holds a ratio layout container and a linear
 * layout. mapBindings fills three slots with the root first, and the private constructor passes
 * slot 2 as the linear layout and slot 1 as the ratio container, matching the base constructor's
 * order. Only a dirty flag is maintained, since the layout has no variables.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

import com.zenrimex.controls.MRatioLayoutContainer;

public class RatioLinearBinding extends RatioLayoutBinding {
   private static final IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   /**
    * Root from slot 0, held here because the base class stores only the ratio container.
    */
   private final ConstraintLayout constraintLayout;
   private long mDirtyFlags;

   static {
      sViewsWithIds.put(ViewIds.ratioLayout, 1);
      sViewsWithIds.put(ViewIds.linearLayout, 2);
   }

   public RatioLinearBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
   }

   private RatioLinearBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      super(bindingComponent, root, 0, (LinearLayout)bindings[2], (MRatioLayoutContainer)bindings[1]);
      // Nonzero from the start, so hasPendingBindings() is true until the first executeBindings().
      this.mDirtyFlags = -1L;
      this.constraintLayout = (ConstraintLayout)bindings[0];
      this.constraintLayout.setTag((Object)null);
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
      return true;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
   }
}
