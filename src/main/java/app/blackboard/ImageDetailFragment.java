/*
 * Shows one image in a fragment. Factory.newInstance puts an image data string and a view id into
 * the arguments, and onCreate and onCreateView read them back. onActivityCreated then loads the
 * image through the host activity's thumbnail loader. onDestroyView cancels any pending load for
 * the view and clears its drawable.
 */
package app.blackboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrimex.ui.ImageViewEx;
import com.zenrimex.utilitytools.ImageDetailActivity;

import imageloader.ImageLoader;
import imageloader.ThumbnailLoader;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ImageDetailFragment extends Fragment {
   private ImageViewEx imageView;
   private String imageData;
   private ThumbnailLoader imageLoader;
   public static final ImageDetailFragment.Factory factory = new ImageDetailFragment.Factory(null);

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      ImageViewEx view = this.imageView;
      if (view != null) {
         ImageLoader.cancelLoad(view);
         view.setImageDrawable(null);
      }

   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // The loader comes only from an ImageDetailActivity host; under any other host this method
      // does not set the field, so no load starts unless it was set on an earlier call.
      if (ImageDetailActivity.class.isInstance(this.getActivity())) {
         ImageDetailActivity activity;
         if (this.getActivity() instanceof ImageDetailActivity) {
            activity = (ImageDetailActivity)this.getActivity();
         } else {
            activity = null;
         }

         this.imageLoader = activity != null ? activity.getThumbnailLoader() : null;
      }

      ImageLoader loader = this.imageLoader;
      if (loader != null) {
         // Position 0 is passed for every image; the data string comes from onCreate and the
         // target view from onCreateView.
         loader.loadImage(0, this.imageData, this.imageView);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Bundle arguments = this.getArguments();
      this.imageData = arguments != null ? arguments.getString("extra_image_data") : null;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(LayoutIds.imageDetailFragment, container, false);
      Bundle arguments = this.getArguments();
      // The root view takes the id given to newInstance, or 0 when there are no arguments.
      view.setId(arguments != null ? arguments.getInt("extra_image_id") : 0);
      this.imageView = (ImageViewEx)view.findViewById(ViewIds.imageView);
      return view;
   }

   public static final class Factory {
      private Factory() {
      }

      public Factory(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      /**
       * The values go into the arguments Bundle because Android restores a fragment's arguments
       * when it re-creates the fragment, while fields are lost.
       */
      public final ImageDetailFragment newInstance(String imageUrl, int id) {
         ImageDetailFragment fragment = new ImageDetailFragment();
         Bundle arguments = new Bundle();
         arguments.putString("extra_image_data", imageUrl);
         arguments.putInt("extra_image_id", id);
         fragment.setArguments(arguments);
         return fragment;
      }
   }
}
