/*
 * Tracks the Bluetooth link state and the poster connection state, derives one combined connection
 * state from them, and notifies a single StatusListener after each change. Bluetooth state comes
 * from BleConnectionListener callbacks and from refreshFromBle; poster state comes from
 * onPosterConnectionChanged. The combined state becomes CONNECTED when either link is up and
 * DISCONNECTED when both are down. Both update methods are synchronized, while the query methods
 * read the fields without locking.
 */
package jp.co.draratro.ts.ble;

import app.log.Logger;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleControl;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnectionListener;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

class BleStatusMonitor implements BleConnectionListener {
    private static final String TAG = "jp.co.draratro.ts.lspxp1.a";

    private BleState bleState = BleState.UNKNOWN;
    private PosterState posterState = PosterState.UNKNOWN;
    /**
     * Stays CONNECTING until the first Bluetooth or poster update; an update to UNKNOWN leaves it
     * unchanged.
     */
    private ConnectionState connectionState = ConnectionState.CONNECTING;

    private StatusListener listener;

    private enum BleState {
        UNKNOWN,
        OFF,
        DISCONNECTED,
        CONNECTED,
    }

    private enum PosterState {
        UNKNOWN,
        DISCONNECTED,
        CONNECTED,
    }

    private enum ConnectionState {
        CONNECTING,
        DISCONNECTED,
        CONNECTED
    }

    interface StatusListener {
        public abstract void onStatusChanged();
    }

    private synchronized void updateBleState(BleState newState) {
        Logger.debug(TAG, "updateBleConnectionStatus " + newState);
        bleState = newState;

        // Only the stored state is overridden; the switch below still uses newState. Example:
        // CONNECTED with the Bluetooth setting disabled leaves bleState OFF but sets
        // connectionState to CONNECTED.
        if(!BleControl.isBluetoothSettingEnable()) {
            bleState = BleState.OFF;
        }

        switch(newState) {
            case CONNECTED:
                connectionState = ConnectionState.CONNECTED;
                break;
            case OFF:
            case DISCONNECTED:
                // A dropped Bluetooth link still counts as connected while the poster link is up.
                if(posterState == PosterState.CONNECTED) {
                    connectionState = ConnectionState.CONNECTED;
                } else {
                    connectionState = ConnectionState.DISCONNECTED;
                }
                break;
            default:break;
        }

        // The listener runs on the calling thread while this object's lock is held.
        if(listener != null){
            listener.onStatusChanged();
        }
    }

    boolean isBleConnected() {
        return (bleState == BleState.CONNECTED);
    }

    boolean isBleUnknown() {
        return (bleState == BleState.UNKNOWN);
    }

    boolean isBleOff() {
        return (bleState == BleState.OFF);
    }

    boolean isConnected() {
        return (connectionState == ConnectionState.CONNECTED);
    }

    boolean isConnecting() {
        return (connectionState == ConnectionState.CONNECTING);
    }

    boolean isDisconnected() {
        return (connectionState == ConnectionState.DISCONNECTED);
    }

    boolean isPosterConnected() {
        return (posterState == PosterState.CONNECTED);
    }

    boolean isPosterUnknown() {
        return (posterState == PosterState.UNKNOWN);
    }

    void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The status query runs on a new thread, so the result and the listener call come from that
     * background thread.
     */
    void refreshFromBle() {
        Logger.debug(TAG, "updateBleConnectionStatusFromCurrentBleConnection");

        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if(BleConnector.isConnected()) {
                            updateBleState(BleState.CONNECTED);
                        } else {
                            updateBleState(BleState.DISCONNECTED);
                        }
                    }
                });
        t.start();
    }

    /**
     * Mirror of updateBleState: a lost poster link still counts as connected while Bluetooth is
     * connected.
     */
    synchronized void onPosterConnectionChanged(boolean connected) {
        if(connected) {
            posterState = PosterState.CONNECTED;
            connectionState = ConnectionState.CONNECTED;
        } else {
            posterState = PosterState.DISCONNECTED;
            if(bleState != BleState.CONNECTED) {
                connectionState = ConnectionState.DISCONNECTED;
            } else {
                connectionState = ConnectionState.CONNECTED;
            }
        }

        if(listener != null){
            listener.onStatusChanged();
        }
    }

    @Override
    public void onConnected(BleDevice device) {
        Logger.debug(TAG, "onConnected");
        updateBleState(BleState.CONNECTED);
    }

    @Override
    public void onConnectionFailed(BleDevice device, BleError e) {
        // Connection start, failure and ready events are only logged; no state changes.
        Logger.debug(TAG, "onConnectionFailed");
    }

    @Override
    public void onConnectionStart(BleDevice device) {
        Logger.debug(TAG, "onConnectionStart");
    }

    @Override
    public void onDisconnected(BleDevice device) {
        Logger.debug(TAG, "onDisconnected");
        updateBleState(BleState.DISCONNECTED);
    }

    @Override
    public void onReady(BleDevice device) {
        Logger.debug(TAG, "onReady");
    }
}
