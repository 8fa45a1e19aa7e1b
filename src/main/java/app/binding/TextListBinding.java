/*
 * Abstract base binding for a text-and-list layout; the constructor accepts the headline, note,
 * help info, entry list, icon and description views but stores none of them.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class TextListBinding extends ViewDataBinding {
   protected TextListBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView headline, TextView note, TextView helpInfo, RecyclerView entryList, ImageView icon, TextView description) {
      super(_bindingComponent, _root, _localFieldCount);
   }
}
