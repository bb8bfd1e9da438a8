/*
 * Listener contract whose one callback receives the BleError of a failed operation.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import java.util.EventListener;

public interface BleEventListenerIfc extends EventListener {
    void onFailed(BleError error);
}
