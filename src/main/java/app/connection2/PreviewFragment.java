/*
 * Displays a stored control layout at the size it was saved with. The factory packs maxHeight and
 * the layout's ResourceFile into the arguments, and onCreate unpacks them. onCreateView then sizes
 * the inflated view to maxHeight times the file's scale and points its container at a cache file
 * named by the file's SHA-1 under the layout store's path.
 */
package app.connection2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.controls.ResourceFile;

import app.joystick.LayoutStore;

public final class PreviewFragment extends Fragment {
   public static final Factory Companion = new Factory();
   private ResourceFile layoutInfo;
   private int maxHeight = 1024;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      if(arguments != null) {
         this.maxHeight = arguments.getInt("maxHeight");
         this.layoutInfo = (ResourceFile)arguments.getParcelable("layoutInfo");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(LayoutIds.previewLayout, container, false);
      ResourceFile info = this.layoutInfo;
      // Without layout info the view keeps its inflated size and no cache path is set.
      if(info == null) {
         return view;
      } else {
         ViewGroup.LayoutParams params = view.getLayoutParams();
         if(params != null) {
            // For example, maxHeight 1000 and scale 0.5 give a preview 500 px tall.
            params.height = (int)((float)this.maxHeight * info.getScale());
            MRatioLayoutContainer layoutContainer = (MRatioLayoutContainer)view.findViewById(ViewIds.previewContainer);

            // Failures while resolving the path are printed and swallowed, so the view is still
            // returned, only without a cache path.
            try {
               Context context = this.getContext();
               if(context != null) {
                  layoutContainer.setLayoutCachePath(LayoutStore.INSTANCE.getLayoutPath(context) + info.getSha1());
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         return view;
      }
   }

   public static final class Factory {
      private Factory() {
      }

      public final PreviewFragment newInstance(int maxHeight, ResourceFile layoutInfo) {
         PreviewFragment fragment = new PreviewFragment();
         Bundle arguments = new Bundle();
         arguments.putInt("maxHeight", maxHeight);
         arguments.putParcelable("layoutInfo", layoutInfo);
         fragment.setArguments(arguments);
         return fragment;
      }
   }
}
