/*
 * Holds one process-wide BluetoothGattCallback that logs each GATT event and forwards it to two
 * statically registered receivers. A BleGattConnector handles connection, service discovery, RSSI
 * and descriptor events. A BleReadWriteListener handles characteristic reads, writes,
 * notifications, disconnects and descriptor writes. setGattConnector and setReadWriteListener
 * should run before the callback from getCallback receives events, since several handlers call the
 * receivers without a null check. All state is static, so replacing a receiver affects every
 * connection that uses this callback.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;

/**
 * GATT settings and callbacks.
 */
class BleGattCallback {
    private static final String tag = BleGattCallback.class.getName();

    private static BleGattConnector gattConnector;
    private static BleReadWriteListener readWriteListener;
    private static BleGattCallback instance = new BleGattCallback();
    /**
     * Each handler first calls the superclass and logs the device name, or "null" when the device
     * is absent, before forwarding.
     */
    private static BluetoothGattCallback callback = new BluetoothGattCallback(){

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Builds a space-separated list of signed decimal byte values for the log only; for
            // example, bytes 0x01 and 0xFF give "1 -1 ".
            byte[] data = characteristic.getValue();
            String dataStr = "";
            for (byte aData : data) {
                dataStr += String.valueOf((int) aData) + " ";
            }
            BleLog.d(tag, String.format("onCharacteristicChanged[%s][%s][%s]", (gatt.getDevice() != null) ? gatt.getDevice().getName() : "null", characteristic.getUuid(), dataStr));
            // Notifications go straight to the read/write listener, which must already be
            // registered.
            readWriteListener.onNotify(characteristic);
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            BleLog.d(tag, String.format("onCharacteristicRead[%s/%s/status:%d]", (gatt.getDevice() != null) ? gatt.getDevice().getName() : "null", characteristic.getUuid(), status));
            // Read and write results are dropped, apart from the log line, while no read/write
            // listener is set.
            if (null==readWriteListener) {
                return;
            }
            readWriteListener.onRead(characteristic, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            BleLog.d(tag, String.format("onCharacteristicWrite[%s/%s/status:%d]", (gatt.getDevice() != null) ? gatt.getDevice().getName() : "null", characteristic.getUuid(), status));
            if (null==readWriteListener) {
                return;
            }
            readWriteListener.onWrite(characteristic, status);
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            BleLog.d(tag, String.format("onConnectionStateChange[%s/newState:%d/status:%d]", (gatt.getDevice() != null) ? gatt.getDevice().getName() : "null", newState, status));
            if (null==gattConnector) {
                return;
            }
            // Only CONNECTED and DISCONNECTED are acted on; on disconnect the connector is told
            // first, then the read/write listener.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                gattConnector.onConnected(gatt, status);
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                gattConnector.onDisconnected(gatt, status);
                readWriteListener.onDisconnected(gatt, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor,status);
            BleLog.d(tag, String.format("onDescriptorWrite[%s/%s/status:%d]",(gatt.getDevice() != null) ? gatt.getDevice().getName() : "null", descriptor.getUuid(), status));
            // Descriptor writes reach both receivers, the read/write listener first and the
            // connector second.
            readWriteListener.onDescriptorWrite(gatt, descriptor, status);
            gattConnector.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            gattConnector.onReadRssi(rssi);
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt,status);
            gattConnector.onServicesDiscovered(gatt,status);
        }
    };

    /**
     * The setters replace the shared receivers for all events that arrive afterwards.
     */
    protected static void setGattConnector(BleGattConnector connector) {
        gattConnector = connector;
    }
    protected static void setReadWriteListener(BleReadWriteListener listener) {
        readWriteListener = listener;
    }
    private BleGattCallback(){
        //Singleton
    }
    public static BluetoothGattCallback getCallback(){
        return callback;
    }
}
