/*
 * Listener for the screen-receiver tile that the input controller receives; its onConnected starts
 * ScreenReceiverActivity, without the paint-board extra, from the host activity.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;

import app.connection2.InputController;

public final class ScreenReceiverCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  ScreenReceiverCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), ScreenReceiverActivity.class);
    fragment.startActivity(intent);
  }
}
