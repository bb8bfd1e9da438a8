/*
 * Background-thread step that hops onto the controller's activity UI thread, passing the command
 * and an error-report flag to EventDispatchUiRunnable, which refreshes cached state.
 */
package app.projector;

import app.ble.BleCommandDefs.BleCommandType;

class EventDispatchRunnable implements Runnable {
    final ProjectorSettingsController controller;
    final BleCommandType command;
    final boolean reportError;

    EventDispatchRunnable(ProjectorSettingsController controller, BleCommandType command, boolean callback) {
        this.controller = controller;
        this.command = command;
        this.reportError = callback;
    }

    public void run() {
        controller.activity.runOnUiThread(new EventDispatchUiRunnable(this));
    }
}
