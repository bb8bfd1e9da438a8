/*
 * Deletes a distributed poster's photos, then its BGM, then updates its poster group, in that
 * order. Each step tries Wi-Fi through a lazily connected, reused PosterCoordinator when wireless
 * display is usable. If that is unavailable or fails, the step sends a BLE command instead and
 * returns false, which stops the current chain. The BLE result callback then resumes the chain
 * from the next step. Success and BLE errors reach the listener on the UI thread, and the success
 * signal comes either directly from the Wi-Fi group update or from the BLE group-update result.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import app.ble.BleCommandHandler;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;
import device.state.WirelessDisplayState;

import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;

/**
 * Wi-Fi経由、BLE経由での
 *  - コンテンツの削除
 *  - ポスターグループの更新
 *  を行う.
 *
 */
public class DistributedPosterDeleter {
    private final Activity activity;
    private final BleCommandHandler bleController;
    private final DeleteListener listener;

    private DistributedPoster poster;
    private PosterCoordinator coordinator;

    public interface DeleteListener {
        void onNoticeDeleteContentsSuccess();

        void onNotifyBleError(BleCommandType cmd, BleError error);
    }

    /**
     * BLEコマンドの結果を受け取るコールバックを設定する
     */
    public DistributedPosterDeleter(@NonNull Activity context, DeleteListener listener) {
        this.activity = context;
        this.listener = listener;
        this.bleController = new BleCommandHandler(context);
        this.bleController.setCallback(new BleCommandHandler.BleCallback() {

            @Override
            public void onNotifyBleError(final BleCommandType cmd, final BleError error) {
                // Errors are posted to the UI thread because the BLE callback may arrive on
                // another thread.
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onNotifyBleError(cmd, error);
                        }
                    });
                }
            }

            @Override
            public void onNotifyBleResult(BleCommandType cmd, Object result, boolean updateOnly) {

                // With no listener, BLE results are ignored, so a chain that fell back to BLE does
                // not continue.
                if (listener != null) {
                    switch (cmd) {
                        case POSTER_DISTRIBUTED_PHOTOS_DELETE:
                            // After BLE deletes the photos, the BGM step runs here, and the group
                            // is updated only if the BGM went over Wi-Fi; otherwise the BGM result
                            // case below continues the chain.
                            if (tryDeleteBgm()) {
                                updatePosterGroup();
                            }
                            break;
                        case POSTER_DISTRIBUTED_BGM_DELETE:
                            updatePosterGroup();
                            break;
                        case POSTER_DISTRIBUTED_GROUP_UPDATE:
                            notifyDeleteSuccess();
                            break;
                        default:
                            break;
                    }
                }
            }

        });
    }

    /**
     * コンテンツの削除.別スレッドで非同期に行う
     *
     */
    public void deleteContents(DistributedPoster poster) {

        // The poster is kept in a field because the BLE callbacks need its id later; a second call
        // replaces it for any chain still in progress.
        this.poster = poster;

        // The work runs on a new thread so this method returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!tryDeletePhotos()) {
                    return;
                }

                if (!tryDeleteBgm()) {
                    return;
                }

                updatePosterGroup();
            }
        }).start();
    }

    private boolean ensureConnected() {
        if (!WifiMonitor.isWifiConnected(activity)) {
            return false;
        }

        // The coordinator is reused while open and reconnected when missing or closed; with no
        // stored device address, no new connection is made.
        if (coordinator == null || coordinator.isClosed()) {
            final String deviceAddress = DeviceAddressStore.getDeviceAddress(activity);
            if (!TextUtils.isEmpty(deviceAddress)) {
                coordinator =
                        PosterCoordinator.connect(deviceAddress, AppHelper.isAtLeastVersion2(activity));
            }
        }

        return coordinator != null;
    }

    private boolean tryDeleteBgm() {
        // The method returns true only when the BGM was deleted over Wi-Fi; otherwise the BLE
        // command is sent and false stops the caller until the BLE result arrives.
        if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !deleteBgm()) {
            bleController.deletePosterBgm(poster.getId());
            return false;
        } else {
            return true;
        }
    }

    private boolean deleteBgm() {
        if (!ensureConnected()) {
            return false;
        }

        return coordinator.deleteDistributedPosterBGM(poster.getId());
    }

    /**
     * コンテンツの削除
     *
     */
    private boolean tryDeletePhotos() {
        // The method returns true only when Wi-Fi deletion succeeded; on false, the BLE delete is
        // already sent and its result continues the chain.
        if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !deletePhotos()) {
            bleController.deletePosterPhotos(poster.getId());
            return false;
        } else {
            return true;
        }
    }

    private boolean deletePhotos() {
        if (!ensureConnected()) {
            return false;
        }

        return coordinator.deleteDistributedPosterPhotos(poster.getId());
    }

    private void notifyDeleteSuccess() {
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onNoticeDeleteContentsSuccess();
                }
            });
        }
    }

    /**
     * ポスターグループの情報を更新する.
     *
     */
    private void updatePosterGroup() {
        // The group carries the poster id and, as its last argument, "deleted" for an expired
        // poster or an empty string otherwise, with every other argument empty, null or zero.
        PosterGroup group = new PosterGroup(poster.getId(), "", null, 0, null, 0, 0, null, (poster.isExpiredPoster()) ? "deleted" : "");
        // When the group update falls back to BLE, success is reported later by the
        // POSTER_DISTRIBUTED_GROUP_UPDATE result case.
        if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !sendPosterGroupUpdate(group)) {
            bleController.updatePosterGroup(group);
        }
    }

    private boolean sendPosterGroupUpdate(PosterGroup group) {
        if (!ensureConnected()) {
            return false;
        } else {
            boolean result = coordinator.updateDistributedPosterGroup(group);
            // On a Wi-Fi success the listener is notified here, because no BLE result will follow.
            if (result) {
                notifyDeleteSuccess();
            }

            return result;
        }
    }
}
