package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the camera tile opens.
 */
public final class CameraCallback implements InputController.Listener {
  CameraCallback(UtilityToolsFragment fragment) {}
}
