/*
 * Abstract base for the camera stream layout binding: it holds the camera texture view and the
 * root constraint layout as public final fields. Its static inflate methods hand
 * LayoutIds.cameraStream to the data binding runtime, which returns the concrete binding for that
 * layout, and the three-argument form goes through the deprecated four-argument one.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import app.connection2.LayoutIds;

import com.zenrimex.core.ui.camera.CameraStreamTextureView;

public abstract class CameraStreamBinding extends ViewDataBinding {
   public final CameraStreamTextureView cameraView;
   public final ConstraintLayout rootLayout;

   /**
    * Subclasses pass the views they have resolved, and both are stored as given with no null
    * check.
    */
   protected CameraStreamBinding(Object _bindingComponent, View _root, int _localFieldCount, CameraStreamTextureView cameraView, ConstraintLayout rootLayout) {
      super(_bindingComponent, _root, _localFieldCount);
      this.cameraView = cameraView;
      this.rootLayout = rootLayout;
   }

   public static CameraStreamBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Same as the four-argument form with DataBindingUtil.getDefaultComponent() as the component.
      return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
   }

   @Deprecated
   public static CameraStreamBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
      return (CameraStreamBinding)inflateInternal(inflater, LayoutIds.cameraStream, parent, attachToParent, bindingComponent);
   }
}
