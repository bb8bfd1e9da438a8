/*
 * Base for poster screens that reach the projector over Wi-Fi. A Handler created in onCreate turns
 * message codes posted from worker threads into calls on its own thread: 1 shows an error dialog,
 * 3 and 4 report a failed load (4 first passes its text to onMessage), and 5 reports loaded data.
 * loadContentsAsync opens or reuses a PosterCoordinator on a new thread, calls the load hooks
 * there, then posts code 5. The fragment is a BleService listener from onStart to onStop and
 * reloads device and connection state on start and on device selection.
 */
package app.poster2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.ble.BaseFragment;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.WifiMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;

public abstract class PosterBaseFragment extends BaseFragment implements BleService.ProjectorListener{
    private static final String logTag = "l.f";


    /**
     * Created in onCreate, so sendDataLoaded and sendErrorMessage must not run before that.
     */
    protected Handler handler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the looper of the thread running onCreate, so handleMessage and the
        // hooks it calls run on that thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        DialogHelper.showSimpleMessage(getActivity(), getString(R.string.error_setting), (String) msg.obj);
                        break;
                    case 3:
                        onLoadFailed();
                        break;
                    case 4:
                        String errMsg = (String) msg.obj;
                        onMessage(errMsg);
                        onLoadFailed();
                        break;
                    case 5:
                        onDataLoaded();
                        break;
                    default:
                        break;
                }
            }
        };
    }
    @Override
    protected String getLogTag() {
        return logTag;
    }



    @Override
    public void notifyPower(boolean isPower) {

    }

    @Override
    public void notifyVolume(PropertyInt targetVolume) {

    }

    @Override
    public void notifyMode(NetworkTopology topology) {

    }

    @Override
    public void notifyWeatherUpdateInterval() {

    }

    @Override
    protected void onDeviceSelected(BleDevice selectedDevice) {
        super.onDeviceSelected(selectedDevice);
        reload();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registers under getLogTag(), and onStop removes by the same key, so a subclass
        // overriding getLogTag changes both.
        BleService.addListener(getLogTag(), this);
        reload();
    }
    @Override
    public void onStop() {
        super.onStop();
        BleService.removeListener(getLogTag());
    }
    /**
     * Reused across loads while it stays open and the stored device address is unchanged.
     */
    private PosterCoordinator coordinator;
    private String connectionAddress;
    /**
     * Returns false without connecting when Wi-Fi is down or no device address is stored. A new
     * coordinator replaces the cached one when there is none, it is closed, or the address has
     * changed; the result is true only if connect returned non-null.
     */
    private boolean connectCoordinator() {
        if (!WifiMonitor.isWifiConnected(getActivity()) || !DeviceAddressStore.hasDeviceAddress(getActivity())) {
            return false;
        }
        String coordinatorAddress = DeviceAddressStore.getDeviceAddress(getActivity());
        if (TextUtils.isEmpty(coordinatorAddress)) {
            // deviceが設定されていないため、通信できない
            return false;
        }
        if (coordinator == null || coordinator.isClosed() || !coordinatorAddress.equals(connectionAddress)) {
            coordinator = PosterCoordinator.connect(coordinatorAddress, AppHelper.isAtLeastVersion2(getActivity()));
            connectionAddress = coordinatorAddress;
        }


        return coordinator != null;
    }

    private void reload(){
        updateDeviceState();
        updateConnectionState();
    }
    protected void onDataLoaded() {

    }

    protected void onLoadFailed() {

    }

    protected void onContentsLoaded(List contents) {
    }

    protected void onStorageStateLoaded(SettingsStorage storageState) {
    }

    @Override
    public boolean tryLockConnection(boolean skipCooldown) {
        return true;
    }

    @Override
    public void unlockConnection() {
    }
    // id: 1 = スライドショー, 2 = BGM, 3 = ストレージ状態
    protected void loadContentsAsync(final int id) {
        // The load hooks run on this worker thread, not on the handler's thread, so subclasses
        // must post any UI work themselves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed connection is thrown as IOException so it lands in the same catch
                    // as read errors and still reaches the finally block.
                    if (!connectCoordinator()) {
                        throw new IOException("PosterCoordinator.connect() failed");
                    }
                    if (id == 2) {
                        String[] contents = coordinator.getContentsListForSlideshow();
                        List bgmContentList = new ArrayList<>(Arrays.asList(contents));
                        Log.d("PosterBGM", "bgmContents = " + bgmContentList);
                        onContentsLoaded(bgmContentList);
                    } else if (id == 1) {
                        String[] contents = coordinator.getContentsListForSlideshow();
                        List posterContentList = new ArrayList<>(Arrays.asList(contents));
                        Log.d("PosterSlideshow", "slideshowContents = " + posterContentList);
                        onContentsLoaded(posterContentList);
                    } else if (id == 3) {
                        // Errors while reading storage state are printed and swallowed, and
                        // storage loads post no data-loaded message.
                        try {
                            onStorageStateLoaded(coordinator.getSlideshowStorageState());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Slideshow and BGM loads always post code 5, even after a failure, so
                    // onDataLoaded also fires when onContentsLoaded was never called.
                    if (id == 2 || id == 1) {
                        sendDataLoaded();
                    }
                }
            }
        }).start();
    }

    protected String getProjectorNotFoundMessage() {
        return getString(R.string.error_dialog_not_found_projector, getString(R.string.name_product));
    }

    protected String getHdmiErrorMessage() {
        return getString(R.string.error_dialog_cant_setting_because_hdmi_or_miracast, getString(R.string.name_hdmi));
    }

    /**
     * Fragmentが生きていたときのみ安全にStringを呼ぶ
     */
    protected String getStringSafely(int resId) {
        // Returns "" when getString throws IllegalStateException, as it does once the fragment is
        // detached.
        String sd = "";
        try {
            sd = getString(resId);
        } catch (IllegalStateException e) {
            // Fragmentが死んでいるときは何もしてはいけない。
        }
        return sd;
    }

    protected void sendDataLoaded() {
        Message message = handler.obtainMessage();
        message.what = 5;
        handler.sendMessage(message);
    }

    protected void onMessage(String msg) {

    }

    protected void sendErrorMessage(String msg) {
        // Null or empty text posts nothing, so no empty error dialog appears.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = msg;
        handler.sendMessage(message);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending error dialogs (code 1) and failure messages (code 4) are dropped on pause; codes
        // 3 and 5 are still delivered.
        handler.removeMessages(1);
        handler.removeMessages(4);
    }

}
