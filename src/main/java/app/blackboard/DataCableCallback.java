/*
 * Listener for the data-cable tile that the input controller receives; its onConnected starts
 * DataCableActivity from the fragment's host activity.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.core.ui.datacable.DataCableActivity;

import app.connection2.InputController;

public final class DataCableCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  DataCableCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), DataCableActivity.class);
    fragment.startActivity(intent);
  }
}
