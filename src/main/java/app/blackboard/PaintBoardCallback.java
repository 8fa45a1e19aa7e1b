package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the paint board tile opens.
 */
public final class PaintBoardCallback implements InputController.Listener {
  PaintBoardCallback(UtilityToolsFragment fragment) {}
}
