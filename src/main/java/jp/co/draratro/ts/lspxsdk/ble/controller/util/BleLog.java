package jp.co.draratro.ts.lspxsdk.ble.controller.util;

import android.util.Log;

/**
 * Log output of the BLE layer; calls without a tag are written under "BLE".
 */
public class BleLog {
    private static final String TAG = "BLE";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
