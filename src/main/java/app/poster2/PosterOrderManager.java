/*
 * Fetches and sets the poster slideshow playback order, trying a Wi-Fi PosterCoordinator first and
 * falling back to BleCommandHandler requests when wireless display is unavailable or the Wi-Fi
 * call fails. Each request runs on its own thread, remembered in getOrderThread or setOrderThread,
 * so a second request of the same kind is ignored until the handler's callback clears it. Wi-Fi
 * results are passed to the handler's notifyResult, and the callback forwards results and errors
 * to the listener on the activity's UI thread.
 */
package app.poster2;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import app.ble.BleCommandDefs.BleCommandType;
import app.ble.BleCommandHandler;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;
import device.state.WirelessDisplayState;

import java.io.IOException;

import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.models.PosterPlaybackOrder;

/**
 * PosterのOrder選択画面にて取得/設定を取り扱うクラスです。
 */
class PosterOrderManager {
    private final Activity activity;
    private final BleCommandHandler bleController;
    private PosterCoordinator coordinator;
    private String connectionAddress;
    /**
     * Non-null while a request of that type is outstanding; cleared only by clearThread from the
     * handler callback, not when the thread itself ends.
     */
    private Thread getOrderThread, setOrderThread;

    interface Listener {
        void onNotifyPlaybackOrderInfo(BleCommandType c, String id);

        void onNotifyBleError(BleCommandType c);
    }

    private Listener listener;

    PosterOrderManager(FragmentActivity activity) {
        this.activity = activity;
        bleController = new BleCommandHandler(activity);
        bleController.setCallback(new BleCommandHandler.BleCallback() {
            @Override
            public void onNotifyBleResult(final BleCommandType c, final Object data, boolean wrote) {
                // The thread field is cleared before the listener runs, so the listener may start
                // a new request of the same type right away; with no listener set, the result is
                // dropped but the field is still cleared.
                clearThread(c);
                if (listener != null) {
                    PosterOrderManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNotifyPlaybackOrderInfo(c, (String) data);
                        }
                    });
                }
            }

            @Override
            public void onNotifyBleError(final BleCommandType c, BleError e) {
                clearThread(c);
                if (listener != null) {
                    PosterOrderManager.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onNotifyBleError(c);
                        }
                    });
                }
            }
        });
    }

    /**
     * Falls back to asking for the order over BLE; the answer or error arrives later through the
     * callback.
     */
    private void reportFailure() {
        bleController.requestPlaybackOrder();
    }

    private boolean connectCoordinator() {
        if (!WifiMonitor.isWifiConnected(activity) || !DeviceAddressStore.hasDeviceAddress(activity)) {
            return false;
        }
        String coordinatorAddress = DeviceAddressStore.getDeviceAddress(activity);
        if (TextUtils.isEmpty(coordinatorAddress)) {
            // deviceが設定されていないため、通信できない
            return false;
        }
        // Reconnects when there is no coordinator, it is closed, or the stored device address
        // differs from the one it was opened for.
        if (coordinator == null || coordinator.isClosed() || !coordinatorAddress.equals(connectionAddress)) {
            coordinator = PosterCoordinator.connect(coordinatorAddress, AppHelper.isAtLeastVersion2(activity));
            connectionAddress = coordinatorAddress;
        }


        return coordinator != null;
    }

    /**
     * 再生順の取得を行う
     */
    private synchronized boolean fetchPlaybackOrder() {
        // Synchronized with setPlaybackOrder on this manager, so a fetch and a set never use the
        // coordinator at the same time. A null reply or IOException returns false, which makes the
        // caller fall back to BLE.
        if (!connectCoordinator()) {
            return false;
        }
        try {
            PosterPlaybackOrder posterPlaybackOrder = coordinator.getPosterSlideshowPlaybackOrder();
            if (posterPlaybackOrder == null) {
                return false;
            }
            bleController.notifyResult(BleCommandType.POSTER_PLAYBACK_ORDER_GET, posterPlaybackOrder.getValue());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void clearThread(BleCommandType command) {
        switch (command) {
            case POSTER_PLAYBACK_ORDER_GET:
                getOrderThread = null;
                break;
            case POSTER_PLAYBACK_ORDER_SET:
                setOrderThread = null;
                break;
        }
    }

    private void reportOrderFailure(PlaybackOrder order) {
        bleController.setPlaybackOrder(order);
    }

    /**
     * Same flow as fetchPlaybackOrder but sends the order; the value reported on is the one the
     * device returns, not the requested one.
     */
    private synchronized boolean setPlaybackOrder(PlaybackOrder order) {
        if (!connectCoordinator()) {
            return false;
        }
        try {
            PosterPlaybackOrder posterPlaybackOrder = coordinator.setPosterSlideshowPlaybackOrder(order);
            if (posterPlaybackOrder == null) {
                return false;
            }
            bleController.notifyResult(BleCommandType.POSTER_PLAYBACK_ORDER_SET, posterPlaybackOrder.getValue());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void requestPlaybackOrder() {
        // A call made while a fetch is outstanding gets no reply of its own; the caller relies on
        // the earlier request's answer.
        if (getOrderThread != null) {
            // 現在通信中なので何もしない。
            return;
        }
        getOrderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 再生順の取得
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !fetchPlaybackOrder()) {
                    reportFailure();
                }
            }
        });
        getOrderThread.start();
    }

    void setListener(Listener l) {
        listener = l;
    }

    void requestSetOrder(final PlaybackOrder order) {
        // As with fetches, a second set while one is outstanding is dropped, so its order is never
        // sent.
        if (setOrderThread != null) {
            // 現在通信中なので何もしない。
            return;
        }
        setOrderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // 再生順の設定
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !setPlaybackOrder(order)) {
                    reportOrderFailure(order);
                }
            }
        });
        setOrderThread.start();
    }
}
