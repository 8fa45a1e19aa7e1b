/*
 * Binds a settings form under a constraint-layout root: a title, three switches, two spinners with
 * labels, three dividers, a plain list and a recycler list with labels, and a button. mapBindings
 * fills a 17-slot array, with slot 0 the root and slots 1 to 16 the ids in the static block. The
 * private constructor casts each slot into the base constructor's argument order. The form has no
 * variables, so binding only sets and clears one dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.ViewIds;

public class ConstraintSettingsFormBinding extends SettingsFormBinding {
   private static final IncludedLayouts sIncludes = null;
   /**
    * The slot numbers here decide which array index each view lands in; changing one means
    * changing the matching cast in the private constructor.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private final ConstraintLayout constraintLayout;
   private long mDirtyFlags;

   static {
      sViewsWithIds.put(ViewIds.formTitle, 1);
      sViewsWithIds.put(ViewIds.secondSwitch, 2);
      sViewsWithIds.put(ViewIds.firstDivider, 3);
      sViewsWithIds.put(ViewIds.thirdSwitch, 4);
      sViewsWithIds.put(ViewIds.secondSpinnerLabel, 5);
      sViewsWithIds.put(ViewIds.secondSpinner, 6);
      sViewsWithIds.put(ViewIds.secondDivider, 7);
      sViewsWithIds.put(ViewIds.firstSwitch, 8);
      sViewsWithIds.put(ViewIds.spinnerLabel, 9);
      sViewsWithIds.put(ViewIds.spinner, 10);
      sViewsWithIds.put(ViewIds.thirdDivider, 11);
      sViewsWithIds.put(ViewIds.listLabel, 12);
      sViewsWithIds.put(ViewIds.list, 13);
      sViewsWithIds.put(ViewIds.recyclerListLabel, 14);
      sViewsWithIds.put(ViewIds.recyclerList, 15);
      sViewsWithIds.put(ViewIds.button, 16);
   }

   public ConstraintSettingsFormBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
   }

   private ConstraintSettingsFormBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Indices follow the static map, not argument order: for example the switchOne argument gets
      // bindings[8], the slot filled for ViewIds.firstSwitch, and the button argument gets
      // bindings[16].
      super(bindingComponent, root, 0, (Button)bindings[16], (RecyclerView)bindings[15], (TextView)bindings[14], (AppCompatSpinner)bindings[10], (TextView)bindings[9], (SwitchCompat)bindings[8], (View)bindings[3], (View)bindings[7], (View)bindings[11], (SwitchCompat)bindings[2], (TextView)bindings[1], (SwitchCompat)bindings[4], (RecyclerView)bindings[13], (TextView)bindings[12], (AppCompatSpinner)bindings[6], (TextView)bindings[5]);
      this.mDirtyFlags = -1L;
      // Root constraint layout from slot 0, held here since the base class has no field for it.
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

   /**
    * Reads under the same monitor that executeBindings() and invalidateAll write under, so a reset or
    * invalidation is always seen.
    */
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
      // Returns true for any id without storing it.
      return true;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
   }
}
