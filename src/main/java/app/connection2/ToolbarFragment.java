/*
 * Runs the toolbar of the on-screen control layout editor. In onCreate it finds the
 * HeightAdjustFragment through that fragment's factory, sizes it from the layout's saved scale,
 * and builds a LayoutBuilder on its layout container. The handlers that use the builder skip their
 * calls when it is null. Its buttons open the add-module dialog, toggle the layout lock, show or
 * hide the height handle, and apply or save the scale taken from the editor's height ratio.
 * ActionsDialog reaches back to this fragment through the tag "widget_editor_toolbar_fg", and
 * SizeHolder keeps a copied control size between context-menu actions.
 */
package app.connection2;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zenrimex.controls.MRatioLayoutContainer;
import com.zenrimex.controls.ResourceFile;

import app.joystick.RatioControlView;
import app.layout.LayoutBuilder;

public final class ToolbarFragment extends Fragment {
   public static final ToolbarFragment.Companion Companion = new ToolbarFragment.Companion();
   /**
    * Built in onCreate only when both the editor fragment and its layout container are found.
    * Otherwise it stays null unless setController is called from outside.
    */
   private LayoutBuilder controller;
   /**
    * Found in onCreate. It supplies the height ratio used by apply and reset, and it is what the
    * editor button toggles.
    */
   private HeightAdjustFragment editorFragment;
   /**
    * The editor's layout container; its edit mode after a lock toggle decides the play button's
    * tint.
    */
   private MRatioLayoutContainer layoutContainer;
   /**
    * Keeps the width and height copied by the size context item until the apply-size item pastes
    * them.
    */
   private final ToolbarFragment.SizeHolder sizeHolder = new ToolbarFragment.SizeHolder();

   /**
    * Looks up the fragment tagged "touch_pad_fragment" in this fragment's manager and asks it to
    * hide its widget editor. Runs when the builder reports completion or when apply's confirmExit
    * returns true, and does nothing without an activity or that fragment.
    */
   private final void syncTouchPadSize() {
      FragmentActivity activity = this.getActivity();
      if(activity == null) {
         return;
      }

      FragmentManager manager = this.getFragmentManager();
      Fragment fragment;
      if(manager != null) {
         fragment = manager.findFragmentByTag("touch_pad_fragment");
      } else {
         fragment = null;
      }

      TouchPadFragment touchPad = null;
      if(fragment instanceof TouchPadFragment) {
         touchPad = (TouchPadFragment)fragment;
      }

      if(touchPad != null) {
         touchPad.hideWidgetEditor(activity);
      }
   }

   /**
    * Shows the dialog in this fragment's own manager, which is where the dialog's onViewCreated
    * looks this toolbar up by tag.
    */
   private static void showAddModuleDialog(ToolbarFragment fragment, View view) {
      FragmentManager manager = fragment.getFragmentManager();
      if(manager != null) {
         ToolbarFragment.ActionsDialog.Companion.newInstance().show(manager, "wg_add_module_dlg");
      }
   }

   private static void onTogglePlayClick(ToolbarFragment fragment, FragmentActivity activity, View view) {
      LayoutBuilder controller = fragment.getController();
      if(controller != null) {
         controller.toggleLayoutLock();
      }

      // The tint shows the state after the toggle: the button is cleared when the container is in
      // edit mode, and tinted when it is not or when there is no container.
      MRatioLayoutContainer container = fragment.layoutContainer;
      boolean editMode = container != null && container.isEditMode();
      ImageButton button = null;
      if(editMode) {
         if(view instanceof ImageButton) {
            button = (ImageButton)view;
         }

         if(button != null) {
            button.clearColorFilter();
         }
      } else {
         if(view instanceof ImageButton) {
            button = (ImageButton)view;
         }

         if(button != null) {
            button.setColorFilter(ContextCompat.getColor(activity, ColorRes.activeTint));
         }
      }
   }

   private static void onEditorToggleClick(ToolbarFragment fragment, FragmentActivity activity, View view) {
      HeightAdjustFragment editor = fragment.editorFragment;
      // With no editor the toggle counts as hidden and the button is untinted; otherwise the tint
      // follows whether the handle is now visible.
      boolean visible = editor != null && editor.toggleVisibility();
      ImageButton button = null;
      if(visible) {
         if(view instanceof ImageButton) {
            button = (ImageButton)view;
         }

         if(button != null) {
            button.setColorFilter(ContextCompat.getColor(activity, ColorRes.activeTint));
         }
      } else {
         if(view instanceof ImageButton) {
            button = (ImageButton)view;
         }

         if(button != null) {
            button.clearColorFilter();
         }
      }
   }

   /**
    * Stores the editor's height ratio as the layout's scale, then asks the builder to confirm
    * exit; only a true result hides the widget editor.
    */
   private static void onApplyClick(ToolbarFragment fragment, View view) {
      LayoutBuilder controller = fragment.getController();
      if(controller != null) {
         HeightAdjustFragment editor = fragment.editorFragment;
         Float ratio;
         if(editor != null) {
            ratio = editor.getHeightRatio();
         } else {
            ratio = null;
         }

         // The ratio is null only when a builder exists but no editor does, and then apply stops
         // before confirmExit.
         if(ratio == null) {
            return;
         }

         controller.setScale(ratio);
      }

      LayoutBuilder current = fragment.getController();
      if(current != null && current.confirmExit()) {
         fragment.syncTouchPadSize();
      }
   }

   /**
    * Makes the same scale update as apply, including the same early return without an editor, but
    * then requests a save instead of an exit.
    */
   private static void onResetClick(ToolbarFragment fragment, View view) {
      LayoutBuilder controller = fragment.getController();
      if(controller != null) {
         HeightAdjustFragment editor = fragment.editorFragment;
         Float ratio;
         if(editor != null) {
            ratio = editor.getHeightRatio();
         } else {
            ratio = null;
         }

         if(ratio == null) {
            return;
         }

         controller.setScale(ratio);
      }

      LayoutBuilder current = fragment.getController();
      if(current != null) {
         current.onSaveRequested();
      }
   }

   public final LayoutBuilder getController() {
      return this.controller;
   }

   /**
    * Handlers read the field at click time, so a builder set later is used by the next click.
    */
   public final void setController(LayoutBuilder controller) {
      this.controller = controller;
   }

   /**
    * Identifies the three control items by comparing the item's displayed title with string
    * resources, so the menu must use exactly those strings. The item's action view must be a
    * RatioControlView, otherwise the item goes straight to super. Every path returns super's
    * result.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      CharSequence title = item.getTitle();
      if(title == null) {
         return super.onContextItemSelected(item);
      }

      View actionView = item.getActionView();
      RatioControlView control;
      if(actionView instanceof RatioControlView) {
         control = (RatioControlView)actionView;
      } else {
         control = null;
      }

      if(control == null) {
         return super.onContextItemSelected(item);
      }

      if(title.equals(this.getString(StringIds.releaseItemTitle))) {
         RatioControlView.EditModeListener listener = RatioControlView.Companion.getEditModeListener();
         if(listener != null) {
            listener.onControlReleased(control);
         }
      } else if(title.equals(this.getString(StringIds.sizeItemTitle))) {
         // Remember the control's size so it can be applied to another control.
         this.sizeHolder.setWidth(control.getMWidth$core_release());
         this.sizeHolder.setHeight(control.getMHeight$core_release());
      } else if(title.equals(this.getString(StringIds.applySizeItemTitle))) {
         // Marks the layout as changed before pasting. With nothing copied yet, the control gets
         // width 0.1 and height 0.1.
         LayoutBuilder builder = this.controller;
         if(builder != null) {
            builder.setUnsavedChanges(true);
         }

         control.setMWidth$core_release(this.sizeHolder.getWidth());
         control.setMHeight$core_release(this.sizeHolder.getHeight());
         control.refreshLayout();
      }

      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      FragmentActivity activity = this.getActivity();
      if(activity == null) {
         return;
      }

      Bundle arguments = this.getArguments();
      Parcelable parcelable;
      if(arguments != null) {
         parcelable = arguments.getParcelable("layoutInfo");
      } else {
         parcelable = null;
      }

      ResourceFile layoutInfo = null;
      if(parcelable instanceof ResourceFile) {
         layoutInfo = (ResourceFile)parcelable;
      }

      // The HeightAdjustFragment must already sit under its tag in the touch pad's child manager
      // before this runs. Without it the toolbar keeps no editor and no builder.
      HeightAdjustFragment editor = HeightAdjustFragment.Companion.find(this);
      if(editor == null) {
         return;
      }

      this.editorFragment = editor;

      try {
         if(layoutInfo != null) {
            // If the editor's view does not exist yet, setHeightRatio leaves its height unchanged.
            editor.setHeightRatio(layoutInfo.getScale());
         }

         MRatioLayoutContainer container = editor.getLayoutContainer();
         if(container != null) {
            this.layoutContainer = container;
            // The completion callback hides the widget editor through syncTouchPadSize. layoutInfo
            // may be null here when the arguments carry none.
            this.setController(new LayoutBuilder(true, new LayoutBuilder.OnFinishListener() {
               @Override
               public void onComplete() {
                  ToolbarFragment.this.syncTouchPadSize();
               }
            }, activity, container, layoutInfo, "unspecified"));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Without an activity the view is returned with no click listeners at all; the play and
      // editor handlers need the activity to look up their tint colour.
      View view = inflater.inflate(LayoutIds.toolbarLayout, container, false);
      FragmentActivity activity = this.getActivity();
      if(activity == null) {
         return view;
      } else {
         view.findViewById(ViewIds.addModuleButton).setOnClickListener(clicked -> showAddModuleDialog(this, clicked));
         view.findViewById(ViewIds.togglePlayButton).setOnClickListener(clicked -> onTogglePlayClick(this, activity, clicked));
         view.findViewById(ViewIds.editorToggleButton).setOnClickListener(clicked -> onEditorToggleClick(this, activity, clicked));
         view.findViewById(ViewIds.confirmButton).setOnClickListener(clicked -> onApplyClick(this, clicked));
         view.findViewById(ViewIds.resetButton).setOnClickListener(clicked -> onResetClick(this, clicked));
         return view;
      }
   }

   /**
    * Dialog listing the control types that can be added, plus physical-button setup; it works
    * through the toolbar's builder.
    */
   public static final class ActionsDialog extends AppCompatDialogFragment {
      public static final ToolbarFragment.ActionsDialog.Companion Companion = new ToolbarFragment.ActionsDialog.Companion();

      private static void onDismissClick(ToolbarFragment.ActionsDialog dialog, View view) {
         dialog.dismiss();
      }

      /**
       * Each add action calls one builder method, skips it when there is no builder, and dismisses
       * the dialog either way.
       */
      private static void onFirstActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addJoystickControl();
         }

         dialog.dismiss();
      }

      private static void onSecondActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addAxisControl();
         }

         dialog.dismiss();
      }

      private static void onThirdActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addTouchPad();
         }

         dialog.dismiss();
      }

      private static void onFourthActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addButtonPad();
         }

         dialog.dismiss();
      }

      private static void onFifthActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addSliderControl();
         }

         dialog.dismiss();
      }

      private static void onSixthActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addSensorControl();
         }

         dialog.dismiss();
      }

      private static void onSeventhActionClick(ToolbarFragment toolbar, ToolbarFragment.ActionsDialog dialog, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.addBlankControl();
         }

         dialog.dismiss();
      }

      // Unlike the other actions, this one leaves the dialog open.
      private static void onEighthActionClick(ToolbarFragment toolbar, View view) {
         LayoutBuilder controller = toolbar.getController();
         if(controller != null) {
            controller.showPhysicalButtonsSetup();
         }
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
         // Finds the toolbar by tag in the manager the dialog was shown in. If the toolbar is not
         // found, no button gets a listener, not even the confirm button.
         super.onViewCreated(view, savedInstanceState);
         FragmentManager manager = this.getFragmentManager();
         if(manager == null) {
            return;
         }

         ToolbarFragment toolbar = ToolbarFragment.Companion.find(manager);
         if(toolbar != null) {
            view.findViewById(ViewIds.confirmButton).setOnClickListener(clicked -> onDismissClick(this, clicked));
            view.findViewById(ViewIds.addJoystickButton).setOnClickListener(clicked -> onFirstActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.addAxisButton).setOnClickListener(clicked -> onSecondActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.addNetworkButton).setOnClickListener(clicked -> onThirdActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.addButtonPadButton).setOnClickListener(clicked -> onFourthActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.addSliderButton).setOnClickListener(clicked -> onFifthActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.addSensorButton).setOnClickListener(clicked -> onSixthActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.addBlankButton).setOnClickListener(clicked -> onSeventhActionClick(toolbar, this, clicked));
            view.findViewById(ViewIds.physicalButtonsSetupButton).setOnClickListener(clicked -> onEighthActionClick(toolbar, clicked));
         }
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         return inflater.inflate(LayoutIds.actionsDialogLayout, container, false);
      }

      public static final class Companion {
         private Companion() {
         }

         /**
          * The arguments stay empty, because the dialog takes everything it needs from the toolbar
          * when its view is created.
          */
         public final ToolbarFragment.ActionsDialog newInstance() {
            Bundle arguments = new Bundle();
            ToolbarFragment.ActionsDialog dialog = new ToolbarFragment.ActionsDialog();
            dialog.setArguments(arguments);
            // Only the theme is customised.
            dialog.setStyle(DialogFragment.STYLE_NORMAL, StyleIds.dialogTheme);
            return dialog;
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * Returns null when nothing carries the tag or when the tagged fragment is another type.
       */
      public final ToolbarFragment find(FragmentManager fragmentManager) {
         Fragment fragment = fragmentManager.findFragmentByTag("widget_editor_toolbar_fg");
         return fragment instanceof ToolbarFragment ? (ToolbarFragment)fragment : null;
      }

      /**
       * Pairs with onCreate, which reads the ResourceFile back under "layoutInfo".
       */
      public final ToolbarFragment newInstance(ResourceFile resourceFile) {
         Bundle arguments = new Bundle();
         arguments.putParcelable("layoutInfo", resourceFile);
         ToolbarFragment fragment = new ToolbarFragment();
         fragment.setArguments(arguments);
         return fragment;
      }
   }

   /**
    * Mutable width and height pair used as a clipboard for control sizes; both start at 0.1, so a
    * paste before any copy still sets a defined size.
    */
   public static final class SizeHolder {
      private float height = 0.1F;
      private float width = 0.1F;

      SizeHolder() {
      }

      public final float getHeight() {
         return this.height;
      }

      public final float getWidth() {
         return this.width;
      }

      public final void setHeight(float height) {
         this.height = height;
      }

      public final void setWidth(float width) {
         this.width = width;
      }
   }
}
