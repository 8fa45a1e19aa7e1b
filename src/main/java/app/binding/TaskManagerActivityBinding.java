package app.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrimex.ui.ContentLoadingProgressBarEx;

import app.R;
import app.connection2.ViewIds;

public class TaskManagerActivityBinding extends ListToolbarBinding {
   private static final IncludedLayouts sIncludes = null;
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;
   private final LinearLayout mainLayout;

   static {
      // Slots 1 to 5 are read by index in the private constructor. The root LinearLayout is slot
      // 0.
      sViewsWithIds.put(ViewIds.toolbar, 1);
      sViewsWithIds.put(R.id.container, 2);
      sViewsWithIds.put(ViewIds.itemList, 3);
      sViewsWithIds.put(ViewIds.loadingBar, 4);
      sViewsWithIds.put(ViewIds.contentLayout, 5);
   }

   public TaskManagerActivityBinding(DataBindingComponent bindingComponent, View root) {
      // 6 slots: five mapped ids plus the root.
      this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
   }

   private TaskManagerActivityBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      // The bottom contentLayout is passed as rootLayout, the container the ad is shown in.
      super(bindingComponent, root, 0, (LinearLayout)bindings[5], (CoordinatorLayout)bindings[2], (RecyclerView)bindings[3], (ContentLoadingProgressBarEx)bindings[4], (Toolbar)bindings[1]);
      this.mDirtyFlags = -1L;
      this.mainLayout = (LinearLayout)bindings[0];
      this.mainLayout.setTag((Object)null);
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
