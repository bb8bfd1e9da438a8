/*
 * Callbacks reporting a scan timeout, each discovered device with its identifiers and signal
 * strength, connection stages by MAC, and failures with error details.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

public interface BleControllerConnectionListener {
    void onScanTimedOut();

    void onDiscovered(String mac, String uid, int rssi);

    void onConnected(String mac);

    void onReady(String mac);

    void onDisconnected(String mac);

    void onConnectionFailed(int errorCode, String msg, String operation, String solution, String reason);
}
