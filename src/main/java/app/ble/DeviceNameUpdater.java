/*
 * Reads the device's name over the LAN and, when it differs from the name of the selected BLE
 * device, renames that device and tells registered listeners. startUpdate runs fetchDeviceName and
 * then applyName on one background thread while holding the BleAccess read lock. It will not start
 * a second thread while one is running. Listeners live in a static list guarded by lock, which is
 * separate from the class monitor that guards updaterThread.
 */
package app.ble;

import android.content.Context;

import app.util.DeviceAddressStore;
import app.util.MessageFormatter;
import app.log.Logger;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;

import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;

public abstract class DeviceNameUpdater {

    private static LinkedList listeners = new LinkedList();
    private static final Object lock = new Object();
    private static Thread updaterThread;

    public interface NameListener {
        void onNameChanged(String str);
    }

    /**
     * Returns null instead of throwing for a missing context or endpoint, a blank host, a host
     * unreachable on port 1234, a host not on the same network, a blank device address, a failed
     * connect, or an IOException or BleError.
     */
    public static String fetchDeviceName(Context context) {
        try {
            if (context == null) {
                return null;
            }

            EndPoint deviceNetworkInfo = BleConnector.getIpNoException(context);
            if (deviceNetworkInfo == null) {
                return null;
            }

            // LAN経由でデバイスに接続できる場合のみ名前を取得
            if (MessageFormatter.isBlank(deviceNetworkInfo.host)
                    || !DeviceAddressStore.isReachable(deviceNetworkInfo.host, 1234)) {
                return null;
            }

            if (!DeviceAddressStore.isHostOnSameNetwork(context, deviceNetworkInfo.host)) {
                return null;
            }

            String url = DeviceAddressStore.getDeviceAddress(context);
            if (MessageFormatter.isBlank(url)) {
                return null;
            }

            Logger.debug("DeviceNameUpdater", "connect : " + deviceNetworkInfo.host);
            DeviceController controller = DeviceController.connect(url);
            if (controller == null) {
                return null;
            }

            String deviceName = controller.getName();
            Logger.debug("DeviceNameUpdater", "getName : " + deviceName);

            return deviceName;
        } catch (IOException | BleError e) {
            return null;
        }
    }

    /**
     * Calls each listener on the calling thread while holding lock, so add and remove calls from
     * other threads wait until every listener returns.
     */
    private static void notifyNameChanged(String newName) {
        synchronized (lock) {
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                ((NameListener) it.next()).onNameChanged(newName);
            }
        }
    }

    public static void removeListener(NameListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    /**
     * Removing first means a listener added twice is held only once and moves to the end of the
     * notification order.
     */
    public static void addListener(NameListener listener) {
        synchronized (lock) {
            // 重複登録を回避
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    /**
     * Synchronized on the class so the null check and assignment of updaterThread cannot
     * interleave; a call made while an update is running does nothing.
     */
    public static synchronized void startUpdate(Context context) {
        if (updaterThread != null) {
            return;
        }
        updaterThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Lock lock = BleAccess.getReadLock();
                try {
                    lock.lock();
                    String newName = fetchDeviceName(context);
                    if (!MessageFormatter.isBlank(newName)) {
                        applyName(context, newName);
                    }
                } catch (IllegalArgumentException e) {
                } finally {
                    // Clearing the field under the same class monitor lets a later startUpdate
                    // create a fresh thread.
                    synchronized (DeviceNameUpdater.class) {
                        updaterThread = null;
                    }
                    lock.unlock();
                }
            }
        });
        updaterThread.start();
    }

    /**
     * Renames and notifies only when MessageFormatter.isSame finds the names different; a BleError
     * while reading or renaming gives null and no notification.
     */
    private static String applyName(Context context, String newName) {
        try {
            String currentName = BleAccess.getSelectedDevice(context).getName();
            if (!MessageFormatter.isSame(newName, currentName)) {
                BleAccess.renameBle(context, newName);
                notifyNameChanged(newName);
            }
            return newName;
        } catch (BleError e) {
            return null;
        }
    }
}
