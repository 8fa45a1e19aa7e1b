/*
 * Listener for the microphone tile that the input controller receives; its onConnected starts
 * MicrophoneActivity from the fragment's host activity.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.utilitytools.MicrophoneActivity;

import app.connection2.InputController;

public final class MicrophoneCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  MicrophoneCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), MicrophoneActivity.class);
    fragment.startActivity(intent);
  }
}
