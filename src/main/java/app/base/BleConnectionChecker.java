package app.base;

import android.support.v4.app.FragmentActivity;

import app.ble.BleAccess;
import app.log.Logger;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

/**
 * Checks that the BLE connection to the selected device is up, connecting again when it is not.
 * {@link #check()} blocks, so it is run on a worker thread; the result is delivered on the main
 * thread.
 */
public class BleConnectionChecker {
    private static final String TAG = "BleConnectionChecker";

    public interface ResultListener {
        /**
         * @param success whether a connection is up after the check
         * @param changed whether the check had to connect again
         */
        void onNotifyResult(boolean success, boolean changed);
    }

    private final FragmentActivity activity;
    private ResultListener listener;

    public BleConnectionChecker(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void check() {
        boolean success;
        boolean changed = false;
        try {
            BleAccess.getConnectionOrThrow();
            success = true;
        } catch (BleError e) {
            Logger.debug(TAG, "not connected, connecting : " + e.getMessage());
            try {
                success = BleAccess.getConnection(activity) != null;
                changed = success;
            } catch (Exception e2) {
                Logger.error(TAG, "connect failed : " + e2.getMessage());
                success = false;
            }
        }
        final boolean result = success;
        final boolean reconnected = changed;
        if (listener != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onNotifyResult(result, reconnected);
                }
            });
        }
    }
}
