/*
 * Abstract base for the settings form binding: it keeps the button, two recycler views, two
 * spinners and three switches as public final fields. Its static inflate methods have the data
 * binding runtime inflate LayoutIds.settingsForm and return the binding created for it, and
 * ConstraintSettingsFormBinding supplies the views through the protected constructor.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.connection2.LayoutIds;

public abstract class SettingsFormBinding extends ViewDataBinding {
   public final Button button;
   public final RecyclerView list;
   public final RecyclerView recyclerView;
   public final AppCompatSpinner spinner;
   public final AppCompatSpinner spinnerSecond;
   public final SwitchCompat switchOne;
   public final SwitchCompat switchThree;
   public final SwitchCompat switchTwo;

   /**
    * Takes sixteen views but keeps eight; the labels, dividers and form title are dropped after
    * the call.
    */
   protected SettingsFormBinding(Object _bindingComponent, View _root, int _localFieldCount, Button button, RecyclerView recyclerView, TextView recyclerListLabel, AppCompatSpinner spinner, TextView spinnerLabel, SwitchCompat switchOne, View firstDivider, View secondDivider, View thirdDivider, SwitchCompat switchTwo, TextView formTitle, SwitchCompat switchThree, RecyclerView list, TextView listLabel, AppCompatSpinner spinnerSecond, TextView secondSpinnerLabel) {
      super(_bindingComponent, _root, _localFieldCount);
      this.button = button;
      // recyclerView receives the recycler list view and list receives the plain list view, as
      // matched by the casts in ConstraintSettingsFormBinding.
      this.recyclerView = recyclerView;
      this.spinner = spinner;
      this.switchOne = switchOne;
      this.switchTwo = switchTwo;
      this.switchThree = switchThree;
      this.list = list;
      this.spinnerSecond = spinnerSecond;
   }

   /**
    * Passes DataBindingUtil.getDefaultComponent() as the binding component, so this behaves as the four-argument overload with
    * that value.
    */
   public static SettingsFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
   }

   /**
    * Inflates through inflateInternal with the given component and casts the result, so the cast
    * assumes the layout's binding class extends this one.
    */
   @Deprecated
   public static SettingsFormBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, Object bindingComponent) {
      return (SettingsFormBinding)inflateInternal(inflater, LayoutIds.settingsForm, parent, attachToParent, bindingComponent);
   }
}
