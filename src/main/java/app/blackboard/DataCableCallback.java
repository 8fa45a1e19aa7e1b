package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the data cable tile opens.
 */
public final class DataCableCallback implements InputController.Listener {
  DataCableCallback(UtilityToolsFragment fragment) {}
}
