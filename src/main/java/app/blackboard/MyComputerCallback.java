/*
 * Listener for the My Computer tile that the input controller receives; its onConnected starts
 * MyComputerActivity from the fragment's host activity.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.core.ui.mycomputer.MyComputerActivity;

import app.connection2.InputController;

public final class MyComputerCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  MyComputerCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), MyComputerActivity.class);
    fragment.startActivity(intent);
  }
}
