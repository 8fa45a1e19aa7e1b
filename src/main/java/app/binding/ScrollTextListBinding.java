/*
 * Binds a scroll-view root holding an icon, a headline, a description, help info, an entry list
 * and a note. mapBindings fills seven slots with the root in slot 0, and the private constructor
 * passes the six views to TextListBinding, which keeps none of them. The scroll view is the only
 * view field declared here, and binding is limited to one dirty flag.
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.ViewIds;

public class ScrollTextListBinding extends TextListBinding {
   private static final IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;
   private final ScrollView scrollView;

   static {
      sViewsWithIds.put(ViewIds.icon, 1);
      sViewsWithIds.put(ViewIds.headline, 2);
      sViewsWithIds.put(ViewIds.description, 3);
      sViewsWithIds.put(ViewIds.helpinfo, 4);
      sViewsWithIds.put(ViewIds.entryList, 5);
      sViewsWithIds.put(ViewIds.note, 6);
   }

   public ScrollTextListBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
   }

   private ScrollTextListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // Order follows the base constructor: the headline from bindings[2] comes first, the note
      // from bindings[6] second, and the description from bindings[3] last.
      super(bindingComponent, root, 0, (TextView)bindings[2], (TextView)bindings[6], (TextView)bindings[4], (RecyclerView)bindings[5], (ImageView)bindings[1], (TextView)bindings[3]);
      this.mDirtyFlags = -1L;
      this.scrollView = (ScrollView)bindings[0];
      // Clears the root's plain tag after mapping, then setRootTag attaches this binding to the
      // root.
      this.scrollView.setTag((Object)null);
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
