/*
 * Listener for the paint-board tile; onConnected starts ScreenReceiverActivity with the
 * launchPaintBoard extra set to true, unlike ScreenReceiverCallback's plain launch.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.core.ui.screenreceiver.ScreenReceiverActivity;

import app.connection2.InputController;

public final class PaintBoardCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  PaintBoardCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), ScreenReceiverActivity.class);
    intent.putExtra("launchPaintBoard", true);
    fragment.startActivity(intent);
  }
}
