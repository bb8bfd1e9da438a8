/*
 * On the UI thread, re-notifies the listener with the cached value for the dispatcher's command,
 * then, if reportError is set, reports a not-connected error.
 */
package app.projector;

class EventDispatchUiRunnable implements Runnable {
    final EventDispatchRunnable dispatcher;

    EventDispatchUiRunnable(EventDispatchRunnable dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void run() {
        dispatcher.controller.refreshStateFromCache(dispatcher.command);
        if (dispatcher.reportError) {
            dispatcher.controller.notifyBleError(dispatcher.command, null);
        }
    }
}
