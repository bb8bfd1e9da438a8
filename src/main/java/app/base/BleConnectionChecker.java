package app.base;

import android.support.v4.app.FragmentActivity;

import app.ble.BleAccess;

import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

/**
 * Checks that the selected projector can be reached over BLE, connecting to it when the current
 * connection is missing or belongs to another device, and reports the outcome on the UI thread.
 */
public class BleConnectionChecker {

    private final FragmentActivity activity;

    private ResultListener listener;

    public interface ResultListener {

        /**
         * @param success the selected device is connected
         * @param changed a new connection had to be made for it
         */
        void onNotifyResult(boolean success, boolean changed);
    }

    public BleConnectionChecker(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Blocking: run it off the UI thread.
     */
    public void check() {
        boolean success = false;
        boolean changed = false;
        try {
            BleDevice device = BleAccess.getSelectedDevice(activity);
            BleConnection current = BleConnector.getCurrentConnection();
            changed = current == null || !device.equals(current.getDevice());
            // getConnection throws the BleError of a failed connect undeclared.
            success = BleAccess.getConnection(activity) != null;
        } catch (Exception e) {
            success = false;
        }
        final boolean result = success;
        final boolean connected = changed;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNotifyResult(result, connected);
                }
            }
        });
    }
}
