/*
 * Callbacks for GATT events, registered through BleGattCallback.setReadWriteListener; each int
 * status is an Android GATT status code such as BluetoothGatt.GATT_SUCCESS.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface BleReadWriteListener {
    void onDisconnected(BluetoothGatt gatt, int status);
    void onNotify(BluetoothGattCharacteristic characteristic);
    void onRead(BluetoothGattCharacteristic characteristic, int status);
    void onWrite(BluetoothGattCharacteristic characteristic, int status);
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

}
