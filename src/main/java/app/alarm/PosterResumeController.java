/*
 * Reads and writes the device's resume mode and reports results through ResumeModeListener. Each
 * request first tries the Wi-Fi PosterCoordinator path when wireless display is usable. It falls
 * back to a BLE command when that path is unavailable or fails. Requests run on one worker thread
 * at a time, and a request made while another is running is dropped. BLE results and errors arrive
 * on the BleCommandHandler callback. The listener must be set before reading or writing.
 */
package app.alarm;

import app.ble.BleCommandDefs.BleCommandType;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import app.ble.BleCommandHandler;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;

import device.state.WirelessDisplayState;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

class PosterResumeController {
    private final FragmentActivity activity;

    private String deviceAddress;
    private PosterCoordinator poster;
    private final BleCommandHandler bleManager;
    private ResumeModeListener listener;
    /**
     * Non-null while a request runs; the worker clears it when done.
     */
    private volatile Thread thread;
    /**
     * Records whether the latest request was a read, so onBleStatus can report which kind failed.
     * It is updated even when the request itself is dropped.
     */
    private boolean reading;

    PosterResumeController(FragmentActivity activity) {
        this.activity = activity;

        bleManager = new BleCommandHandler(activity);
        bleManager.setCallback(new BleCommandHandler.BleCallback() {
            @Override
            public void onNotifyBleResult(BleCommandType cmd, Object result, boolean isCache) {
                switch (cmd) {
                    // A GET and a SET both report the resulting mode the same way.
                    case POSTER_RESUME_MODE_GET:
                    case POSTER_RESUME_MODE_SET:
                        if (listener != null) {
                            listener.onModeReceived((Boolean) result);
                        }
                        break;
                }
            }

            @Override
            public void onNotifyBleError(BleCommandType cmd, BleError error) {
                switch (error.code) {
                    // NOT_ENABLE is reported as notEnable true; every other error code is reported
                    // as false.
                    case NOT_ENABLE:
                        if (listener != null) {
                            listener.onBleStatus(true, reading);
                        }
                        break;
                    default:
                        if (listener != null) {
                            listener.onBleStatus(false, reading);
                        }
                        break;
                }
            }
        });

        // Short timeouts for the Wi-Fi calls; setLongTimeout restores 30 seconds.
        RowSettingsAPI.setTimeout(3, 3, TimeUnit.SECONDS);

    }

    /**
     * Does nothing without Wi-Fi. It connects once, and an empty stored address leaves poster
     * null, which sends the caller to BLE.
     */
    private void connectPoster() {
        if (!WifiMonitor.isWifiConnected(activity)) {
            return;
        }
        if (poster == null) {
            deviceAddress = DeviceAddressStore.getDeviceAddress(activity);
            if (!TextUtils.isEmpty(deviceAddress)) {
                boolean compliant = AppHelper.isAtLeastVersion2(activity);
                poster = PosterCoordinator.connect(deviceAddress, compliant);
            }
        }
    }

    private void requestBleRead() {
        bleManager.requestResumeMode();
    }

    /**
     * Returns false when no connection exists. The caller then reads over BLE.
     */
    private boolean tryReadPosterInfo() {
        connectPoster();
        if (poster != null) {
            // The listener is not null-checked here, so setListener must be called before
            // readResumeMode.
            listener.onModeReceived(poster.getPosterResumeInfo());
            return true;
        }
        return false;
    }

    private void requestBleWrite(boolean resume) {
        bleManager.setPosterResumeMode2(resume);
    }

    /**
     * An IOException from the Wi-Fi write returns false, so the caller retries over BLE.
     */
    private boolean trySetPosterMode(boolean mode) {
        try {
            connectPoster();
            if (poster != null) {
                poster.setPosterResumeMode(mode);
                listener.onModeReceived(mode);
                return true;
            }
        } catch (IOException e) {
            // ignore
        }
        return false;
    }

    void setLongTimeout() {
        RowSettingsAPI.setTimeout(30, 30, TimeUnit.SECONDS);
    }
    void readResumeMode() {
        reading = true;
        if (thread != null) {
            return;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // BLE is used when wireless display is unusable or the Wi-Fi read had no
                // connection.
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !tryReadPosterInfo()) {
                    requestBleRead();
                }
                thread = null;
            }
        });
        thread.start();
    }

    void setListener(ResumeModeListener listener) {
        this.listener = listener;
    }

    void writeResumeMode(final boolean mode) {
        reading = false;

        if (thread != null) {
            return;
        }

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!WirelessDisplayState.canUseWirelessDisplay(activity) || !trySetPosterMode(mode)) {
                    requestBleWrite(mode);
                }
                thread = null;
            }
        });
        thread.start();
    }

    interface ResumeModeListener {
        void onModeReceived(boolean resumeSupport);

        void onBleStatus(boolean notEnable, boolean reading);
    }
}
