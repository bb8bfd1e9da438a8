/*
 * Declares the connection callbacks a listener gets for a BleDevice: start, connected, ready,
 * disconnected, and failure with its BleError.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

/**
 * Connection events that BleConnector passes to each registered listener.
 */
public interface BleConnectionListener {
    void onConnectionStart(BleDevice device);

    void onConnected(BleDevice device);

    void onReady(BleDevice device);

    void onDisconnected(BleDevice device);

    void onConnectionFailed(BleDevice device, BleError error);
}
