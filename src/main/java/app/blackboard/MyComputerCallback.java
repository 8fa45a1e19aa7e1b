package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the my computer tile opens.
 */
public final class MyComputerCallback implements InputController.Listener {
  MyComputerCallback(UtilityToolsFragment fragment) {}
}
