/*
 * Listener for built-in tile 1; onConnected calls the fragment's static helper, so the
 * storage-permission check runs before MultiProjectorActivity starts.
 */
package app.blackboard;

import app.connection2.InputController;
import main.MainActivity;

public final class FtpServerCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  private final MainActivity activity;

  FtpServerCallback(UtilityToolsFragment fragment, MainActivity activity) {
    this.fragment = fragment;
    this.activity = activity;
  }

  @Override
  public void onConnected() {
    UtilityToolsFragment.launchMultiProjectorFor(fragment, activity);
  }
}
