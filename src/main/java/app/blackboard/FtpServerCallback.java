package app.blackboard;

import app.connection2.InputController;
import main.MainActivity;

/**
 * Listener InputController.launch receives when tile 1 launches through it.
 */
public final class FtpServerCallback implements InputController.Listener {
  FtpServerCallback(UtilityToolsFragment fragment, MainActivity activity) {}
}
