/*
 * Callbacks for one connection's lifecycle: connected, ready, disconnected, and failure, which it
 * redeclares from the base listener.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothDevice;

public interface BleConnectionEventListener extends BleEventListenerIfc {
    void onConnected(BluetoothDevice device);
    void onReady(BluetoothDevice device);
    void onDisconnected();

    @Override
    void onFailed(BleError error);
}
