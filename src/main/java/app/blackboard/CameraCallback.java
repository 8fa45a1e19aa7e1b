/*
 * Listener for the camera tile that the host's input controller receives; its onConnected starts
 * CameraActivity from the fragment's host activity.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.core.ui.camera.CameraActivity;

import app.connection2.InputController;

public final class CameraCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  CameraCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
    fragment.startActivity(intent);
  }
}
