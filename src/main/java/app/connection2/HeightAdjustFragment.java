/*
 * Shows a panel whose height the user drags through a handle view, with every height kept relative
 * to maxHeight. The factory's newInstance puts maxHeight into the arguments, and onCreate reads it
 * before any view exists; onCreateView then starts the panel at 38.2% of it and wires the drag.
 * Callers read or set the height as a fraction of maxHeight, show or hide the handle, and reach
 * the layout container inside. The factory's find locates the instance under the tag
 * "widget_editor_fragment" in the touch pad fragment's child manager.
 */
package app.connection2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayoutContainer;

public final class HeightAdjustFragment extends Fragment {
   public static final Factory Companion = new Factory();
   private int maxHeight = 1024;

   // Resizes the fragment's root view while the handle is dragged, within 10%..80% of maxHeight.
   private static boolean onTouchDrag(HeightAdjustFragment fragment, View view, MotionEvent event) {
      View root = fragment.getView();
      if(root != null) {
         float rawY = event.getRawY();
         int[] location = new int[2];
         root.getLocationOnScreen(location);
         // The offset is measured from the root view's top on screen, not from the handle. For
         // example, with maxHeight 1000 a touch 500 px below the top sets the height to 500, while
         // a touch 850 px below is ignored.
         double offset = rawY - location[1];
         int maxHeight = fragment.maxHeight;
         if(offset > (double)maxHeight * 0.1D && offset < (double)maxHeight * 0.8D) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            params.height = (int)(rawY - location[1]);
            root.setLayoutParams(params);
         }
      }

      // Returning true consumes every event, so the handle keeps receiving the move events of the
      // drag.
      return true;
   }

   /**
    * Divides the current height by maxHeight and gives 1.0 when there is no view; for example, 382
    * px over 1000 gives 0.382.
    */
   public final float getHeightRatio() {
      View view = this.getView();
      return view == null ? 1.0F : (float)view.getHeight() / this.maxHeight;
   }

   public final MRatioLayoutContainer getLayoutContainer() {
      View view = this.getView();
      View found;
      if(view != null) {
         found = view.findViewById(ViewIds.layoutContainer);
      } else {
         found = null;
      }

      return found instanceof MRatioLayoutContainer ? (MRatioLayoutContainer)found : null;
   }

   /**
    * Sets the height to maxHeight times ratio and requests a layout pass. Before the view is
    * created nothing changes, so this only works once onCreateView has run.
    */
   public final void setHeightRatio(float ratio) {
      View view = this.getView();
      ViewGroup.LayoutParams params;
      if(view != null) {
         params = view.getLayoutParams();
      } else {
         params = null;
      }

      if(params != null) {
         params.height = (int)((float)this.maxHeight * ratio);
      }

      View current = this.getView();
      if(current != null) {
         current.requestLayout();
      }
   }

   /**
    * Switches the drag handle between visible and gone, and returns true only when it is now
    * visible; with no view it returns false.
    */
   public final boolean toggleVisibility() {
      View view = this.getView();
      if(view == null) {
         return false;
      } else {
         View handle = view.findViewById(ViewIds.heightHandle);
         if(handle.getVisibility() == View.VISIBLE) {
            handle.setVisibility(View.GONE);
            return false;
         } else {
            handle.setVisibility(View.VISIBLE);
            return true;
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Bundle arguments = this.getArguments();
      if(arguments != null) {
         this.maxHeight = arguments.getInt("maxHeight");
      }

      super.onCreate(savedInstanceState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(LayoutIds.heightAdjustLayout, container, false);
      // For example, the default maxHeight of 1024 gives a starting height of 391 px.
      view.getLayoutParams().height = (int)((double)this.maxHeight * 0.382D);
      view.findViewById(ViewIds.heightHandle).setOnTouchListener((handle, event) -> onTouchDrag(this, handle, event));
      return view;
   }

   public static final class Factory {
      private Factory() {
      }

      /**
       * Returns null when the touch pad, its child manager or the tagged fragment is missing, or
       * when the tagged fragment is another type.
       */
      public final HeightAdjustFragment find(Fragment fragment) {
         TouchPadFragment touchPad = TouchPadFragment.Companion.find(fragment);
         FragmentManager manager = touchPad != null ? touchPad.getChildFragmentManager() : null;
         Fragment found;
         if(manager != null) {
            found = manager.findFragmentByTag("widget_editor_fragment");
         } else {
            found = null;
         }

         return found instanceof HeightAdjustFragment ? (HeightAdjustFragment)found : null;
      }

      public final HeightAdjustFragment newInstance(int maxHeight) {
         Bundle arguments = new Bundle();
         arguments.putInt("maxHeight", maxHeight);
         HeightAdjustFragment fragment = new HeightAdjustFragment();
         fragment.setArguments(arguments);
         return fragment;
      }
   }
}
