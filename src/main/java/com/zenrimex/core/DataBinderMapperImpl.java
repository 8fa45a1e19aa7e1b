/*
 * Maps inflated layout roots to their generated data-binding classes for the Android data binding
 * library. A static table turns each of 21 layout resource ids into a local index from 1 to 21.
 * getDataBinder for a single view switches on that index, checks the root view's tag against the
 * expected layout tag, and builds the matching binding or throws. Unknown layout ids give null,
 * and the multi-view overload checks only the first view's tag before returning null. The base
 * adapters mapper is reported as a dependency so the framework consults it as well.
 */
package com.zenrimex.core;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import app.binding.BottomNavScreenBindingImpl;
import app.binding.ConstraintCameraStreamBinding;
import app.binding.ConstraintLinearFragmentBinding;
import app.binding.ConstraintRecyclerBinding;
import app.binding.ConstraintSettingsFormBinding;
import app.binding.ControlListBinding;
import app.binding.CoordinatorLayoutBinding;
import app.binding.DetailScreenBindingImpl;
import app.binding.FloatingControlsBinding;
import app.binding.LoginFormBindingImpl;
import app.binding.MainDrawerBinding;
import app.binding.MainTabsBinding;
import app.binding.RatioLinearBinding;
import app.binding.RecyclerScreenBindingImpl;
import app.binding.RelativeToolbarBinding;
import app.binding.ScrollTextListBinding;
import app.binding.StreamPlayerBinding;
import app.binding.TaskManagerActivityBinding;
import app.binding.ToolbarScreenBindingImpl;
import app.binding.VideoProjectorActivityBinding;
import app.binding.ViewPagerScreenBindingImpl;

import app.connection2.LayoutIds;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Keys are layout resource ids and values are the local indices used by the switch; the initial
   * capacity of 21 matches the entries put below.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(21);

  static {
    // Adding a layout needs both a put here with a new index and a matching case in getDataBinder,
    // or it resolves to null.
    layoutIds.put(LayoutIds.activity_camera, 1);
    layoutIds.put(LayoutIds.activity_connect_to_pc, 2);
    layoutIds.put(LayoutIds.activity_customized_layout, 3);
    layoutIds.put(LayoutIds.activity_datacable, 4);
    layoutIds.put(LayoutIds.activity_image_detail, 5);
    layoutIds.put(LayoutIds.activity_login, 6);
    layoutIds.put(LayoutIds.activity_main, 7);
    layoutIds.put(LayoutIds.activity_microphone, 8);
    layoutIds.put(LayoutIds.activity_multi_projector, 9);
    layoutIds.put(LayoutIds.activity_my_computer, 10);
    layoutIds.put(LayoutIds.activity_screen_receiver, 11);
    layoutIds.put(LayoutIds.activity_task_manager, 12);
    layoutIds.put(LayoutIds.activity_video_projector, 13);
    layoutIds.put(LayoutIds.content_task_manager, 14);
    layoutIds.put(LayoutIds.controller_management_dialog, 15);
    layoutIds.put(LayoutIds.fragment_about, 16);
    layoutIds.put(LayoutIds.fragment_camera, 17);
    layoutIds.put(LayoutIds.fragment_game_center, 18);
    layoutIds.put(LayoutIds.fragment_me, 19);
    layoutIds.put(LayoutIds.fragment_sraction_buttons, 20);
    layoutIds.put(LayoutIds.fragment_touchpad_toolbar, 21);
  }

  @Override
  public int getLayoutId(String tag) {
    return 0;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Returns null for every id.
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The mappers returned here are consulted too, so bindings built into the base adapters
    // library also resolve.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, so any layout id not in the table skips the
    // switch and yields null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A known layout whose root has no tag fails at once instead of returning a binding.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each index accepts only the tag "layout/<name>_0". For example, activity_login maps to 6,
      // so its root must carry "layout/activity_login_0" to get a LoginFormBindingImpl. Any other
      // tag throws IllegalArgumentException naming the layout and the tag received.
      switch(localizedLayoutId) {
        case  1: {
          if("layout/activity_camera_0".equals(tag)) {
            return new ConstraintLinearFragmentBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_camera is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/activity_connect_to_pc_0".equals(tag)) {
            return new CoordinatorLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_connect_to_pc is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/activity_customized_layout_0".equals(tag)) {
            return new RatioLinearBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_customized_layout is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/activity_datacable_0".equals(tag)) {
            return new RelativeToolbarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_datacable is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/activity_image_detail_0".equals(tag)) {
            return new ViewPagerScreenBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_image_detail is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/activity_login_0".equals(tag)) {
            return new LoginFormBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_login is invalid. Received: " + tag);
        }
        case  7: {
          if("layout/activity_main_0".equals(tag)) {
            return new BottomNavScreenBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_main is invalid. Received: " + tag);
        }
        case  8: {
          if("layout/activity_microphone_0".equals(tag)) {
            return new ToolbarScreenBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_microphone is invalid. Received: " + tag);
        }
        case  9: {
          if("layout/activity_multi_projector_0".equals(tag)) {
            return new MainTabsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_multi_projector is invalid. Received: " + tag);
        }
        case  10: {
          if("layout/activity_my_computer_0".equals(tag)) {
            return new MainDrawerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_my_computer is invalid. Received: " + tag);
        }
        case  11: {
          if("layout/activity_screen_receiver_0".equals(tag)) {
            return new StreamPlayerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_screen_receiver is invalid. Received: " + tag);
        }
        case  12: {
          if("layout/activity_task_manager_0".equals(tag)) {
            return new TaskManagerActivityBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_task_manager is invalid. Received: " + tag);
        }
        case  13: {
          if("layout/activity_video_projector_0".equals(tag)) {
            return new VideoProjectorActivityBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_video_projector is invalid. Received: " + tag);
        }
        case  14: {
          if("layout/content_task_manager_0".equals(tag)) {
            return new ConstraintRecyclerBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for content_task_manager is invalid. Received: " + tag);
        }
        case  15: {
          if("layout/controller_management_dialog_0".equals(tag)) {
            return new ConstraintSettingsFormBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for controller_management_dialog is invalid. Received: " + tag);
        }
        case  16: {
          if("layout/fragment_about_0".equals(tag)) {
            return new ScrollTextListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_about is invalid. Received: " + tag);
        }
        case  17: {
          if("layout/fragment_camera_0".equals(tag)) {
            return new ConstraintCameraStreamBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_camera is invalid. Received: " + tag);
        }
        case  18: {
          if("layout/fragment_game_center_0".equals(tag)) {
            return new RecyclerScreenBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_game_center is invalid. Received: " + tag);
        }
        case  19: {
          if("layout/fragment_me_0".equals(tag)) {
            return new DetailScreenBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_me is invalid. Received: " + tag);
        }
        case  20: {
          if("layout/fragment_sraction_buttons_0".equals(tag)) {
            return new FloatingControlsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_sraction_buttons is invalid. Received: " + tag);
        }
        // The binding class picked for each index follows the switch, not the layout name; here
        // fragment_touchpad_toolbar yields ControlListBinding.
        case  21: {
          if("layout/fragment_touchpad_toolbar_0".equals(tag)) {
            return new ControlListBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_touchpad_toolbar is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for unknown ids, because every index from 1 to 21 has a case that either
    // returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // A null or empty array gives null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked, so a known id with an untagged first view throws.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    // After that check, this overload returns null for every layout id, known or not.
    return null;
  }
}
