/*
 * Concrete binding for the coordinator layout: mapBindings fills a 17-slot array from the root and
 * the 16 ids in the static block, and the private constructor casts each slot into
 * CoordinatorBinding's argument order. The coordinator root from slot 0 has its tag cleared and is
 * linked back to this binding. There are no variables or observable fields, so invalidateAll and
 * executeBindings() only set and clear one dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.ViewIds;

public class CoordinatorLayoutBinding extends CoordinatorBinding {
   private static final IncludedLayouts sIncludes = null;
   /**
    * Gives the slot index for each view id; index 0 is not used here because mapBindings puts the
    * root there.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;

   static {
      sViewsWithIds.put(ViewIds.header, 1);
      sViewsWithIds.put(ViewIds.actionIcon, 2);
      sViewsWithIds.put(ViewIds.icon, 3);
      sViewsWithIds.put(ViewIds.backButton, 4);
      sViewsWithIds.put(ViewIds.logo, 5);
      sViewsWithIds.put(ViewIds.menuButton, 6);
      sViewsWithIds.put(ViewIds.title, 7);
      sViewsWithIds.put(ViewIds.divider, 8);
      sViewsWithIds.put(ViewIds.recyclerView, 9);
      sViewsWithIds.put(ViewIds.content, 10);
      sViewsWithIds.put(ViewIds.progressBar, 11);
      sViewsWithIds.put(ViewIds.subtitle, 12);
      sViewsWithIds.put(ViewIds.toolbar, 13);
      sViewsWithIds.put(ViewIds.thumbnail, 14);
      sViewsWithIds.put(ViewIds.image, 15);
      sViewsWithIds.put(ViewIds.infoText, 16);
   }

   public CoordinatorLayoutBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
   }

   private CoordinatorLayoutBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Casts follow the base constructor, so slots appear out of order: logo takes bindings[5]
      // from ViewIds.logo, coordinator takes the root in bindings[0], and backButton, the last
      // argument, takes bindings[4].
      super(bindingComponent, root, 0, (ImageView)bindings[5], (CoordinatorLayout)bindings[0], (ConstraintLayout)bindings[1], (TextView)bindings[7], (RecyclerView)bindings[9], (ImageView)bindings[15], (View)bindings[8], (ConstraintLayout)bindings[10], (TextView)bindings[12], (ImageView)bindings[3], (ProgressBar)bindings[11], (ImageView)bindings[14], (ImageView)bindings[2], (TextView)bindings[16], (Toolbar)bindings[13], (ImageView)bindings[6], (ImageView)bindings[4]);
      this.mDirtyFlags = -1L;
      // coordinator is slot 0, the same view as root, so this clears the root's plain tag before
      // setRootTag attaches this binding to it.
      this.coordinator.setTag((Object)null);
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

   /**
    * Sets a single dirty bit under the lock. requestRebind() is called only after the lock is released.
    */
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
      // Returns false; with a local field count of 0 passed to the base constructor there is no
      // field to report.
      return false;
   }
}
