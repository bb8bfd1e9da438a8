/*
 * Bundles a target device address with the listener that receives connection, bond and failure
 * callbacks.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

public class BleConnectParam {
    public String address;
    public BleConnectionEventListener listener;

    public BleConnectParam(String address, BleConnectionEventListener listener) {
        this.address = address;
        this.listener = listener;
    }
}
