package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the screen receiver tile opens.
 */
public final class ScreenReceiverCallback implements InputController.Listener {
  ScreenReceiverCallback(UtilityToolsFragment fragment) {}
}
