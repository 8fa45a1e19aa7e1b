/*
 * Wraps a non-null view, which must be a fragment container, in a binding object whose constructor
 * keeps no reference to it.
 */
package app.binding;

import android.view.View;

import androidx.fragment.app.FragmentContainerView;

public final class FragmentContainerBinding {
   private FragmentContainerBinding(FragmentContainerView rootView, FragmentContainerView fragmentContainer) {
   }

   public static FragmentContainerBinding bind(View rootView) {
      if (rootView == null) {
         throw new NullPointerException("rootView");
      } else {
         // A view of any other type fails here with ClassCastException.
         FragmentContainerView containerView = (FragmentContainerView)rootView;
         return new FragmentContainerBinding(containerView, containerView);
      }
   }
}
