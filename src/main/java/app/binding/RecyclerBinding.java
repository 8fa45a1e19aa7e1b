/*
 * Abstract base binding for a layout with a recycler view; the constructor forwards only the
 * binding arguments and does not keep the list.
 */
package app.binding;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerBinding extends ViewDataBinding {
   protected RecyclerBinding(Object _bindingComponent, View _root, int _localFieldCount, RecyclerView list) {
      super(_bindingComponent, _root, _localFieldCount);
   }
}
