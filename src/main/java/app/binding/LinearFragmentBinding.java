/*
 * Abstract base binding for a layout with a linear container and a fragment container view; only
 * the linear layout is kept, as the public container field.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class LinearFragmentBinding extends ViewDataBinding {
   public final LinearLayout container;

   protected LinearFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout container, FragmentContainerView fragment) {
      super(_bindingComponent, _root, _localFieldCount);
      this.container = container;
   }
}
