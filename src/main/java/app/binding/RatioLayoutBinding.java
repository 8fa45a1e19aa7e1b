/*
 * Abstract base binding for a layout with a ratio layout container and a linear layout; only the
 * ratio container is kept, as the public ratioLayout field.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.zenrimex.controls.MRatioLayoutContainer;

public abstract class RatioLayoutBinding extends ViewDataBinding {
   public final MRatioLayoutContainer ratioLayout;

   protected RatioLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout container, MRatioLayoutContainer ratioLayout) {
      super(_bindingComponent, _root, _localFieldCount);
      this.ratioLayout = ratioLayout;
   }
}
