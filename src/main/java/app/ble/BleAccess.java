/*
 * Serializes access to the selected BLE device and its connection through one static read-write
 * lock, handing out lock objects that log every acquire and release against a shared counter.
 * reset, deleteDevice and switchBle take the write lock; getSelectedDevice, getOrConnect,
 * renameBle and isSwitchedSince take the read lock. switchBle is the main path: it suspends
 * AutoDisconnectTimer, stops BleService, clears BleCache, retries the connection, records the
 * host, region and Wi‑Fi MAC, then resumes the timer and restarts the service. Saved devices are
 * broadcast through a static Notifier as DeviceHolder objects, and each save starts a thread that
 * fetches the device's system timestamp.
 */
package app.ble;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;

import app.log.Logger;
import app.poster2.PosterUtils;
import app.util.DeviceAddressStore;
import app.util.MessageFormatter;
import app.util.Notifier;
import app.util.Prefs;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jp.co.draratro.ts.lspxp1.service.SystemUpdateService;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.SystemTimeStamp;

/**
 * Guards access to the BLE connection and the selected device with a read-write lock.
 */
public abstract class BleAccess {
    private static final String TAG = "e.a";
    /**
     * Every lock from this factory wraps the same ReentrantReadWriteLock. Because it is reentrant,
     * getOrConnect can call getSelectedDevice while already holding the read lock.
     */
    private static final LockFactory locks = new LockFactory();

    /**
     * Time at which the last switch started, in millis.
     */
    private static long lastSwitchMillis = 0;
    /**
     * Flag which means switching ble is cancelled.
     */
    private static volatile boolean switchCancelled = false;
    /**
     * Receives DeviceHolder posts from saveDeviceAndSync and string messages from notifyMessage.
     */
    private static Notifier notifier = new Notifier();

    /**
     * Breaks the connection before clearing the stores. Because the history is cleared before
     * removeDevice runs, removeDevice then selects no device, and the result is an empty
     * selection.
     */
    public static void reset(Context context) {
        Lock lock = locks.writeLock("clear");
        try {
            lock.lock();
            BleConnector.breakCurrentConnection();

            BleCache.clearCache(context);
            BleCache.clearHistory(context);
            BleCache.removeDevice(context, BleCache.getSavedAddress(context));

            // Drops the timestamp that the background thread in saveDeviceAndSync stores.
            Prefs.removePref(context, "system_timestamp");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the device that becomes selected, which is the new head of the history. It returns
     * null when device is null, when nothing was saved, or when the history becomes empty. That
     * result is also what BleService is told about.
     */
    public static BleDevice deleteDevice(Context context, BleDevice device) {
        Lock lock = locks.writeLock("deleteDevice");
        BleDevice selected;
        try {
            lock.lock();
            selected = BleCache.removeDevice(context, device);
            BleService.sendUpdateNoConnection(context, selected);
        } finally {
            lock.unlock();
        }
        return selected;
    }

    /**
     * Get the selected {@code BleDevice}; throws NOT_PAIRED if no device is selected.
     */
    public static BleDevice getSelectedDevice(Context context) throws BleError {
        // Each call re-parses the saved device from preferences; nothing is held in memory.
        Lock lock = locks.readLock("getSelectedDevice");
        try {
            lock.lock();
            BleDevice savedAddress = BleCache.getSavedAddress(context);
            if (savedAddress != null) {
                return savedAddress;
            }
            // there is no BleDevice instance.
            throw new BleError(BleError.BleErrorCode.NOT_PAIRED, "BleDevice is not selected",
                    "call autoPairing() first");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Get the current {@code BleConnection} without connecting; throws if there is none.
     *
     * @see BleAccess#getConnection(Context)
     */
    public static BleConnection getConnectionOrThrow() throws BleError {
        Lock lock = locks.readLock("getConnection");
        try {
            lock.lock();
            // Only looks up an existing connection and never starts one.
            BleConnection conn = BleConnector.getCurrentConnectionWithTimeout();

            if (conn == null)
                throw new BleError(BleError.BleErrorCode.NOT_ENABLE, "BleAccess#getAutoConnection()");
            return conn;
        } finally {
            lock.unlock();
        }
    }

    public static BleConnection getConnection(Context context) {
        return getOrConnect(context, true);
    }

    /**
     * Reuses the current connection only when its device equals the selected device, refreshing
     * its context. Otherwise it connects to the selected address, passing autoWsOn through.
     */
    public static BleConnection getOrConnect(Context context, boolean autoWsOn) {
        Lock lock = locks.readLock("getConnection");
        try {
            lock.lock();

            BleDevice device;
            try {
                device = BleAccess.getSelectedDevice(context);
            } catch (BleError e) {
                // Rethrows the NOT_PAIRED error unchecked. Callers that catch BleError, such as
                // getRegion2 and the timestamp thread, still receive it.
                throw sneakyThrow(e);
            }
            BleConnection connection = BleConnector.getCurrentConnectionWithTimeout();

            if (connection != null) {
                if (connection.getDevice().equals(device)) {
                    connection.updateContext(context);
                    return connection;
                }
            }

            return BleConnector.connect(context, device.getAddress(), autoWsOn);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each call returns a new wrapper over the shared lock. Lock and unlock the same object,
     * because lockedAt is kept per wrapper.
     */
    public static Lock getWriteLock() {
        return locks.writeLock("getLock");
    }

    public static Lock getReadLock() {
        return locks.readLock("getLock");
    }

    /**
     * Get device region.
     */
    public static Region getRegion2(Context context) {
        // Looks in three places in turn: the in-memory cache, then the cache reloaded from
        // preferences, then the device over a live connection. loadCache replaces every in-memory
        // value, not only the region.
        BleCommandType command = BleCommandType.DEVICE_REGION_GET;
        Object value = BleCache.getValue(command);

        // load saved cache.
        if (value == null) {
            BleCache.loadCache(context);
            value = BleCache.getValue(command);

            if (value == null) {
                try {
                    BleConnection conn = getConnection(context);
                    value = conn.getDeviceIfs().getRegion();
                } catch (BleError e) {
                    value = null;
                }
            }
        }

        // Falls back to Region.Unknown when all three lookups give nothing or the device query
        // fails.
        return value != null ? (Region)value : Region.Unknown;
    }

    /**
     * Restart BleService in poster mode, otherwise stop BLE related services.
     */
    public static void restartServices(Context context) {
        // Outside poster mode it stops BleService and update polling; in poster mode it restarts
        // BleService for the saved device.
        if (!BleAccess.isPosterMode(context)) {
            BleService.stopService(context);
            SystemUpdateService.cancelPolling(context);
        } else {
            updateService(context);
        }
    }

    /**
     * lastSwitchMillis is set at the start of every switchBle call, even one that returns early
     * because the device is already selected. A pause at 1000 followed by a switch at 1500 gives
     * true, and equal times also count as switched.
     */
    public static boolean isSwitchedSince(long lastPaused) {
        Lock lock = locks.readLock("isSwitched");
        try {
            lock.lock();
            return lastSwitchMillis >= lastPaused;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Check theme state.
     */
    public static boolean isPosterMode(Context context) {
        // Poster mode is true when the stored theme is Weather, or when the cached auto-sleep
        // value, the SET value first and then the GET value, has proximity auto-off or auto-on.
        final String posterMode = PosterUtils.getCurrentThemeFromPreference(context);

        if (!MessageFormatter.isEmpty(posterMode)) {
            if (posterMode.equals(PosterCoordinator.PosterState.Weather.name())) {
                return true;
            }
        }

        final BleCommandType commandSet = BleCommandType.DEVICE_AUTO_SLEEP_SET;
        Object value = BleCache.getValue(commandSet);
        final BleCommandType commandGet = BleCommandType.DEVICE_AUTO_SLEEP_GET;
        Object value2 = BleCache.getValue(commandGet);

        if (value != null) {
            AutoSleep setVal = ((AutoSleep) value);

            if (setVal.proximity.isAutoOff() || setVal.proximity.isAutoOn()) {
                return true;
            }

        }

        if (value2 != null) {
            AutoSleep getVal = ((AutoSleep) value2);

            if (getVal.proximity.isAutoOff() || getVal.proximity.isAutoOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends BleService a heartbeat-skip message and does not stop the service itself.
     */
    public static void stopBleService(Context context) {
        BleService.sendHeartBeatSkip(context);
    }

    /**
     * Disable BleConnection timeout temporarily.
     */
    public static void suspendAutoDisconnect() {
        // While the timer is suspended, enabled entries stop accumulating time.
        AutoDisconnectTimer.getInstance().setSuspended(true);
    }

    public static void notifyMessage(String message) {
        notifier.postMessage(message);
    }

    /**
     * Returns null when no device is saved or the name is unchanged. forcePreserveName is true
     * here so that storeDevice writes the new name even though the saved device already has one.
     */
    public static BleDevice renameBle(Context context, String name) {
        Logger.debug(TAG, "switch renameBle to " + name);
        Lock lock = locks.readLock("renameBle");
        try {
            lock.lock();
            BleDevice device = BleCache.getSavedAddress(context);
            if (device == null || device.getName().compareTo(name) == 0) {
                return null;
            }
            device.setName(name);
            BleDevice saved = saveDeviceAndSync(context, device, true);
            BleService.sendUpdateNoConnection(context, device);
            return saved;
        } finally {
            lock.unlock();
        }
    }

    public static void resumeAutoDisconnect() {
        AutoDisconnectTimer.getInstance().setSuspended(false);
    }

    public static void registerListener(String name, Notifier.Listener callback) {
        notifier.register(name, callback);
    }

    /**
     * saveCache persists every in-memory value, not only the region.
     */
    private static void saveRegion(Context context, Region region) {
        BleCache.putValue(BleCommandType.DEVICE_REGION_GET, region);
        BleCache.saveCache(context);
    }

    /**
     * Force to update BleService related to the device that is currently selected.
     */
    public static void updateService(Context context) {
        // If no device is selected, the service is started with null.
        BleService.startService(context, BleCache.getSavedAddress(context));
    }

    /**
     * Switch the Bluetooth connection to the given device.
     * It blocks until switching Bluetooth connection is done:
     *
     * 1. Suspend auto-disconnect and stop BleService.
     * 2. Disconnect currently-connected Bluetooth.
     * 3. Connect with the specified Bluetooth device, retrying for up to a minute.
     * 4. Store the host address from the Bluetooth connection.
     * 5. Store region and Wi-Fi MAC address from the Bluetooth connection.
     * 6. Resume auto-disconnect and restart BleService.
     */
    public static BleDevice switchBle(Context context, BleDevice device) throws SwitchException, BleError {
        // Connection attempts are retried every 300 ms for up to 60 s.
        int retryPeriodMillis = 300;
        int retryLimitMillis = 60000;

        Lock lock = locks.writeLock("switchBle");
        try {
            lock.lock();

            // Cleared at the start, so a cancelSwitch from an earlier switch does not affect this
            // one.
            switchCancelled = false;
            lastSwitchMillis = (new Date()).getTime();

            Logger.debug(TAG, String.format("switch to %s [start]", device.toString()));

            BleError causeException = null;
            BleConnection conn = null;
            try {
                // no need to switch a device.
                BleDevice savedDevice = BleCache.getSavedAddress(context);
                // The early return still runs the finally block, so auto-disconnect is resumed.
                // conn is still null there, so the service is not restarted.
                if (savedDevice != null && savedDevice.equals(device)) {
                    Logger.debug(TAG, String.format("switch to %s [skip01]", device.toString()));
                    return savedDevice;
                }

                // suppress auto-disconnect.
                suspendAutoDisconnect();

                // stop ble-service.
                BleService.stopService(context);

                //reset previous ble connection.
                BleCache.clearCache(context);

                try {
                    BleConnection savedConn = BleConnector.getCurrentConnection();

                    if ((savedConn != null) && (!savedConn.getDevice().equals(device))) {
                        savedConn.disconnect();

                        // Waits 2 × 300 + 189 = 789 ms after disconnecting before the first
                        // attempt on the new device.
                        ThreadUtil.sleep(retryPeriodMillis * 2 + 189L);
                    }
                } catch (BleError e) {
                    Logger.debug(TAG, "failed disconnection : " + e.toString());
                }

                //prepare BleConnection.
                long startMillis = System.currentTimeMillis();
                // Each failure keeps the latest error and sleeps 300 ms. The loop runs at least
                // once, because the deadline is 60 s after startMillis.
                while ((retryLimitMillis + startMillis) > System.currentTimeMillis()) {
                    try {
                        conn = BleConnector.connect(context, device.getAddress());
                        causeException = null;
                        break;
                    } catch (BleError e) {
                        causeException = e;
                        ThreadUtil.sleep(retryPeriodMillis);
                    }
                }

                // Only reached with an error when every attempt in the 60 s window failed.
                if (causeException != null) {
                    throw new SwitchException();
                }

                // get La-FP host.
                DeviceAddressStore.saveAddress(context, "0.0.0.0");
                startMillis = System.currentTimeMillis();
                // Retries once a second only on LOW_LAYER_UNKNOWN. It stops after 60 000 + 20 000
                // = 80 000 ms, on cancelSwitch, or at once on any other error; in each of these
                // cases the switch carries on.
                while (!switchCancelled) {
                    try {
                        String hostname = conn.getDeviceIfs().getEndPoint().host;
                        DeviceAddressStore.saveAddress(context, hostname);
                        break;
                    } catch (BleError e) {
                        if (e.code == BleError.BleErrorCode.LOW_LAYER_UNKNOWN) {
                            if (System.currentTimeMillis() - startMillis > retryLimitMillis + 20000L) {
                                break;
                            }
                            ThreadUtil.sleep(1000);
                            continue;
                        }
                        break;
                    }
                }

                // save current device.
                saveDeviceAndSync(context, device, false);
                Prefs.removePref(context, "current_theme");

                // Region and MAC share one try block, so a failed region read also skips the MAC.
                try {
                    Region region = conn.getDeviceIfs().getRegion();
                    saveRegion(context, region);
                    Prefs.saveRegion(context, region);
                    String unitWifiMac = conn.getDeviceIfs().getWifiMacAddress();
                    Prefs.putString(context, "unit_wifi_mac", unitWifiMac);
                    BleCache.putValue(BleCommandType.DEVICE_WIFI_MAC_GET, unitWifiMac);
                    BleCache.saveCache(context);
                } catch (BleError e) {
                }

            } finally {
                // enable auto-disconnect.
                resumeAutoDisconnect();

                // Power is read before the service starts. If that read fails, the service is
                // still started.
                if ((conn != null)) {
                    // run BleService.
                    try {
                        boolean power = conn.getDeviceIfs().getPower();
                        BleService.sendUpdateWithPower(context, device, power);
                    } catch (BleError e) {
                    }
                    BleService.startService(context, device);
                }
            }

            // Without a device on the connection, the switch is reported as NOT_PAIRED.
            if ((conn == null) || (conn.getDevice() == null)) {
                Logger.debug(TAG, String.format("switch to %s [failed]", device.toString()));
                throw new BleError(BleError.BleErrorCode.NOT_PAIRED, "switchBle failed", "i don't know");
            }

            Logger.debug(TAG, String.format("switch to %s [end:%s]", device.toString(), DeviceAddressStore.getDeviceAddress(context)));
            return conn.getDevice();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes no lock, so it can be called while switchBle holds the write lock. It only ends the
     * host lookup loop.
     */
    public static void cancelSwitch() {
        switchCancelled = true;
    }

    /**
     * Stores the device, posts it to listeners and starts a thread that reads the device's system
     * timestamp into preferences. The returned device may be the previously saved instance rather
     * than bleDevice, as decided by storeDevice.
     */
    private static BleDevice saveDeviceAndSync(final Context context, BleDevice bleDevice, boolean forcePreserveName) {
        // save current device.
        BleDevice device = BleCache.storeDevice(context, bleDevice, forcePreserveName);
        DeviceHolder holder = new DeviceHolder();
        holder.device = device;
        notifier.post(holder);

        // fetch the system timestamp of the device in background.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BleConnection connection = getConnection(context);
                    SystemTimeStamp systemTimeStamp = connection.getPairingIfs().getSystemTimeStamp();
                    if (systemTimeStamp != null) {
                        Prefs.putInt(context, "system_timestamp", systemTimeStamp.combined);
                    }
                } catch (BleError e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        return holder.device;
    }

    /**
     * If no device is saved, null is passed on.
     */
    public static void setDevicePower(Context context, boolean power) {
        BleDevice savedAddress = BleCache.getSavedAddress(context);
        BleService.sendUpdateWithPower(context, savedAddress, power);
    }

    // Lets a checked exception pass through a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared RuntimeException return is never produced. It lets callers write "throw
        // sneakyThrow(e)", so the compiler treats that branch as ended.
        throw (T) thrown;
    }

    /**
     * Thrown by switchBle when no connection succeeded within the retry window.
     */
    static public class SwitchException extends Exception {
    }

    public static class DeviceHolder {
        public BleDevice device;
    }

    private static class LockFactory {
        private final ReadWriteLock rwLock;
        private final LockCounter counter;

        public LockFactory() {
            this.rwLock = new ReentrantReadWriteLock();
            this.counter = new LockCounter();
        }

        /**
         * An empty name is logged as "unknown".
         */
        public LoggingLock readLock(String name) {
            String realName = MessageFormatter.isEmpty(name) ? "unknown" : name;
            return new LoggingLock(this.rwLock.readLock(), "r", realName, this.counter, true);
        }

        public LoggingLock writeLock(String name) {
            String realName = MessageFormatter.isEmpty(name) ? "unknown" : name;
            return new LoggingLock(this.rwLock.writeLock(), "w", realName, this.counter, true);
        }
    }

    /**
     * Incremented before the underlying lock is acquired, so the logged count includes threads
     * still waiting as well as those holding the lock.
     */
    private static class LockCounter {
        public int count = 0;
    }

    private static class LoggingLock implements Lock {
        private final Lock delegate;
        private final String mode;
        private final String tag;
        private final LockCounter counter;
        private final boolean logging;
        private long lockedAt;

        public LoggingLock(Lock delegate, String mode, String tag, LockCounter counter, boolean logging) {
            this.delegate = delegate;
            this.mode = mode;
            this.tag = tag;
            this.counter = counter;
            this.logging = logging;
        }

        @Override
        public void lock() {
            if (this.logging) {
                synchronized (this.counter) {
                    this.counter.count++;
                    Logger.debug(TAG, String.format("[BleAccessLock:%s][lock:%d] %s", this.mode, this.counter.count, this.tag));
                }
                // Recorded before waiting, so the period logged at unlock includes any wait time.
                this.lockedAt = System.currentTimeMillis();
            }

            this.delegate.lock();
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            // These methods delegate without touching the counter or lockedAt, whereas unlock
            // always decrements and logs.
            this.delegate.lockInterruptibly();
        }

        @Override
        public Condition newCondition() {
            return this.delegate.newCondition();
        }

        @Override
        public boolean tryLock() {
            return this.delegate.tryLock();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return this.delegate.tryLock(time, unit);
        }

        @Override
        public void unlock() {
            // Releases first and logs afterward, so logging never extends the time the lock is
            // held.
            this.delegate.unlock();
            if (this.logging) {
                long period = System.currentTimeMillis() - this.lockedAt;
                synchronized (this.counter) {
                    this.counter.count--;
                    Logger.debug(TAG, String.format("[BleAccessLock:%s][unlock:%d][%d] %s", this.mode, this.counter.count, period, this.tag));
                }
            }

        }
    }
}
