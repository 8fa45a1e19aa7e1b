/*
 * Abstract base for a coordinator-layout screen with a view pager, a floating action button, a
 * progress bar, title and message texts, an action button and a content area. The constructor
 * stores each of its nine view arguments in a public final field.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public abstract class CoordinatorPagerBinding extends ViewDataBinding {
   public final Button actionButton;
   public final LinearLayout container;
   public final ConstraintLayout content;
   public final CoordinatorLayout coordinator;
   public final FloatingActionButton fab;
   public final TextView message;
   public final ViewPager pager;
   public final ProgressBar progress;
   public final TextView title;

   /**
    * Arguments are stored as given, without null checks, so a subclass that passes null leaves
    * that field null.
    */
   protected CoordinatorPagerBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout container, CoordinatorLayout coordinator, TextView title, ViewPager pager, ProgressBar progress, FloatingActionButton btn, ConstraintLayout content, Button actionButton, TextView message) {
      super(_bindingComponent, _root, _localFieldCount);
      this.container = container;
      this.coordinator = coordinator;
      this.title = title;
      this.pager = pager;
      this.progress = progress;
      // The btn argument is stored under the name fab.
      this.fab = btn;
      this.content = content;
      this.actionButton = actionButton;
      this.message = message;
   }
}
