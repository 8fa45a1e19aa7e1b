/*
 * Abstract base for a coordinator-layout screen with a toolbar, header images, title texts, a
 * content area and a recycler view. Subclasses resolve all seventeen views and pass them in, and
 * the constructor keeps twelve of them as public final fields.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class CoordinatorBinding extends ViewDataBinding {
   public final ImageView actionIcon;
   public final ImageView backButton;
   public final ConstraintLayout content;
   public final CoordinatorLayout coordinator;
   public final ImageView image;
   public final ImageView menuButton;
   public final ImageView logo;
   public final RecyclerView recyclerView;
   public final TextView subtitle;
   public final ImageView thumbnail;
   public final TextView title;
   public final Toolbar toolbar;

   /**
    * The header, divider, icon, progressBar and infoText arguments are accepted but not stored, so
    * callers cannot reach those views through this object.
    */
   protected CoordinatorBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView logo, CoordinatorLayout coordinator, ConstraintLayout header, TextView title, RecyclerView recyclerView, ImageView image, View divider, ConstraintLayout content, TextView subtitle, ImageView icon, ProgressBar progressBar, ImageView thumbnail, ImageView actionIcon, TextView infoText, Toolbar toolbar, ImageView menuButton, ImageView backButton) {
      super(_bindingComponent, _root, _localFieldCount);
      this.logo = logo;
      // CoordinatorLayoutBinding passes its root view, slot 0, as coordinator.
      this.coordinator = coordinator;
      this.title = title;
      this.recyclerView = recyclerView;
      this.image = image;
      this.content = content;
      this.subtitle = subtitle;
      this.thumbnail = thumbnail;
      this.actionIcon = actionIcon;
      this.toolbar = toolbar;
      this.menuButton = menuButton;
      this.backButton = backButton;
   }
}
