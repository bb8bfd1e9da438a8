/*
 * Gets the map of distributed poster ids to tags from the connected device and passes it to a
 * TagInfoListener on the UI thread. getDistributedPosterInfo tries a Wi-Fi PosterCoordinator
 * connection first when wireless display is usable and falls back to a BLE request. The BLE result
 * arrives in the callback set up by the constructor. Both paths end in deliverTags, which parses
 * the JSON list and drops entries with empty tags; a BLE error passes null to the listener
 * instead.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;

import app.ble.BleCommandHandler;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;
import device.state.WirelessDisplayState;

import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.ts.lspxp1.poster.common.json.DistributedPosterIdAndTag;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.models.DistributedPosterTagList;

public class DistributedPosterTagLoader {
    private final Activity activity;
    private final BleCommandHandler bleManager;
    /**
     * Kept across calls and rebuilt by ensureConnected when it is null or closed.
     */
    private PosterCoordinator coordinator;
    private TagInfoListener listener;

    /**
     * Returns false without Wi-Fi, and also when no coordinator exists because no device address
     * is stored or connect returned null.
     */
    private boolean ensureConnected() {
        if (!WifiMonitor.isWifiConnected(activity)) {
            return false;
        }
        if (coordinator == null || coordinator.isClosed()) {
            final String bdAddress = DeviceAddressStore.getDeviceAddress(activity);
            if (!TextUtils.isEmpty(bdAddress)) {
                coordinator = PosterCoordinator.connect(bdAddress, AppHelper.isAtLeastVersion2(activity));
            }
        }
        return coordinator != null;
    }

    /**
     * A failed connection, a null list or any exception gives false, which makes the caller fall
     * back to BLE.
     */
    private boolean loadTags() {
        if (!ensureConnected()) {
            return false;
        }
        try {
            DistributedPosterTagList list = coordinator.getDistributedPosterTags();
            if (list != null) {
                deliverTags(list);
                return true;
            }
        } catch (Exception ignore) {
            // just return false
        }
        return false;
    }

    private void deliverTags(DistributedPosterTagList tagList) {
        final Map<String, String> distributedTagMap = new HashMap<>();
        DistributedPosterIdAndTag[] poInfos = new Gson().fromJson(tagList.list, DistributedPosterIdAndTag[].class);
        for (DistributedPosterIdAndTag poi : poInfos) {
            // Entries with a null or empty tag are skipped; for a repeated id the later tag wins.
            if (! TextUtils.isEmpty(poi.tag)) {
                distributedTagMap.put(poi.id, poi.tag);
            }
        }
        // With no listener the map is built and then discarded.
        if (listener != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onNoticeDistributedPosterInfo(distributedTagMap);
                }
            });
        }
    }

    public DistributedPosterTagLoader(@NonNull Activity activity, TagInfoListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.bleManager = new BleCommandHandler(activity);
        this.bleManager.setCallback(new BleCommandHandler.BleCallback() {
            @Override
            public void onNotifyBleError(BleCommandType command, BleError error) {
                if (DistributedPosterTagLoader.this.listener != null) {
                    DistributedPosterTagLoader.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Null tells the listener the request failed, unlike an empty map,
                            // which means no poster has a tag.
                            DistributedPosterTagLoader.this.listener.onNoticeDistributedPosterInfo(null);
                        }
                    });
                }
            }

            @Override
            public void onNotifyBleResult(BleCommandType command, Object result, boolean cancel) {
                // Only the tag request result is handled; the cancel flag is not checked.
                switch (command) {
                    case POSTER_DISTRIBUTED_TAGS_GET:
                        deliverTags((DistributedPosterTagList) result);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void getDistributedPosterInfo() {
        // Wi-Fi経由で取得できない場合はBLEで取得する
        if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !loadTags()) {
            this.bleManager.requestDistributedPosterTags();
        }
    }

    /**
     * Receives null after a BLE error; otherwise a map from id to a non-empty tag.
     */
    public interface TagInfoListener {
        void onNoticeDistributedPosterInfo(Map<String,String> tagMap);
    }

}
