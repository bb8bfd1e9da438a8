/*
 * Bridges a BLE control layer and app-side listeners. connect stores the target as a BleDevice,
 * tells every registered listener that the attempt started, then blocks in BleControl.connectSync
 * with one shared event listener. That event listener turns each BluetoothDevice callback into a
 * BleDevice, stores it as currentDevice and passes the event to all registered listeners. All
 * state is static and shared across the process, and each read or write of the listener map and
 * currentDevice happens under one lock object.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs.internal;

import android.bluetooth.BluetoothDevice;

import app.log.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleConnectParam;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleConnectionEventListener;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleControl;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnectionListener;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

public class BleConnectorImpl {
    /**
     * Guards both the listener map and currentDevice; callbacks call listeners while holding it,
     * so a slow listener delays registration and later events.
     */
    private static final Object lock = new Object();
    /**
     * Keyed by a caller-chosen string, so registering again with the same key replaces the earlier
     * listener; HashMap gives no defined delivery order.
     */
    private static HashMap<String, BleConnectionListener> listeners = new HashMap<>();

    /**
     * Written by connect, onReady and onConnected; onDisconnected and onFailed report whatever was
     * stored last, which is null if nothing has been stored yet.
     */
    private static BleDevice currentDevice; // ターゲットはMax1台しかない想定
    private static BleConnectionEventListener eventListener = new BleConnectionEventListener() {
        @Override
        public void onReady(BluetoothDevice device) {
            synchronized (lock) {
                // BluetoothDeviceはそのまま渡さず、BleDeviceに変換して通知する
                if (device != null) {
                    currentDevice = new BleDevice(device.getAddress(), device.getName());
                    for (Map.Entry<String, BleConnectionListener> entry : listeners.entrySet()) {
                        entry.getValue().onReady(currentDevice);
                    }
                } else {
                    // With no device to convert, the failure is reported against the previously
                    // stored currentDevice.
                    Logger.error("BleConnector", "device is null @ onReady");
                    for (Map.Entry<String, BleConnectionListener> entry : listeners.entrySet()) {
                        entry.getValue().onConnectionFailed(
                                currentDevice,
                                new BleError(BleError.BleErrorCode.UNKNOWN, "device is null @ onReady")
                        );
                    }
                }
            }
        }

        @Override
        public void onDisconnected() {
            synchronized (lock) {
                for (Map.Entry<String, BleConnectionListener> entry : listeners.entrySet()) {
                    entry.getValue().onDisconnected(currentDevice);
                }
            }
        }

        @Override
        public void onConnected(BluetoothDevice device) {
            synchronized (lock) {
                currentDevice = new BleDevice(device.getAddress(), device.getName());
                for (Map.Entry<String, BleConnectionListener> entry : listeners.entrySet()) {
                    entry.getValue().onConnected(currentDevice);
                }
            }
        }

        @Override
        public void onFailed(BleError reason) {
            synchronized (lock) {
                for (Map.Entry<String, BleConnectionListener> entry : listeners.entrySet()) {
                    entry.getValue().onConnectionFailed(currentDevice, reason);
                }
            }
        }
    };

    /**
     * 接続完了待ちをブロックする
     *
     * @param control BLE操作
     * @param device DUT（デバイス接続情報のModel
     */
    public static BleError connect(BleControl control, BleDevice device, boolean keepConnected) {
        // A null device is rejected before the lock is taken or any listener hears of the attempt.
        if (null == device) return new BleError(BleError.BleErrorCode.INVALID_ARGS, "device is null");

        synchronized (lock) {
            // Checks hasName because getName falls back to the address, which would otherwise be
            // stored as the name.
            currentDevice = new BleDevice(device.getAddress(), device.hasName() ? device.getName() : null);
            for (Map.Entry<String, BleConnectionListener> entry : listeners.entrySet()) {
                entry.getValue().onConnectionStart(currentDevice);
            }
        }
        // Runs outside the synchronized block, so callbacks delivered during the blocking wait can
        // still take the lock.
        return control.connectSync(
                new BleConnectParam(device.getAddress(), eventListener),
                keepConnected
        );
    }

    public static void setOnConnectionListener(String key, BleConnectionListener connectionListener) {
        synchronized (lock) {
            listeners.put(key, connectionListener);
        }
    }

    public static void removeOnConnectionListener(String key) {
        synchronized (lock) {
            listeners.remove(key);
        }
    }
}
