/*
 * Concrete binding for the camera stream layout: the public constructor walks the view tree with
 * mapBindings into a two-slot array, and the private one casts the slots into the base fields. The
 * layout has no variables or observed fields, so the dirty flag only tracks whether invalidateAll
 * has been followed by executeBindings().
 */
package app.binding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import app.connection2.ViewIds;

import com.zenrimex.core.ui.camera.CameraStreamTextureView;

public class ConstraintCameraStreamBinding extends CameraStreamBinding {
   private static final IncludedLayouts sIncludes = null;
   /**
    * Maps the camera view's id to slot 1; slot 0 is left for the root view, which the private
    * constructor casts to ConstraintLayout.
    */
   private static final SparseIntArray sViewsWithIds = new SparseIntArray();
   private long mDirtyFlags;

   static {
      sViewsWithIds.put(ViewIds.cameraView, 1);
   }

   public ConstraintCameraStreamBinding(DataBindingComponent bindingComponent, View root) {
      this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
   }

   private ConstraintCameraStreamBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
      super(bindingComponent, root, 0, (CameraStreamTextureView)bindings[1], (ConstraintLayout)bindings[0]);
      this.mDirtyFlags = -1L;
      // Clears the root's plain tag after mapping, then setRootTag attaches this binding to the
      // root.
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
      return true;
   }

   @Override
   protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
      return false;
   }
}
