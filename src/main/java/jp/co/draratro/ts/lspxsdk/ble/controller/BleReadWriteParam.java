/*
 * Holds one request to read or write a device characteristic: its UUID, an optional value to write
 * and the listener for the outcome; the two-argument constructor leaves value null.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import java.util.UUID;

/**
 * BLEからDeviceへのReadWriteをおこなうリクエスト
 */
public class BleReadWriteParam {

    public UUID characteristic;
    public Object value;
    public BleRemoteControlEventListener listener;

    public BleReadWriteParam(UUID characteristic, Object value, BleRemoteControlEventListener listener) {
        this.characteristic = characteristic;
        this.value = value;
        this.listener = listener;
    }

    public BleReadWriteParam(UUID characteristic, BleRemoteControlEventListener listener) {
        this(characteristic, null, listener);
    }
}
