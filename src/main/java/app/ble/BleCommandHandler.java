/*
 * Queues BLE device commands and runs them one at a time on a background HandlerThread, reporting
 * results and errors to a single BleCallback. Each public method posts a Message: what holds the
 * command id, arg1 and arg2 hold the posting time split in two, and obj holds any argument.
 * Setters also store their value in commandQueue, which the worker reads back before running. The
 * worker cancels messages that are too old, marked PENDING by commandQueue, or older than a device
 * switch. It calls the SDK through a BleConnection, retries some connection failures, then may
 * disconnect, while dispatchResult keeps BleCache current for cached replays.
 */
package app.ble;

import static jp.co.draratro.ts.lspxsdk.ble.controller.BleError.BleErrorCode.CANCELED;
import static jp.co.draratro.ts.lspxsdk.ble.controller.BleError.BleErrorCode.CONNECTION_FAILED;
import static jp.co.draratro.ts.lspxsdk.ble.controller.BleError.BleErrorCode.LOW_LAYER_UNKNOWN;
import static jp.co.draratro.ts.lspxsdk.ble.controller.BleError.BleErrorCode.NOT_CONNECTED;
import static jp.co.draratro.ts.lspxsdk.ble.controller.BleError.BleErrorCode.SUSPECT_DEAD_BLE;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Date;

import app.log.Logger;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.StringUtil;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureMode;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.ProjectionDirection;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;

/**
 * バッググラウンドでBLEに対して操作を実行するHandler
 */
public class BleCommandHandler {

    /**
     * Used for string lookup, BleCache removal, device selection and the Application object. It
     * may be null: then no lifecycle hook is installed and the disconnect after each message is
     * skipped.
     */
    private final Activity activity;
    /**
     * Bound to the looper of the one HandlerThread made in createHandler, so commands run serially
     * on that thread in the order they were posted.
     */
    private final Handler handler;

    /**
     * Works out to 5, since ceil(2.5 + 2.0) = ceil(4.5) = 5.
     */
    private static  final int RETRY_LIMIT = (int) Math.ceil(2.5 + 2.0);
    /**
     * Works out to 8: (5 * 3.0) / 2.0 = 7.5, rounded up by Math.ceil.
     */
    private static final int DEAD_BLE_THRESHOLD = (int) Math.ceil((RETRY_LIMIT * 3.0) / 2.0);

    /**
     * スレッドセーフのための同期用オブジェクト
     */
    private final Object lock = new Object();

    /**
     * 設定系コマンドで扱う値
     */
    private final ResponseCache commandQueue = new ResponseCache();

    /**
     * 現在実行中のコマンド
     */
    private BleCommandDefs.BleCommandType currentCommand;

    /**
     * Starts the worker thread at once. When an Activity is given, a callback registered on its
     * Application waits for that exact instance to be destroyed. It then unregisters itself and
     * quits the looper with quitSafely: messages already due still run and later ones are dropped.
     * With a null Activity, nothing in this class ever stops the thread.
     */
    public BleCommandHandler(Activity activity) {
        this.activity = activity;
        handler = createHandler();
        if (activity != null) {
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity a, Bundle b) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityResumed(Activity a) { }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                @Override public void onActivityDestroyed(Activity a) {
                    // Compared by identity because the callback is registered on the Application
                    // and fires for every Activity in the process, not only the one this handler
                    // was built with.
                    if (a == BleCommandHandler.this.activity) {
                        a.getApplication().unregisterActivityLifecycleCallbacks(this);
                        handler.getLooper().quitSafely();
                    }
                }
            });
        }
    }

    /**
     * コールバックを登録
     */
    public void setCallback(final BleCallback callback) {
        // Holds one listener at a time; a new call replaces the old one, and null stops all
        // notifications because dispatchResult and onCommandError both check for it before
        // calling.
        this.callback = callback;
    }

    private BleCallback callback = null;

    /**
     * updateOnly is true when requestCommand replays a value from BleCache and false for a command
     * that just ran or a notifyResult call. Results of executed commands arrive on the worker
     * thread; cached replays arrive on whichever thread called the request method.
     */
    public interface BleCallback {
        void onNotifyBleResult(BleCommandDefs.BleCommandType commandType, Object result, final boolean updateOnly);
        /**
         * For a message cancelled through the commandQueue PENDING marker, commandType is ON_ERROR
         * rather than the type that was posted.
         */
        void onNotifyBleError(BleCommandDefs.BleCommandType commandType, BleError result);
    }

    // get command

    public void requestMyId() {
        // Posted with no argument and no cached replay, so the callback hears only the fresh
        // device result.
        sendCommand(BleCommandDefs.BleCommandType.PAIRING_MY_ID_GET);
    }

    /**
     * Any cached poster group is reported first with updateOnly true, then the GET is posted so
     * the fresh value follows as a second notification.
     */
    public void requestPosterGroup() {
        requestCommand(BleCommandDefs.BleCommandType.POSTER_GROUP_GET, true);
    }

    public void requestPosterGroupList() {
        sendCommand(BleCommandDefs.BleCommandType.POSTER_GROUP_LIST_GET);
    }

    public void requestCreateSlideshow() {
        sendCommand(BleCommandDefs.BleCommandType.POSTER_GROUP_CREATE_SLIDESHOW);
    }

    public void requestPlaybackOrder() {
        sendCommand(BleCommandDefs.BleCommandType.POSTER_PLAYBACK_ORDER_GET);
    }

    public void requestControllers() {
        // Posts directly, so no cached value is replayed first; the PAIRING_CONTROLLERS_GET branch
        // in executeCommand does not read the message object.
        postCommand(BleCommandDefs.BleCommandType.PAIRING_CONTROLLERS_GET, true);
    }

    public void requestAppState() {
        // Passes false, so a cached app state is not reported first and only the fresh read
        // reaches the callback.
        requestCommand(BleCommandDefs.BleCommandType.SOC_APP_STATE_GET, false);
    }

    public void requestResumeMode() {
        requestCommand(BleCommandDefs.BleCommandType.POSTER_RESUME_MODE_GET, false);
    }

    /**
     * The value goes into commandQueue before the message is posted. The worker takes it back out
     * in handleMessage and uses it in place of msg.obj, so the put must come first or the worker
     * could run before it.
     */
    public void setPower2(boolean isPowerOn) {
        enqueueCommand(BleCommandDefs.BleCommandType.DEVICE_POWER_SET, isPowerOn);
        postCommand(BleCommandDefs.BleCommandType.DEVICE_POWER_SET, isPowerOn);
    }

    public void togglePower() {
        // The cached power state is replayed first only when no DEVICE_POWER_SET is running or
        // queued, so a value that a pending set will replace is not reported ahead of it. The GET
        // is posted either way.
        requestCommand(BleCommandDefs.BleCommandType.DEVICE_POWER_GET, !isPending(BleCommandDefs.BleCommandType.DEVICE_POWER_SET));
    }

    public void requestIpAddress() {
        postCommand(BleCommandDefs.BleCommandType.DEVICE_IP_GET, true);
    }

    public void requestWifiMac() {
        requestCommand(BleCommandDefs.BleCommandType.DEVICE_WIFI_MAC_GET, true);
    }

    public void requestWifi() {
        requestCommand(BleCommandDefs.BleCommandType.DEVICE_WIFI_GET, true);
    }

    public void requestBatteryLevel() {
        requestCommand(BleCommandDefs.BleCommandType.DEVICE_BATTERY_GET, true);
    }

    public void requestWakingHours() {
        sendCommand(BleCommandDefs.BleCommandType.DEVICE_SYSTEM_WAKING_HOURS_GET);
    }

    public void requestSystemLogData() {
        sendCommand(BleCommandDefs.BleCommandType.DEVICE_SYSTEM_LOG_DATA_GET);
    }

    public void toggleSocMode() {
        requestCommand(BleCommandDefs.BleCommandType.SOC_MODE_GET, !isPending(BleCommandDefs.BleCommandType.SOC_MODE_SET));
    }

    public void togglePictureMode() {
        // PICTURE_MODE_GET is not in cacheResult's list, so results of this command never fill the
        // cache entry that the replay reads.
        requestCommand(BleCommandDefs.BleCommandType.PICTURE_MODE_GET, !isPending(BleCommandDefs.BleCommandType.PICTURE_MODE_SET));
    }

    public void toggleTopology() {
        requestCommand(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET, !isPending(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_SET));
    }

    public void toggleNeedPinCode() {
        requestCommand(BleCommandDefs.BleCommandType.PAIRING_NEED_PIN_CODE_GET, !isPending(BleCommandDefs.BleCommandType.PAIRING_NEED_PIN_CODE_SET));
    }

    public void toggleVolume() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_SET));
    }

    public void toggleAutoDirection() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_DIRECTION_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_DIRECTION_SET));
    }

    public void toggleAutoFocus() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_FOCUS_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_FOCUS_SET));
    }

    public void toggleAutoLuminance() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_LUMINANCE_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_LUMINANCE_SET));
    }

    public void toggleDirection() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_DIRECTION_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_DIRECTION_SET));
    }

    public void toggleFocus() {
        // The focus value cached from this read is the base that setFocusRelative later adds its
        // step to.
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_SET));
    }

    public void toggleKeystone() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_SET));
    }

    public void toggleLuminance() {
        requestCommand(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_GET, !isPending(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_SET));
    }

    public void requestWivuStatus() {
        // In the worker this command uses getConnectionForced instead of ensureConnected.
        sendCommand(BleCommandDefs.BleCommandType.SOC_WIVU_STATUS_GET);
    }

    // set command

    public void setNeedPinCode2(boolean value) {
        enqueueCommand(BleCommandDefs.BleCommandType.PAIRING_NEED_PIN_CODE_SET, value);
        postCommand(BleCommandDefs.BleCommandType.PAIRING_NEED_PIN_CODE_SET, value);
    }

    public void setPlaybackOrder(PlaybackOrder value) {
        enqueueCommand(BleCommandDefs.BleCommandType.POSTER_PLAYBACK_ORDER_SET, value);
        postCommand(BleCommandDefs.BleCommandType.POSTER_PLAYBACK_ORDER_SET, value);
    }

    public void setPosterResumeMode2(final boolean value) {
        enqueueCommand(BleCommandDefs.BleCommandType.POSTER_RESUME_MODE_SET, value);
        postCommand(BleCommandDefs.BleCommandType.POSTER_RESUME_MODE_SET, value);
    }

    public void setAutoFocus2(boolean autoFocus) {
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_FOCUS_SET, autoFocus);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_FOCUS_SET, autoFocus);
    }

    public void setAutoDirection2(boolean isAutoDirection) {
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_DIRECTION_SET, isAutoDirection);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_DIRECTION_SET, isAutoDirection);
    }

    public void setAutoLuminance2(boolean isAutoLuminance) {
        // Both slots carry the same flag; executeCommand passes slot 0 and slot 1 as the two
        // arguments of setAutoLuminance and reports slot 1 of the reply.
        boolean[] values = new boolean[2];
        values[0] = isAutoLuminance;
        values[1] = isAutoLuminance;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_LUMINANCE_SET, values);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_AUTO_LUMINANCE_SET, values);
    }

    public void setSocMode(SocMode mode) {
        enqueueCommand(BleCommandDefs.BleCommandType.SOC_MODE_SET, mode);
        postCommand(BleCommandDefs.BleCommandType.SOC_MODE_SET, mode);
    }

    public void setDirection2(ProjectionDirection direction) {
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_DIRECTION_SET, direction);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_DIRECTION_SET, direction);
    }

    public void setNetworkTopology2(NetworkTopology topology) {
        enqueueCommand(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_SET, topology);
        postCommand(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_SET, topology);
    }

    public void setProjectorVolume(int volume) {
        // Boxed for commandQueue; the post gets the primitive, which autoboxes to an equal Integer
        // that the worker unboxes with an (int) cast.
        Integer value = volume;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_SET, value);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_SET, volume);
    }

    public void setProjectorVolumeRelative(int volume) {
        // The step is added to the cached PROJECTOR_VOLUME_GET value in the worker; if nothing is
        // cached yet the command fails with CANCELED and is not retried.
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_RELATIVE_SET, volume);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_RELATIVE_SET, volume);
    }

    public void setPosterGroup(PosterTheme.V10 posterThemeV) {
        // Posted without a commandQueue entry, so the worker runs with this object unless
        // commandQueue.take returns a value for POSTER_GROUP_SET.
        postCommand(BleCommandDefs.BleCommandType.POSTER_GROUP_SET, posterThemeV);
    }

    public void requestDistributedPosterTags() {
        sendCommand(BleCommandDefs.BleCommandType.POSTER_DISTRIBUTED_TAGS_GET);
    }

    public void updatePosterGroup(PosterGroup posterGroup) {
        // The PosterGroup travels as msg.obj and is cast back in the
        // POSTER_DISTRIBUTED_GROUP_UPDATE branch.
        postCommand(BleCommandDefs.BleCommandType.POSTER_DISTRIBUTED_GROUP_UPDATE, posterGroup);
    }

    public void deletePosterPhotos(String posterGroupId) {
        // The id travels as msg.obj and is cast back to String in the worker.
        postCommand(BleCommandDefs.BleCommandType.POSTER_DISTRIBUTED_PHOTOS_DELETE, posterGroupId);
    }

    public void deletePosterBgm(String posterGroupId) {
        postCommand(BleCommandDefs.BleCommandType.POSTER_DISTRIBUTED_BGM_DELETE, posterGroupId);
    }

    public void setFocus2(int value) {
        Integer focusValue = value;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_SET, focusValue);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_SET, focusValue);
    }

    public void setFocusRelative(int value) {
        Integer focusValue = value;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_RELATIVE_SET, focusValue);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_RELATIVE_SET, focusValue);
    }

    public void setKeystone2(int value) {
        Integer keyValue = value;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_SET, keyValue);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_SET, keyValue);
    }

    public void setKeystoneRelative(int value) {
        Integer key = value;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_RELATIVE_SET, key);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_RELATIVE_SET, key);
    }

    public void setLuminance2(int luminance) {
        Integer lum = luminance;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_SET, lum);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_SET, lum);
    }

    public void setLuminanceRelative(int luminance) {
        Integer value = luminance;
        enqueueCommand(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_RELATIVE_SET, value);
        postCommand(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_RELATIVE_SET, value);
    }

    public void stopSocApp() {
        // On success the callback hears SOC_APP_STOP with null and then SOC_APP_STATE_GET with the
        // value stopApp returned, which is also cached as the app state.
        postCommand(BleCommandDefs.BleCommandType.SOC_APP_STOP, null);
    }

    /**
     * 画質モードの表示名を取得
     */
    public String getPictureModeName(PictureMode mode) {
        // Maps five picture modes to string resources: Preset1 uses the standard label, Preset2
        // and Preset3 use preset_1 and preset_2, and the two custom modes use their own labels.
        // Any other mode returns null without touching the activity, and a null mode throws
        // NullPointerException from the enum switch.
        int resId;
        switch (mode) {
            case Preset1:
                resId = R.string.setting_item_picture_standard;
                break;
            case Preset2:
                resId = R.string.setting_item_picture_preset_1;
                break;
            case Preset3:
                resId = R.string.setting_item_picture_preset_2;
                break;
            case Custom1:
                resId = R.string.setting_item_picture_custom_1;
                break;
            case Custom2:
                resId = R.string.setting_item_picture_custom_2;
                break;
            default:
                return null;
        }
        return activity.getString(resId);
    }

    /**
     * 指定したコマンドを送信キューから削除
     * 実行中のコマンドは削除されない
     */
    public void cancelCommands(BleCommandDefs.BleCommandType[] commands) {
        for (BleCommandDefs.BleCommandType c : commands){
            // Removes only messages not yet delivered; values stored by enqueueCommand for those
            // types stay in commandQueue.
            handler.removeMessages(c.getId());
        }
    }

    /**
     * 指定したコマンドが実行中または実行待ちかどうかを判定
     */
    public boolean isPending(BleCommandDefs.BleCommandType command) {
        // Reads currentCommand under the same lock the worker uses to set and clear it, and counts
        // the command as pending if the worker holds it or a message with its id is still queued.
        synchronized (lock) {
            return command == currentCommand ||
                    handler.hasMessages(command.getId());
        }
    }

    /**
     * Checks only the message queue, so a command that is already executing gives false here but
     * true from isPending.
     */
    public boolean hasPending(BleCommandDefs.BleCommandType command) {
        return handler.hasMessages(command.getId());
    }

    /**
     * エラー時に必要なキャッシュを破棄し、コールバックへ通知する
     */
    private void onCommandError(BleCommandDefs.BleCommandType commandType, BleError error) {
        // Clears cache entries that may now be stale before notifying. A failed app-state read,
        // normal or forced, removes the cached app state. A topology failure removes the cached
        // topology unless the code is CANCELED or NOT_ENABLE. Other types leave BleCache
        // untouched.
        switch (commandType){
            case SOC_APP_STATE_GET:
            case SOC_APP_STATE_GET_FORCE:
                BleCache.removeValue(activity, BleCommandDefs.BleCommandType.SOC_APP_STATE_GET);
                break;
            case SOC_TOPOLOGY_SET:
            case SOC_TOPOLOGY_GET:
            case SOC_TOPOLOGY_GET_FORCE:
                switch (error.code) {
                    case CANCELED:
                    case NOT_ENABLE:
                        break;
                    default:
                        BleCache.removeValue(activity, BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET);
                        break;
                }
                break;
        }

        if (callback != null) {
            callback.onNotifyBleError(commandType, error);
        }
    }

    private void dispatchResult(BleCommandDefs.BleCommandType updateType, Object value, final boolean updateOnly) {
        // Cached replays arrive with updateOnly true and skip this block, so a replay never writes
        // the cache again.
        if (!updateOnly) {
            // SET 系コマンドの結果は対応する GET 系としてキャッシュする
            BleCommandDefs.BleCommandType target = null;
            // For example, a PROJECTOR_VOLUME_RELATIVE_SET reply is stored as
            // PROJECTOR_VOLUME_GET, so the next relative step and the next volume toggle start
            // from it. The callback below still reports it as PROJECTOR_VOLUME_RELATIVE_SET.
            switch (updateType) {
                case PAIRING_NEED_PIN_CODE_SET:
                    target = BleCommandDefs.BleCommandType.PAIRING_NEED_PIN_CODE_GET;
                    break;
                case SOC_TOPOLOGY_SET:
                    target = BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET;
                    break;
                case PROJECTOR_VOLUME_SET:
                case PROJECTOR_VOLUME_RELATIVE_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_GET;
                    break;
                case PROJECTOR_FOCUS_SET:
                case PROJECTOR_FOCUS_RELATIVE_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_GET;
                    break;
                case PROJECTOR_AUTO_FOCUS_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_AUTO_FOCUS_GET;
                    break;
                case PROJECTOR_LUMINANCE_SET:
                case PROJECTOR_LUMINANCE_RELATIVE_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_GET;
                    break;
                case DEVICE_POWER_SET:
                    target = BleCommandDefs.BleCommandType.DEVICE_POWER_GET;
                    break;
                case SOC_MODE_SET:
                    target = BleCommandDefs.BleCommandType.SOC_MODE_GET;
                    break;
                case PROJECTOR_AUTO_LUMINANCE_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_AUTO_LUMINANCE_GET;
                    break;
                case PROJECTOR_KEYSTONE_SET:
                case PROJECTOR_KEYSTONE_RELATIVE_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_GET;
                    break;
                case PROJECTOR_AUTO_DIRECTION_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_AUTO_DIRECTION_GET;
                    break;
                case PROJECTOR_DIRECTION_SET:
                    target = BleCommandDefs.BleCommandType.PROJECTOR_DIRECTION_GET;
                    break;
                case SOC_APP_STOP:
                    target = BleCommandDefs.BleCommandType.SOC_APP_STATE_GET;
                    break;
            }

            // キャッシュに登録
            switch (updateType) {
                case DEVICE_WIFI_GET:
                    // Topology が未取得または Home のときのみキャッシュする
                    Object value1 = BleCache.getValue(BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET);
                    if (value1 == null || NetworkTopology.Home == value1){
                        // Written with BleCache.putValue directly, because DEVICE_WIFI_GET is not
                        // in cacheResult's list.
                        BleCache.putValue(updateType, value);
                    }
                    break;
                default:
                    // Types without a SET-to-GET mapping are cached under their own type, and
                    // cacheResult drops any not on its list, such as POSTER_GROUP_LIST_GET.
                    if (target != null) {
                        cacheResult(target, value);
                    } else {
                        cacheResult(updateType, value);
                    }
                    break;
            }
        }

        if (callback != null) {
            final BleCommandDefs.BleCommandType commandType;
            switch (updateType) {
                // Gives two notifications: SOC_APP_STOP with null here, then the shared call below
                // reports SOC_APP_STATE_GET with the stop result.
                case SOC_APP_STOP:
                    callback.onNotifyBleResult(updateType, null, updateOnly);
                    commandType = BleCommandDefs.BleCommandType.SOC_APP_STATE_GET;
                    break;
                default:
                    commandType = updateType;
                    break;
            }
            callback.onNotifyBleResult(commandType, value, updateOnly);
        }
    }

    /**
     * キャッシュ済みの値があれば通知する
     */
    private void notifyCachedResult(BleCommandDefs.BleCommandType commandType) {
        // Runs on the caller's thread; a null from BleCache means nothing is reported and only the
        // later device result arrives.
        Object cacheValue = BleCache.getValue(commandType);
        if (cacheValue != null) {
            dispatchResult(commandType, cacheValue, true);
        }
    }

    private void cacheResult(BleCommandDefs.BleCommandType commandType, Object value) {
        // Types whose values persist in BleCache; any other type falls through the switch and is
        // not stored.
        switch (commandType) {
            case PROJECTOR_VOLUME_GET:
            case PROJECTOR_FOCUS_GET:
            case PROJECTOR_DIRECTION_GET:
            case SOC_APP_STATE_GET:
            case PAIRING_CONTROLLERS_GET:
            case PROJECTOR_AUTO_LUMINANCE_GET:
            case PAIRING_NEED_PIN_CODE_GET:
            case POSTER_WEATHER_GET:
            case DEVICE_BATTERY_GET:
            case SOC_MODE_GET:
            case PROJECTOR_AUTO_DIRECTION_GET:
            case PAIRING_MY_ID_GET:
            case PROJECTOR_LUMINANCE_GET:
            case SOC_TOPOLOGY_GET:
            case PROJECTOR_AUTO_FOCUS_GET:
            case DEVICE_IP_GET:
            case POSTER_GROUP_GET:
            case DEVICE_POWER_GET:
            case PROJECTOR_KEYSTONE_GET:
                BleCache.putValue(commandType, value);
        }
    }

    private static String getTag() {
        // The fully qualified class name, used as a prefix in the worker's log lines.
        return BleCommandHandler.class.getName();
    }

    /**
     * 実行処理を送信キューに登録する。
     */
    private void sendCommand(BleCommandDefs.BleCommandType type) {
        postCommand(type, null);
    }

    /**
     * 実行処理を送信キューに登録する。
     */
    private void postCommand(BleCommandDefs.BleCommandType type, Object object) {
        // Message carries only int arguments, so the posting time in milliseconds is split into
        // two ints. processMessage packs them back to enforce the 25-second limit and to check for
        // a device switch since posting.
        int[] value = currentTimestampParts();
        Message msg = handler.obtainMessage(type.getId(), value[0], value[1], object);
        // Once the looper has quit, sendMessage refuses the message, and no result or error
        // callback follows.
        handler.sendMessage(msg);
    }

    /**
     * 設定系コマンドの値を登録する。
     */
    private void enqueueCommand(final BleCommandDefs.BleCommandType type, final Object value) {
        // Runs on the caller's thread; the worker reads the value back with take in handleMessage
        // for the same command type.
        commandQueue.put(type, value);
    }

    /**
     * 取得系の実行処理を送信キューに登録する。
     *
     * @param skipOnReady trueのとき、キャッシュ済みの値があれば先に通知する
     */
    public void requestCommand(BleCommandDefs.BleCommandType commandType, boolean skipOnReady) {
        // Replays the cached value before posting, so a listener may hear the same command twice:
        // first with updateOnly true, then with the fresh result.
        if (skipOnReady) {
            notifyCachedResult(commandType);
        }
        sendCommand(commandType);
    }

    /**
     * Queues a command with the value it sends, like the setters above.
     */
    public void sendValue(BleCommandDefs.BleCommandType commandType, Object value) {
        enqueueCommand(commandType, value);
        // The value must already be in commandQueue before the message can reach the worker, so
        // the order of these two calls matters.
        postCommand(commandType, value);
    }

    public void notifyResult(BleCommandDefs.BleCommandType commandType, Object value) {
        // Every executeCommand branch reports through this method, so external callers get the
        // same caching and callback handling as device replies.
        dispatchResult(commandType, value, false);
    }

    private Handler createHandler() {
        // Each handler instance starts its own thread here; only the lifecycle callback from the
        // constructor quits its looper.
        HandlerThread thread = new HandlerThread("behind_the_scenes");
        thread.start();
        return new Handler(thread.getLooper()) {

            // NOTE: メッセージ処理
            @Override
            public void handleMessage(Message msg) {
                try {
                    // The auto-disconnect timer stays suspended for the whole message. The finally
                    // block resumes it, which also covers the early return for a PENDING entry and
                    // any runtime exception from processMessage.
                    AutoDisconnectTimer.getInstance().setSuspended(true);
                    synchronized (lock) {
                        // BleCommandType.get may give null for an unknown id; processMessage then
                        // returns without doing anything.
                        currentCommand = BleCommandDefs.BleCommandType.get(msg.what);
                    }
                    // A non-null value from commandQueue replaces whatever object the message was
                    // posted with, so set commands run with the value read back here.
                    Object value = commandQueue.take(currentCommand);
                    if (value != null) {
                        // Identity check against the marker object. Such a message is never
                        // executed and is reported as a CANCELED error under ON_ERROR, which
                        // onCommandError does not map to any cache entry.
                        if (value == ResponseCache.PENDING) {
                            BleError canceled = new BleError(CANCELED, "command is canceled by queueing");
                            onCommandError(BleCommandDefs.BleCommandType.ON_ERROR, canceled);
                            return;
                        }
                        msg.obj = value;
                    }
                    processMessage(msg);
                } finally {
                    synchronized (lock) {
                        currentCommand = null;
                    }
                    AutoDisconnectTimer.getInstance().resetConnected();
                    AutoDisconnectTimer.getInstance().setSuspended(false);

                    try {
                        // After every message, including failures and cancellations, the
                        // connection is dropped unless the Application reports it is loading. The
                        // Application must be an AppGlobals or this cast throws
                        // ClassCastException. A BleError from disconnect is only printed.
                        if (activity != null && !((AppGlobals) activity.getApplication()).isLoading()) {
                            Logger.debug("BleHandler", "BLE disconnect");
                            BleConnection connection = getConnection();
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (BleError bleError) {
                        bleError.printStackTrace();
                    }
                }
            }

            // NOTE: メッセージの中身を処理
            private void processMessage(Message msg) {
                // Unknown ids are ignored, with no callback.
                BleCommandDefs.BleCommandType type = BleCommandDefs.BleCommandType.get(msg.what);
                if (type == null) {
                    return;
                }

                // Rebuilds the posting time in milliseconds from arg1, the high half, and arg2,
                // the low half.
                long startTime = packTimestamp(msg.arg1, msg.arg2);
                Logger.debug("BleHandler", String.format("[%s]%s(%s) [start]",
                        getTag(), type.name(),
                        StringUtil.toStringHour(new Date(startTime))));

                // retry counts attempts made, error keeps the last failure, and deadBleCount
                // counts failures after which a rescan reconnected. deadBleCount can grow only
                // while it keeps pace with retry.
                int retry = 0;
                BleError error = BleError.none();
                int deadBleCount = 0;
                while (true) {
                    boolean isRetry = false;
                    try {
                        long currentTime = (new Date()).getTime();
                        long timeout = 25000;
                        // Measured from posting, not from the start of execution, so waiting
                        // behind other commands counts toward the 25000 ms limit. The check runs
                        // again before each retry.
                        if ((currentTime - startTime) > timeout) {
                            // No failure yet means the message waited too long in the queue; it
                            // becomes a CANCELED error and goes through the catch below.
                            if (!error.isError()) {
                                Logger.debug("BleHandler", String.format("%s [skip(timeout)]", type.name()));
                                throw new BleError(CANCELED, "command is canceled by timeout");
                            } else {
                                // Same as deadBleCount == retry: every attempt so far was followed
                                // by a successful reconnect, so the last error is reported as
                                // SUSPECT_DEAD_BLE. The break leaves the loop without passing
                                // through the catch or retry++.
                                if (deadBleCount + 1 == retry + 1) {
                                    error = new BleError(SUSPECT_DEAD_BLE);
                                }
                                onCommandError(type, error);
                                break;
                            }
                        }

                        // CANCELED errors thrown here are not retried, because the retry test
                        // below accepts only LOW_LAYER_UNKNOWN and CONNECTION_FAILED.
                        if (BleAccess.isSwitchedSince(startTime)) {
                            Logger.debug("BleHandler", String.format("%s [skip(device switched)]", type.name()));
                            throw new BleError(CANCELED, "command is canceled by switching ble device");
                        }

                        if (BleService.isHeartBeatEnabled()) {
                            Logger.debug("BleHandler", String.format("%s [skip(service connection)]", type.name()));
                            throw new BleError(CANCELED, "command is canceled by service connection");
                        }

                        executeCommand(type, msg);
                        break;

                    } catch (BleError e) {
                        error = e;
                        Logger.debug("BleHandler[E]", String.format("[%s]%s [failed] %s",
                                getTag(), type.name(), error.toString()));

                        // Because of short-circuit order, tryReconnect runs only for real errors
                        // other than CANCELED, and only while every earlier attempt also
                        // reconnected. One failed rescan stops deadBleCount from growing for the
                        // rest of this message.
                        if (deadBleCount >= retry && error.isError() && error.code != CANCELED && tryReconnect()) {
                            deadBleCount ++;
                            Logger.debug("BleHandler[E]", "increment DeadBle : " + deadBleCount);
                        }

                        // Example with getRetryCount() 3, each attempt failing with
                        // CONNECTION_FAILED after a successful rescan. Attempt 0 makes
                        // deadBleCount 1 and retries, since 3 > 1. Attempt 1 makes it 2 and
                        // retries, since 3 > 2. Attempt 2 makes it 3, and 3 > 3 fails, so it
                        // reports. Since retry + 1 = 3 equals deadBleCount, the error is
                        // SUSPECT_DEAD_BLE. A retry count of 1 or less never retries.
                        if (type.getRetryCount() > retry + 1 &&
                                (error.code == LOW_LAYER_UNKNOWN || error.code == CONNECTION_FAILED)) {
                            isRetry = true;
                            Logger.debug("BleHandler", String.format("[%s]%s [retry]", getTag(), type.name()));
                        } else {
                            if (retry + 1 == deadBleCount) {
                                onCommandError(type, new BleError(SUSPECT_DEAD_BLE));
                            } else {
                                onCommandError(type, error);
                            }
                        }
                    }
                    // The loop ends unless this pass chose to retry; a retry starts again from the
                    // timeout check at the top.
                    retry++;
                    if (!isRetry) {
                        break;
                    }
                }
            }

            // Each branch gets a connection, makes the SDK call and passes the reply to
            // notifyResult. Any BleError from these calls goes back to processMessage's retry and
            // error logic, so a failed call sends no result.
            private void executeCommand(BleCommandDefs.BleCommandType type, Message msg) throws BleError {
                final BleConnection connection;
                final int volume;
                final int luminance;
                final int focus;
                final int keystone;
                Object value;
                BleCommandDefs.BleCommandType updateType;

                switch (type) {
                    case DEVICE_POWER_GET:
                    case DEVICE_POWER_SET:
                        connection = ensureConnected();
                        // GET and SET share a branch; the SET argument comes from msg.obj, which
                        // handleMessage may already have replaced with the commandQueue value.
                        value = type == BleCommandDefs.BleCommandType.DEVICE_POWER_GET ?
                                connection.getDeviceIfs().getPower() :
                                connection.getDeviceIfs().setPower((Boolean) msg.obj);
                        notifyResult(type, value);
                        break;
                    case DEVICE_BATTERY_GET:
                        connection = ensureConnected();
                        value = connection.getDeviceIfs().getBatteryLevel();
                        notifyResult(type, value);
                        break;
                    case DEVICE_IP_GET:
                        connection = ensureConnected();
                        notifyResult(type,
                                connection.getDeviceIfs().getEndPoint());
                        break;
                    case DEVICE_WIFI_GET:
                        connection = ensureConnected();
                        notifyResult(type,
                                connection.getWebApiPassThroghtIfs().getWifiConnection());
                        break;
                    case DEVICE_WIFI_MAC_GET:
                        connection = ensureConnected();
                        notifyResult(type,
                                connection.getDeviceIfs().getWifiMacAddress());
                        break;
                    case DEVICE_AUTO_SLEEP_GET:
                        connection = ensureConnected();
                        value = connection.getDeviceIfs().getAutoSleep();
                        notifyResult(type, value);
                        break;
                    case DEVICE_SYSTEM_WAKING_HOURS_GET:
                        connection = ensureConnected();
                        value = connection.getDeviceIfs().getSystemWakingHours();
                        notifyResult(type, value);
                        break;
                    case DEVICE_SYSTEM_LOG_DATA_GET:
                        connection = ensureConnected();
                        value = connection.getDeviceIfs().getSystemLogData();
                        notifyResult(type, value);
                        break;
                    case SOC_TOPOLOGY_GET:
                    case SOC_TOPOLOGY_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET ?
                                connection.getSocIfs().getNetworkTopology() :
                                connection.getSocIfs().setNetworkTopology((NetworkTopology) msg.obj);
                        notifyResult(type, value);

                        break;
                    case SOC_WIVU_STATUS_GET:
                        // Uses getConnectionForced, so a connection failure surfaces as the
                        // BleError from BleAccess.getConnectionOrThrow rather than NOT_CONNECTED.
                        connection = getConnectionForced();
                        notifyResult(type,
                                connection.getSocIfs().getWirelessHdmiStatus());
                        break;
                    case SOC_TOPOLOGY_GET_FORCE:
                    case SOC_MODE_GET_FORCE:
                    case SOC_APP_STATE_GET_FORCE:
                        // Forced reads are reported under the plain GET type, so they refresh the
                        // same cache entry, and the callback cannot tell them apart from normal
                        // reads.
                        connection = getConnectionForced();
                        switch (type) {
                            case SOC_MODE_GET_FORCE:
                                value = connection.getSocIfs().getAppMode();
                                updateType = BleCommandDefs.BleCommandType.SOC_MODE_GET;
                                break;
                            case SOC_TOPOLOGY_GET_FORCE:
                                value = connection.getSocIfs().getNetworkTopology();
                                updateType = BleCommandDefs.BleCommandType.SOC_TOPOLOGY_GET;
                                break;
                            case SOC_APP_STATE_GET_FORCE:
                                value = connection.getSocIfs().getAppState();
                                updateType = BleCommandDefs.BleCommandType.SOC_APP_STATE_GET;
                                break;
                            default:
                                return;
                        }
                        notifyResult(updateType, value);
                        break;
                    case SOC_MODE_GET:
                    case SOC_MODE_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.SOC_MODE_GET ?
                                connection.getSocIfs().getAppMode() :
                                connection.getSocIfs().setAppMode((SocMode) msg.obj);
                        notifyResult(type, value);
                        break;
                    case SOC_APP_STATE_GET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getSocIfs().getAppState());
                        break;
                    case SOC_APP_STOP:
                        connection = ensureConnected();
                        // The app state is cached as Poster before the stop call, so the entry
                        // holds Poster even if stopApp throws. On success, dispatchResult
                        // overwrites it with stopApp's return value.
                        BleCache.putValue(BleCommandDefs.BleCommandType.SOC_APP_STATE_GET, SocAppState.Poster);
                        notifyResult(type, connection.getSocIfs().stopApp());
                        break;
                    case PROJECTOR_DIRECTION_GET:
                    case PROJECTOR_DIRECTION_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_DIRECTION_GET ?
                                connection.getProjectorIfs().getDirection() :
                                connection.getProjectorIfs().setDirection((ProjectionDirection) msg.obj);
                        notifyResult(type, value);
                        break;
                    case PROJECTOR_AUTO_DIRECTION_GET:
                    case PROJECTOR_AUTO_DIRECTION_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_AUTO_DIRECTION_GET ?
                                connection.getProjectorIfs().getAutoDirection() :
                                connection.getProjectorIfs().setAutoDirection((boolean) msg.obj);
                        notifyResult(type, value);
                        break;
                    case PROJECTOR_KEYSTONE_GET:
                    case PROJECTOR_KEYSTONE_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_GET ?
                                connection.getProjectorIfs().getKeystone() :
                                connection.getProjectorIfs().setKeystone((int) msg.obj);
                        notifyResult(type, value);
                        break;
                    case PROJECTOR_KEYSTONE_RELATIVE_SET:
                        connection = ensureConnected();
                        // Adds the step to the cached keystone and sends the sum as an absolute
                        // value. The reply is reported under PROJECTOR_KEYSTONE_RELATIVE_SET and
                        // cached under PROJECTOR_KEYSTONE_GET by dispatchResult.
                        keystone = resolveKeystoneRelative((int) msg.obj);
                        value = connection.getProjectorIfs().setKeystone(keystone);
                        notifyResult(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_RELATIVE_SET, value);
                        break;
                    case PROJECTOR_LUMINANCE_GET:
                    case PROJECTOR_LUMINANCE_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_GET ?
                                connection.getProjectorIfs().getLuminance() :
                                connection.getProjectorIfs().setLuminance((int) msg.obj);

                        notifyResult(type, value);
                        break;
                    case PROJECTOR_LUMINANCE_RELATIVE_SET:
                        connection = ensureConnected();
                        luminance = resolveLuminanceRelative((int) msg.obj);
                        value = connection.getProjectorIfs().setLuminance(luminance);
                        notifyResult(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_RELATIVE_SET, value);
                        break;
                    case PROJECTOR_AUTO_LUMINANCE_GET:
                    case PROJECTOR_AUTO_LUMINANCE_SET:
                        connection = ensureConnected();
                        // Only slot 1 of the returned array is reported and cached, for both the
                        // read and the write.
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_AUTO_LUMINANCE_GET ?
                                connection.getProjectorIfs().getAutoLuminance()[1] :
                                connection.getProjectorIfs().setAutoLuminance(((boolean[]) msg.obj)[0], ((boolean[]) msg.obj)[1])[1];
                        notifyResult(type, value);
                        break;
                    case POSTER_DISTRIBUTED_BGM_DELETE:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().deleteDistributedPosterBgm((String) msg.obj));
                        break;
                    case POSTER_DISTRIBUTED_PHOTOS_DELETE:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().deleteDistributedPosterPhotos((String) msg.obj));
                        break;
                    case POSTER_DISTRIBUTED_GROUP_UPDATE:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().updateDistributedPosterGroup((PosterGroup) msg.obj));
                        break;
                    case POSTER_DISTRIBUTED_TAGS_GET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().getDistributedPosterTags());
                        break;
                    case PROJECTOR_VOLUME_GET:
                    case PROJECTOR_VOLUME_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_GET ?
                                connection.getProjectorIfs().getVolume() :
                                connection.getProjectorIfs().setVolume((int) msg.obj);
                        notifyResult(type, value);
                        break;
                    case PROJECTOR_VOLUME_RELATIVE_SET:
                        connection = ensureConnected();
                        volume = resolveVolumeRelative((int) msg.obj);
                        value = connection.getProjectorIfs().setVolume(volume);
                        notifyResult(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_RELATIVE_SET, value);
                        break;
                    case PROJECTOR_FOCUS_GET:
                    case PROJECTOR_FOCUS_SET:
                        connection = ensureConnected();
                        if (type == BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_GET) {
                            value = connection.getProjectorIfs().getFocus();
                        } else {
                            value = connection.getProjectorIfs().setFocus((int) msg.obj);
                            // Caches the focus reply before notifyResult, which stores it again
                            // under the same key through the SET-to-GET mapping. The cast throws
                            // ClassCastException unless setFocus returns a PropertyInt.
                            BleCache.putValue(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_GET, (PropertyInt) value);
                        }
                        notifyResult(type, value);
                        break;
                    case PROJECTOR_FOCUS_RELATIVE_SET:
                        connection = ensureConnected();
                        focus = resolveFocusRelative((int) msg.obj);
                        value = connection.getProjectorIfs().setFocus(focus);
                        notifyResult(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_RELATIVE_SET, value);
                        break;

                    case PROJECTOR_AUTO_FOCUS_GET:
                    case PROJECTOR_AUTO_FOCUS_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PROJECTOR_AUTO_FOCUS_GET ?
                                connection.getProjectorIfs().getAutoFocus() :
                                connection.getProjectorIfs().setAutoFocus((boolean) msg.obj);
                        notifyResult(type, value);
                        break;
                    case POSTER_GROUP_LIST_GET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().getPosterGroupList());
                        break;
                    case POSTER_USER_COUNT_GET:
                        connection = ensureConnected();
                        String id = (String) msg.obj;
                        // Paired with the requested id in an Object array, so the callback
                        // receives both the id and its count. POSTER_PRESET_COUNT_GET and
                        // POSTER_USER_TITLE_GET use the same shape.
                        value = new Object[]{id, connection.getWebApiPassThroghtIfs().getWebUserPosterImageCount(id)};
                        notifyResult(type, value);
                        break;
                    case POSTER_GROUP_CREATE_SLIDESHOW:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().createSlideshowGroup());
                        break;
                    case POSTER_PRESET_COUNT_GET:
                        connection = ensureConnected();
                        id = (String) msg.obj;
                        value = new Object[]{id, connection.getWebApiPassThroghtIfs().getWebPresetPosterImageCount(id)};
                        notifyResult(type, value);
                        break;
                    case POSTER_USER_TITLE_GET:
                        connection = ensureConnected();
                        id = (String) msg.obj;
                        value = new String[]{id, connection.getWebApiPassThroghtIfs().getWebUserPosterTitle(id)};
                        notifyResult(type, value);
                        break;
                    case PICTURE_MODE_GET:
                        connection = ensureConnected();
                        value = connection.getPictureTuneIfs().getCurrentMode();
                        notifyResult(type, value);
                        break;
                    case POSTER_GROUP_GET:
                    case POSTER_GROUP_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.POSTER_GROUP_GET ?
                                connection.getPosterIfs().getPoster() :
                                connection.getPosterIfs().setPoster((PosterTheme.V10) msg.obj);
                        notifyResult(type, value);
                        break;
                    case POSTER_PLAYBACK_ORDER_GET:
                    case POSTER_PLAYBACK_ORDER_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.POSTER_PLAYBACK_ORDER_GET ?
                                connection.getWebApiPassThroghtIfs().getMySlideShowPlaybackOrder() :
                                connection.getWebApiPassThroghtIfs().setMySlideShowPlaybackOrder((PlaybackOrder) msg.obj);
                        notifyResult(type, value);
                        break;
                    case POSTER_RESUME_MODE_GET:
                    case POSTER_RESUME_MODE_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.POSTER_RESUME_MODE_GET ?
                                connection.getWebApiPassThroghtIfs().getResumeModeIsPosterResume() :
                                connection.getWebApiPassThroghtIfs().setPosterResumeMode((boolean) msg.obj);
                        notifyResult(type, value);
                        break;
                    case PAIRING_NEED_PIN_CODE_GET:
                    case PAIRING_NEED_PIN_CODE_SET:
                        connection = ensureConnected();
                        value = type == BleCommandDefs.BleCommandType.PAIRING_NEED_PIN_CODE_GET ?
                                connection.getPairingIfs().getNeedPinCode() :
                                connection.getPairingIfs().setNeedPinCode((boolean) msg.obj);
                        notifyResult(type, value);
                        break;
                    case PAIRING_CONTROLLERS_GET:
                        connection = ensureConnected();
                        value = connection.getPairingIfs().getPairedControllers();
                        notifyResult(type, value);
                        break;
                    case PAIRING_MY_ID_GET:
                        connection = ensureConnected();
                        value = connection.getPairingIfs().getMyId();
                        notifyResult(type, value);
                        break;
                    case DEVICE_AUTO_SLEEP_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getDeviceIfs().setAutoSleep((AutoSleep) msg.obj));
                        break;
                    case DEVICE_REGION_GET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getDeviceIfs().getRegion());
                        break;
                    case DEVICE_WIFI_SET:
                        connection = ensureConnected();
                        // msg.obj must be a BaseFragment.ConnectSettings; its four fields become
                        // the setWifi arguments.
                        BaseFragment.ConnectSettings settings = (BaseFragment.ConnectSettings) msg.obj;
                        notifyResult(type, connection.getWebApiPassThroghtIfs().setWifi(settings.ssid,
                                settings.password, settings.autoConnect, settings.timeoutMillis));
                        break;
                    case DEVICE_AP_LIST_GET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().getAccessPointList());
                        break;
                    case DEVICE_AP_DELETE:
                    case DEVICE_AP_DELETE_WITH_SSID:
                        connection = ensureConnected();
                        // Accepts either a SettingsAp or a String SSID for both command types; the
                        // runtime type of msg.obj picks the overload, not which of the two types
                        // was sent.
                        value = msg.obj instanceof SettingsAp ?
                                connection.getWebApiPassThroghtIfs().deleteAccessPoint((SettingsAp) msg.obj) :
                                connection.getWebApiPassThroghtIfs().deleteAccessPoint((String) msg.obj);
                        notifyResult(type, value);
                        break;
                    case SOC_WPS_ENTER:
                        connection = ensureConnected();
                        connection.getSocIfs().enterWpspbc();
                        // The SDK call's result is not used here, so null is reported to signal
                        // completion; SOC_WPS_EXIT and SOC_WPS_PIN_EXIT do the same.
                        notifyResult(type, null);
                        break;
                    case SOC_WPS_EXIT:
                        connection = ensureConnected();
                        connection.getSocIfs().exitWpspbc();
                        notifyResult(type, null);
                        break;
                    case SOC_WPS_PIN_ENTER:
                        connection = ensureConnected();
                        notifyResult(type, connection.getWebApiPassThroghtIfs().enterWpsPin());
                        break;
                    case SOC_WPS_PIN_EXIT:
                        connection = ensureConnected();
                        connection.getWebApiPassThroghtIfs().exitWpsPin();
                        notifyResult(type, null);
                        break;
                    case PICTURE_ALL_PARAMETERS_GET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().getAllParams());
                        break;
                    case PICTURE_CUSTOM_RESET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().reset((PictureMode) msg.obj));
                        break;
                    case PICTURE_CUSTOM_SAVE:
                        connection = ensureConnected();
                        connection.getPictureTuneIfs().save((PictureMode) msg.obj);
                        // Reports the mode that was passed in, not a reply from the device.
                        notifyResult(type, msg.obj);
                        break;
                    case PICTURE_MODE_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().setMode((PictureMode) msg.obj));
                        break;
                    case PICTURE_BRIGHTNESS_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().setBrightness((int) msg.obj));
                        break;
                    case PICTURE_CONTRAST_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().setContrast((int) msg.obj));
                        break;
                    case PICTURE_SATURATION_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().setSaturation((int) msg.obj));
                        break;
                    case PICTURE_SHARPNESS_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().setSharpness((int) msg.obj));
                        break;
                    case PICTURE_RGB_SET:
                        connection = ensureConnected();
                        notifyResult(type, connection.getPictureTuneIfs().setRgb((int[]) msg.obj));
                        break;
                    case POSTER_PLAYBACK_INTERVAL_SET:
                        connection = ensureConnected();
                        // The interval is passed on once the device took it.
                        if (connection.getWebApiPassThroghtIfs().setPlaybackInterval((long) msg.obj)) {
                            notifyResult(type, msg.obj);
                        }
                        break;
                    default:
                        // Command types with no branch above finish without a result or error
                        // callback; the disconnect in handleMessage still runs.
                        break;
                }
            }

            // Reads the last keystone stored in BleCache; if the entry is null, resolveRelative
            // throws CANCELED.
            private int resolveKeystoneRelative(int relativeValue) throws BleError {
                Object lastStatus = BleCache.getValue(BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_GET);
                return resolveRelative(relativeValue, lastStatus, BleCommandDefs.BleCommandType.PROJECTOR_KEYSTONE_GET);
            }

            private int resolveFocusRelative(int relativeValue) throws BleError {
                Object lastStatus = BleCache.getValue(BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_GET);
                return resolveRelative(relativeValue, lastStatus, BleCommandDefs.BleCommandType.PROJECTOR_FOCUS_GET);
            }

            // Rescans only when BleConnector reports no connection, and returns true only if the
            // scan succeeds. Any BleError from the check or the scan counts as false. An
            // already-connected link therefore returns false and does not add to deadBleCount.
            private boolean tryReconnect() {
                try {
                    if (!BleConnector.isConnected()) {
                        if (BleConnector.scan(activity, BleAccess.getSelectedDevice(activity), 456)) {
                            return true;
                        }
                    }
                } catch (BleError ignore) {
                }

                return false;
            }

            // The base is the cached PROJECTOR_LUMINANCE_GET value, filled by a luminance read or
            // by any absolute or relative luminance set.
            private int resolveLuminanceRelative(int relativeValue) throws BleError {
                Object lastStatus = BleCache.getValue(BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_GET);
                return resolveRelative(relativeValue, lastStatus, BleCommandDefs.BleCommandType.PROJECTOR_LUMINANCE_GET);
            }

            // The base is the cached PROJECTOR_VOLUME_GET value, filled by a volume read or by any
            // absolute or relative volume set.
            private int resolveVolumeRelative(int relativeValue) throws BleError {
                Object lastStatus = BleCache.getValue(BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_GET);
                return resolveRelative(relativeValue, lastStatus, BleCommandDefs.BleCommandType.PROJECTOR_VOLUME_GET);
            }
        };
    }

    private BleConnection getConnection() {
        // Passes false to getOrConnect; ensureConnected turns a null result into NOT_CONNECTED.
        return BleAccess.getOrConnect(activity, false);
    }

    private BleConnection ensureConnected() throws BleError {
        if (getConnection() == null) {
            // NOT_CONNECTED is not a retried code, but it is a real error, so it can still trigger
            // tryReconnect and add to deadBleCount.
            throw new BleError(NOT_CONNECTED, "BLE is not selected", "call autoPairing first");
        }
        return getConnection();
    }

    private BleConnection getConnectionForced() throws BleError {
        // Used for WIVU status and the three forced reads; BleAccess.getConnectionOrThrow reports
        // any failure itself by throwing.
        return BleAccess.getConnectionOrThrow();
    }

    private long packTimestamp(int part1, int part2) {
        // The mask stops the low half from sign-extending. For parts 1 and -2147483648: 1 << 32
        // gives 0x100000000, the masked low half gives 0x80000000, and together they make
        // 0x180000000. Without the mask the negative int would set all 32 high bits.
        return ((long) part1 << 32 | part2 & 0xFFFFFFFFL );
    }

    private int[] currentTimestampParts() {
        long timestamp = (new Date()).getTime();
        // The cast to int keeps only the low 32 bits and the shift keeps the high 32. For
        // 0x180000000 this gives {1, -2147483648}, which packTimestamp joins back into the same
        // long.
        return new int[]{(int) (timestamp >> 32), (int) timestamp};
    }

    private int resolveRelative(final int relativeValue, final Object lastStatus, final BleCommandDefs.BleCommandType dependent) throws BleError {
        // Kept as an instance method so the anonymous Handler's resolve helpers can call it; all
        // the work is done in getResult.
        return getResult(relativeValue, lastStatus, dependent);
    }

    private static int getResult(final int relativeValue, final Object lastStatus, final BleCommandDefs.BleCommandType dependent) throws BleError {
        if (lastStatus == null) {
            // Thrown as CANCELED, so a relative command sent before any absolute value was cached
            // fails without a retry or a reconnect attempt.
            throw new BleError(CANCELED, "relative [" + dependent + "] is rejected. need absolute value cache", "first read absolute focus value");
        }
        PropertyInt lastInt = (PropertyInt) lastStatus;
        // If the cached focus holds value 40 and the step is -5, round receives 35, and what round
        // returns is the absolute value sent to the device.
        return lastInt.round(lastInt.value + relativeValue);
    }

}
