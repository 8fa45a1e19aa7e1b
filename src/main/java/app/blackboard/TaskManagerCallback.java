package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the task manager tile opens.
 */
public final class TaskManagerCallback implements InputController.Listener {
  TaskManagerCallback(UtilityToolsFragment fragment) {}
}
