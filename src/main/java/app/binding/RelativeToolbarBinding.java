/*
 * Binds a relative-layout root holding a toolbar, a linear layout, status, message and detail
 * texts, a loading progress bar, an image button and an action button. mapBindings fills nine
 * slots, with the root in slot 0 and the eight ids from the static block after it. The private
 * constructor casts them in the order that ActivityDataCableBinding's constructor takes.
 * invalidateAll and executeBindings() only set and clear a dirty flag, as there are no variables
 * or observed fields.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

public class RelativeToolbarBinding extends ActivityDataCableBinding {
   private static final IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;
   private final RelativeLayout relativeLayout;

   static {
      sViewsWithIds.put(ViewIds.linearLayout, 1);
      sViewsWithIds.put(ViewIds.toolbar, 2);
      sViewsWithIds.put(ViewIds.statusText, 3);
      sViewsWithIds.put(ViewIds.loadingProgress, 4);
      sViewsWithIds.put(ViewIds.imageButton, 5);
      sViewsWithIds.put(ViewIds.messageText, 6);
      sViewsWithIds.put(ViewIds.actionButton, 7);
      sViewsWithIds.put(ViewIds.detailText, 8);
   }

   public RelativeToolbarBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
   }

   private RelativeToolbarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Slots are passed out of order, for example the detail text from bindings[8] third and the
      // toolbar from bindings[2] last; changing the map means updating these casts.
      super(bindingComponent, root, 0, (LinearLayout)bindings[1], (ImageButton)bindings[5], (TextView)bindings[8], (TextView)bindings[6], (Button)bindings[7], (ProgressBar)bindings[4], (TextView)bindings[3], (Toolbar)bindings[2]);
      this.mDirtyFlags = -1L;
      // The RelativeLayout root from slot 0; the cast fails if the layout's root is of another
      // type.
      this.relativeLayout = (RelativeLayout)bindings[0];
      this.relativeLayout.setTag((Object)null);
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
    * Reads under the same lock that executeBindings() and invalidateAll write under.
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
      return true;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
   }
}
