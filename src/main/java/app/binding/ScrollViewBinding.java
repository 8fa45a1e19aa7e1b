/*
 * Binds the scroll view layout without the data binding runtime. bind looks up six required child
 * views by id and builds the binding only if all are found, and inflate inflates
 * LayoutIds.scrollView and calls bind on the result. The root must be a constraint layout; of the
 * looked-up views, only the two buttons and the title text are kept in fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.connection2.LayoutIds;
import app.connection2.ViewIds;
import androidx.viewbinding.ViewBindings;

public final class ScrollViewBinding {
   public final Button firstButton;
   private final ConstraintLayout rootLayout;
   public final Button secondButton;
   public final TextView titleText;

   /**
    * image, scroll and footer are checked for presence in bind but are not stored.
    */
   private ScrollViewBinding(ConstraintLayout rootLayout, Button firstButton, TextView titleText, ImageView image, Button secondButton, ScrollView scroll, TextView footer) {
      this.rootLayout = rootLayout;
      this.firstButton = firstButton;
      this.titleText = titleText;
      this.secondButton = secondButton;
   }

   public static ScrollViewBinding bind(View view) {
      // id holds the last id tried, so when a lookup returns null the code falls through to the
      // throw with that id: if the image is missing, the message names the resource for
      // ViewIds.imageView.
      int id = ViewIds.firstButton;
      Button firstButton = (Button)ViewBindings.findChildViewById(view, id);
      if (firstButton != null) {
         id = ViewIds.header;
         TextView titleText = (TextView)ViewBindings.findChildViewById(view, id);
         if (titleText != null) {
            id = ViewIds.imageView;
            ImageView image = (ImageView)ViewBindings.findChildViewById(view, id);
            if (image != null) {
               id = ViewIds.secondButton;
               Button secondButton = (Button)ViewBindings.findChildViewById(view, id);
               if (secondButton != null) {
                  id = ViewIds.scrollView;
                  ScrollView scroll = (ScrollView)ViewBindings.findChildViewById(view, id);
                  if (scroll != null) {
                     id = ViewIds.footer;
                     TextView footer = (TextView)ViewBindings.findChildViewById(view, id);
                     if (footer != null) {
                        return new ScrollViewBinding((ConstraintLayout)view, firstButton, titleText, image, secondButton, scroll, footer);
                     }
                  }
               }
            }
         }
      }

      String resourceName = view.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   public static ScrollViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Inflates with attach set to false so the returned view is the layout's own root, then adds
      // it by hand; when attachToParent is true, parent must be non-null.
      View root = inflater.inflate(LayoutIds.scrollView, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }

      return bind(root);
   }

   public ConstraintLayout getRoot() {
      return this.rootLayout;
   }
}
