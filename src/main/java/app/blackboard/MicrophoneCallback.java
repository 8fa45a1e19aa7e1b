package app.blackboard;

import app.connection2.InputController;

/**
 * Listener InputController.launch receives when the microphone tile opens.
 */
public final class MicrophoneCallback implements InputController.Listener {
  MicrophoneCallback(UtilityToolsFragment fragment) {}
}
