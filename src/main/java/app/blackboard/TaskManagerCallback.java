/*
 * Listener for the task-manager tile that the input controller receives; its onConnected starts
 * TaskManagerActivity from the fragment's host activity.
 */
package app.blackboard;

import android.content.Intent;

import com.zenrimex.utilitytools.TaskManagerActivity;

import app.connection2.InputController;

public final class TaskManagerCallback implements InputController.Listener {
  private final UtilityToolsFragment fragment;

  TaskManagerCallback(UtilityToolsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onConnected() {
    Intent intent = new Intent(fragment.getActivity(), TaskManagerActivity.class);
    fragment.startActivity(intent);
  }
}
