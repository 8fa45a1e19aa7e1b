/*
 * Binds a constraint-layout root that holds a fragment container and a linear layout. mapBindings
 * fills a three-slot array with the root in slot 0, the container in slot 1 and the linear layout
 * in slot 2, and the private constructor casts them into the base class arguments. No variables or
 * observable fields exist, so executeBindings() only resets the dirty flag that invalidateAll
 * sets.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.fragment.app.FragmentContainerView;

import app.connection2.ViewIds;

public class ConstraintLinearFragmentBinding extends LinearFragmentBinding {
   private static final IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;
   /**
    * Root view from slot 0, kept here because the base class has no field for it.
    */
   private final ConstraintLayout rootLayout;

   static {
      sViewsWithIds.put(ViewIds.fragmentContainer, 1);
      sViewsWithIds.put(ViewIds.linearLayout, 2);
   }

   public ConstraintLinearFragmentBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
   }

   private ConstraintLinearFragmentBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Argument order follows the base constructor, not slot order: slot 2 goes first as the
      // linear layout, and slot 1 goes second as the fragment container.
      super(bindingComponent, root, 0, (LinearLayout)bindings[2], (FragmentContainerView)bindings[1]);
      // -1 marks every bit dirty. invalidateAll below then sets 1, which is still nonzero, so hasPendingBindings()
      // reports pending work until executeBindings() clears it.
      this.mDirtyFlags = -1L;
      this.rootLayout = (ConstraintLayout)bindings[0];
      this.rootLayout.setTag((Object)null);
      this.setRootTag(root);
      this.invalidateAll();
   }

   /**
    * Clears all bits under the same lock that invalidateAll and hasPendingBindings() use.
    */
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
