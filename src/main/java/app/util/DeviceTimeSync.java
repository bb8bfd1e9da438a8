package app.util;

import android.content.Context;

import java.io.IOException;
import java.util.TimeZone;

import app.log.Logger;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.SystemTimeStamp;

/**
 * Sets the projector's clock (clock posters, on/off timers) to this phone's local time.
 */
public abstract class DeviceTimeSync {

    private static final String TAG = "DeviceTimeSync";

    private static final int LAN_TIMEOUT_MS = 3000;

    /**
     * The projector keeps its clock in "GMT+0", so the local wall-clock time is sent as if it were
     * UTC: Unix seconds plus the zone offset.
     */
    public static long currentUnixSeconds() {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / 1000L;
    }

    /**
     * Sets the clock over the LAN (web API) when tryLan is set and the saved projector address
     * answers, otherwise through the web API pass-through of the given BLE connection.
     *
     * @throws BleError when the BLE path fails
     */
    public static void syncTimeViaConnection(Context context, boolean tryLan, BleConnection connection) throws BleError {
        long time = currentUnixSeconds();
        if (tryLan && DeviceAddressStore.isReachable(context, LAN_TIMEOUT_MS)) {
            try {
                if (DeviceController.connect(DeviceAddressStore.getDeviceAddress(context)).setLocalTime(time) >= 0) {
                    return;
                }
            } catch (IOException e) {
                Logger.debug(TAG, "LAN time sync failed: " + e);
            }
        }
        if (connection == null) {
            throw new BleError(BleError.BleErrorCode.NOT_PAIRED);
        }
        connection.getWebApiPassThroghtIfs().setTime(time);
    }

    /**
     * As syncTimeViaConnection with the current BLE connection; failures are only logged.
     */
    public static void syncLocalTime(Context context, boolean tryLan) {
        try {
            syncTimeViaConnection(context, tryLan, BleConnector.getCurrentConnection());
        } catch (BleError e) {
            Logger.error(TAG, "Sync localtime failed: " + e);
        }
    }

    /**
     * The projector's system timestamp (time since it started) is saved whenever a device is
     * selected. A smaller one now means it has restarted since and its clock, which the on/off
     * timers run on, may be wrong: the time is set again. Nothing saved yet counts as stale too.
     */
    public static void syncAlarmsIfStale(Context context) {
        BleConnection connection = BleConnector.getCurrentConnection();
        if (connection == null) {
            return;
        }
        try {
            SystemTimeStamp stamp = connection.getPairingIfs().getSystemTimeStamp();
            if (stamp == null) {
                return;
            }
            int saved = Prefs.getInt2(context, "system_timestamp", -1);
            if (saved < 0 || stamp.combined < saved) {
                syncTimeViaConnection(context, true, connection);
            }
            Prefs.putInt(context, "system_timestamp", stamp.combined);
        } catch (BleError e) {
            Logger.error(TAG, "Sync alarms failed: " + e);
        }
    }
}
