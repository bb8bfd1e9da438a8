/*
 * Keeps one process-wide BLE link to a device in static state: a single BleControl, the current
 * BleConnection and the BleDevice it belongs to. The connect methods either use a given address or
 * scan and pick devices by RSSI. In both cases the device is passed to BleConnectorImpl.connect
 * and the result is wrapped in a new BleConnection. connectionLock guards currentConnection and
 * currentDevice. connect, getIp and getCurrentConnectionWithTimeout first take bleLock with a
 * bounded wait. abort sets a volatile flag that connectNearest and connectNearest2 check between
 * their steps.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleControl;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleScanEventListener;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleScanParam;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;
import jp.co.draratro.ts.lspxsdk.ble.ifs.internal.BleConnectorImpl;
import jp.co.draratro.ts.lspxsdk.ble.ifs.internal.BleLock;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import lombok.SneakyThrows;

public class BleConnector {
    private static final String logTag = BleConnector.class.getName();

    /**
     * Null when no connection is held. The connect methods set it, and breakCurrentConnection
     * clears it.
     */
    private static BleConnection currentConnection = null;
    /**
     * Device of the last connect. It is only compared when currentConnection is non-null, and
     * breakCurrentConnection does not clear it.
     */
    private static BleDevice currentDevice = null;
    private static final Object connectionLock = new Object();
    private static final Object scanLock = new Object();
    /**
     * Outer lock taken with a timeout by connect, getIp and getCurrentConnectionWithTimeout. In
     * those methods it is always acquired before connectionLock, which keeps a single lock order.
     */
    private static final BleLock bleLock = new BleLock();
    private static BleControl bleControl = new BleControl();
    /**
     * Volatile so that a call to abort from another thread is seen by the thread running a connect
     * loop.
     */
    private static volatile boolean abortRequested = false;

    /**
     * Get current connection with timeout wait
     *
     * @return null: no connection
     */
    @SneakyThrows
    public static BleConnection getCurrentConnectionWithTimeout() {
        // The wait is bounded to 5000 ms. On timeout a TIMEOUT_INTERNAL BleError is thrown through
        // @SneakyThrows, even though the method declares no checked exception; its message names
        // connect.
        if (!bleLock.tryLock(5000)) {
            throw new BleError(BleError.BleErrorCode.TIMEOUT_INTERNAL, "timeout @ BleConnector.connect");
        }
        try {
            return BleConnector.getCurrentConnection();
        } finally {
            bleLock.unlock();
        }
    }

    /**
     * Get current connection
     *
     * @return null: no connection
     */
    public static BleConnection getCurrentConnection() {
        // This blocks while any connect, scan or nearest-device search holds connectionLock, so a
        // caller may wait through a whole scan.
        synchronized (connectionLock) {
            return currentConnection;
        }
    }

    /**
     * Set refuse to estabish new connection
     *
     * @param refuse true: refuse, false:accept
     */
    public static void refuseNewConnection(boolean refuse) {
        // Only toggles BleControl's connection lock. What a later connect does while connections
        // are refused is decided inside BleControl.
        if( refuse ) {
            BleConnector.bleControl.lockConnection();
        }
        else {
            BleConnector.bleControl.unlockConnection();
        }
    }

    /**
     * add connection listener
     *
     * @param key      key
     * @param listener listener
     */
    public static void setOnConnectionListener(String key, BleConnectionListener listener) {
        BleConnectorImpl.setOnConnectionListener(key, listener);
    }

    /**
     * remove connection listener
     *
     * @param key key
     */
    public static void removeOnConnectionListener(String key) {
        BleConnectorImpl.removeOnConnectionListener(key);
    }

    /**
     * Scan device of current connection
     *
     * @param context android context
     * @param timeout [msec]
     * @return false: time out
     */
    public static boolean scan(Context context, int timeout) {
        // connectionLock is held across the whole scan. The inner scan(context, device, timeout)
        // enters the same monitor again, which Java monitors allow.
        synchronized (connectionLock) {
            BleConnection conn = BleConnector.getCurrentConnection();
            if (conn != null) {
                BleDevice device = conn.getDevice();
                if (device == null) {
                    return false;
                } else {
                    return BleConnector.scan(context, device, timeout);
                }
            }
            return false;
        }
    }

    /**
     * @return true: connecting or connected
     */
    public static boolean isExistConnectSession() {
        // True while a link attempt is still in progress as well as after it is established.
        return (bleControl.isConnecting() || bleControl.isConnected()) ? true : false;
    }

    /**
     * Judge BLE is enable
     *
     * @param context android context
     * @return true:enable
     */
    public static boolean isEnable(Context context) {
        return bleControl.isEnable(context);
    }

    /**
     * Connect device specified by address with timeout
     *
     * @param context android context
     * @param address device address
     * @return connection
     */
    public static BleConnection connect(Context context, String address) throws BleError {
        return BleConnector.connect(context, address, true);
    }

    /**
     * Connect device specified by address with timeout
     *
     * @param context       android context
     * @param address       device address
     * @param isAutoConnect set false to try connect once.
     * @return connection
     */
    @SneakyThrows
    public static BleConnection connect(Context context, String address, boolean isAutoConnect) {
        if (!bleLock.tryLock(5000)) {
            throw new BleError(BleError.BleErrorCode.TIMEOUT_INTERNAL, "timeout @ BleConnector.connect");
        }
        try {
            synchronized (connectionLock) {
                // Same address, compared case-insensitively, with a live connection: the device is
                // connected again without re-initializing BleControl or clearing cached ranges.
                // Auto-connect is always used here, whatever isAutoConnect says.
                if ((currentConnection != null) &&
                        (currentDevice.getAddress().compareToIgnoreCase(address) == 0)) {
                    // reconnect
                    currentConnection = connectDefault(currentDevice);
                    return currentConnection;
                }

                // Cleared before initialize, so a failing initialize or connect leaves no stale
                // connection recorded.
                currentConnection = null;
                BleError error = bleControl.initialize(context);
                if (error.isError()) throw error;
                // Cached picture and projector ranges from the previous device are dropped before
                // connecting to a different address.
                BlePictureTuneIfs.clearPictureRange();
                BleProjectorIfs.clearRange();

                currentDevice = new BleDevice(address);
                // If connectDevice throws, currentConnection stays null while currentDevice
                // already holds the new address.
                currentConnection = connectDevice(currentDevice, isAutoConnect);
                return currentConnection;
            }
        } finally {
            bleLock.unlock();
        }
    }

    /**
     * Find nearest device and connect it with default timeout
     * Exclude devices specified in parameter.
     *
     * @param context          android context
     * @param excludingDevices excluding devices
     * @return connection
     */
    @SneakyThrows
    public static BleConnection connectNearest(Context context, BleDevice[] excludingDevices) {
        // Only connectionLock is taken here, not bleLock.
        synchronized (BleConnector.connectionLock) {
            BleLog.d(BleConnector.logTag, "connectNearest");
            // Reset at the start so that an abort left over from an earlier operation does not
            // cancel this one. An abort made before this line is therefore lost.
            BleConnector.abortRequested = false;
            // Any existing connection is dropped first. If its disconnect throws, the error
            // propagates and currentConnection keeps its old value.
            if (BleConnector.currentConnection != null) {
                // disconnect connected device
                BleConnector.currentConnection.disconnect();
                BleConnector.currentConnection = null;
            }

            BleError error = BleConnector.bleControl.initialize(context);
            if (error.isError()) throw error;

            // find device
            BleDevice deviceNearest = BleConnector.findNearestDevice(excludingDevices);
            // Null means the scan ended without finding a non-excluded device whose RSSI is above
            // -70.
            if (deviceNearest == null) {
                throw new BleError(BleError.BleErrorCode.NOT_FOUND, "BLE device not found", "make phone and lspxp close");
            }
            // Abort is only checked after the scan has run to its end, so aborting during the scan
            // does not shorten it.
            if (BleConnector.abortRequested) throw BleError.canceled();

            // connect device
            BleConnector.currentDevice = deviceNearest;

            BleConnector.currentConnection = BleConnector.connectDefault(deviceNearest);
            return BleConnector.currentConnection;
        }
    }

    /**
     * Scan device specified by address
     *
     * @param context android context
     * @param device  LSPX-P2 device address
     * @param timeout [msec]
     * @return false then device not found
     */
    @SneakyThrows
    public static boolean scan(Context context, BleDevice device, int timeout) {
        synchronized (connectionLock) {
            // Device addresses are matched case-insensitively in onDiscover below.
            BleLog.d(BleConnector.logTag, "scan : " + device.toString());
            BleConnector.abortRequested = false;
            BleError error = bleControl.initialize(context);
            if (error.isError()) throw error;

            final Object waiter = new Object();

            // Mutable holder, because the anonymous listener can only capture effectively final
            // locals and needs to report results back.
            class BoolObj {
                boolean value = false;
            }

            final BoolObj isFind = new BoolObj();
            final BoolObj isEnd = new BoolObj();

            // On a match the listener stops the scan. The wait below ends only when endScanning or
            // onFailed sets isEnd, and isFind then tells whether the device was seen.
            bleControl.startScan(new BleScanParam(new BleScanEventListener() {
                @Override
                public void onDiscover(BluetoothDevice bluetoothDevice, int rssi,
                                       boolean isNearest, int index, boolean isLast) {
                    String address = device.getAddress();
                    if (address != null) {
                        if (address.compareToIgnoreCase(bluetoothDevice.getAddress()) == 0) {
                            // Marked before stopScan so the result is already set when the scan
                            // reports its end.
                            isFind.value = true;
                            bleControl.stopScan();
                        }
                    }
                }

                @Override
                public void endScanning() {
                    isEnd.value = true;
                    synchronized (waiter) {
                        waiter.notify();
                    }
                }

                @Override
                public void onFailed(BleError error) {
                    // A failure also ends the wait, with isFind left false unless the device had
                    // already been seen, in which case the method still returns true.
                    isEnd.value = true;
                    synchronized (waiter) {
                        waiter.notify();
                    }
                }
            }, timeout));

            // The loop re-checks isEnd, so both a spurious wakeup and a notify sent before this
            // wait starts are handled. An interrupt leaves the loop and returns whatever isFind
            // holds at that moment.
            synchronized (waiter) {
                try {
                    while (!isEnd.value) {
                        waiter.wait();
                    }
                } catch (final InterruptedException e) {
                }
            }

            return isFind.value;
        }
    }

    /**
     * Abort pairing and connection
     */
    public static void abort() {
        // Only sets the flag. connectNearest and connectNearest2 throw a CANCELED error the next
        // time they check it.
        BleConnector.abortRequested = true;
    }

    /**
     * Disconnect errors are ignored, and the connection is cleared in any case. currentDevice is
     * left unchanged.
     */
    public static void breakCurrentConnection() {
        synchronized (connectionLock) {
            if( BleConnector.currentConnection != null) {
                try {
                    BleConnector.currentConnection.disconnect();
                }
                catch (BleError e) {
                    //Ignore
                }
            }
            BleConnector.currentConnection = null;
        }
    }

    /**
     * Per-search state shared between the scan callbacks and the waiting thread. Because
     * mRssiNearest starts at -70, findNearestDevice only accepts devices whose RSSI is strictly
     * above -70.
     */
    private static class FindNearestState {
        public static final int mRssiThreshold = -70;
        public int mRssiNearest = -70;
        public BleDevice mDeviceCandidate = null;
        public boolean mScanEnded = false;
        public final Object mAutoPairWaiter = new Object();
    }

    /**
     * Package-private access to the same monitor that guards the static connection state.
     */
    static Object getConnectionLock() {
        return connectionLock;
    }

    public static BleConnection connectNearest(Context context) {
        return connectNearest(context, null);
    }

    /**
     * Always requests auto-connect.
     */
    private static BleConnection connectDefault(BleDevice device) {
        return connectDevice(device, true);
    }

    @SneakyThrows
    private static BleConnection connectDevice(BleDevice device, boolean isAutoConnect) {
        BleLog.d(BleConnector.logTag, String.format("connect device[%s/%s]", device.getName(), device.getAddress()));

        // A BleError whose isError() is false means success. Any other result is thrown through
        // @SneakyThrows.
        BleError error = BleConnectorImpl.connect(bleControl, device, isAutoConnect);
        if (error.isError()) {
            throw error;
        }

        // A fresh BleConnection is built on every call, including a reconnect to the same device.
        return new BleConnection(bleControl, device, null);
    }

    @SneakyThrows
    private static BleDevice findNearestDevice(BleDevice[] excludingDevices) {
        final FindNearestState nearest = new FindNearestState();

        // The callbacks keep the single best device. For example, sightings at -80, -65 and -60
        // give: -80 is skipped because it is not above -70, -65 becomes the candidate, and -60
        // replaces it.
        BleScanParam param = new BleScanParam(new BleScanEventListener() {
            @Override
            public void endScanning() {
                synchronized (nearest.mAutoPairWaiter) {
                    nearest.mScanEnded = true;
                    nearest.mAutoPairWaiter.notify();
                }
            }

            @Override
            public void onDiscover(BluetoothDevice device, int rssi, boolean isNearest, int index, boolean isLast) {
                BleLog.d(BleConnector.logTag,
                        String.format("find device[%s/%s/%d]", device.getName(), device.getAddress(), rssi));

                // not excluded device?
                if (excludingDevices != null) {
                    for (BleDevice excludingDevice : excludingDevices) {
                        // Exclusion here compares addresses case-insensitively, while
                        // containsDevice uses BleDevice.equals.
                        if (excludingDevice.getAddress().compareToIgnoreCase(device.getAddress()) == 0) {
                            return;
                        }
                    }
                }

                // nearest device?
                if (rssi > nearest.mRssiNearest) {
                    // The comparison is strictly greater, so when two devices have equal RSSI the
                    // first one seen is kept.
                    nearest.mDeviceCandidate = new BleDevice(device.getAddress(), device.getName());
                    nearest.mRssiNearest = rssi;
                }
            }

            @Override
            public void onFailed(BleError error) {
                synchronized (nearest.mAutoPairWaiter) {
                    nearest.mScanEnded = true;
                    nearest.mAutoPairWaiter.notify();
                }
            }
        }, 1234L);

        // A startScan error is thrown before waiting, so the wait only starts once a scan is
        // running.
        BleError error = bleControl.startScan(param);
        if (error.isError()) throw error;

        // wait end
        try {
            synchronized (nearest.mAutoPairWaiter) {
                // Waits until the scan ends or fails. An interrupt prints the trace and returns the
                // candidate found so far, which may be null.
                while (!nearest.mScanEnded) {
                    nearest.mAutoPairWaiter.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return nearest.mDeviceCandidate;
    }

    /**
     * Matching relies on BleDevice.equals, so the result follows however BleDevice defines
     * equality.
     */
    private static boolean containsDevice(BleDevice device, BleDevice[] excludingDevices) {
        if (device != null && excludingDevices != null) {
            for (BleDevice excludingDevice : excludingDevices) {
                if (device.equals(excludingDevice)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Find device list
     * The connecting order is sorted by RSSI descendant order
     *
     * @param context context
     * @return connection
     */
    @SneakyThrows
    public static BleConnection connectNearest2(Context context, BleDevice[] excludingDevices) {

        // Collects every device at or above the threshold together with its best RSSI, sorts them
        // strongest first, and tries each in turn until one connects. An excluded device is kept
        // only when reading its pairing id fails with ACCESS_DENIED.
        synchronized (( BleConnector.connectionLock )) {
            BleLog.d(BleConnector.logTag, "connectNearest2");
            BleConnector.abortRequested = false;

            if( BleConnector.currentConnection != null ) {
                // disconnect connected device
                BleConnector.currentConnection.disconnect();
                BleConnector.currentConnection = null;
            }

            // initialize BLE
            BleError error = BleConnector.bleControl.initialize(context);
            if( error.isError() ) throw error;

            // start scan
            final HashMap<BleDevice, Integer> deviceMap = new HashMap<>();
            // Here FindNearestState is used only for its waiter object; mScanEnded and
            // mRssiNearest are not used.
            final FindNearestState nearest = new FindNearestState();

            BleScanParam param = new BleScanParam( new BleScanEventListener() {
                @Override
                public void endScanning() {
                    synchronized ( nearest.mAutoPairWaiter ) {
                        nearest.mAutoPairWaiter.notify();
                    }
                }

                @Override
                public void onDiscover( BluetoothDevice bluetoothDevice, int rssi,
                                        boolean isNearest, int index, boolean isLast ) {
                    BleLog.d(BleConnector.logTag, String.format("find device[%s/%s/%d]",
                            bluetoothDevice.getName(), bluetoothDevice.getAddress(), rssi));

                    // threshold
                    if(FindNearestState.mRssiThreshold > rssi ) return;

                    // add device map
                    BleDevice dev = new BleDevice(bluetoothDevice.getAddress(), bluetoothDevice.getName());
                    // A repeated sighting keeps the strongest value. For example, -68 then -60
                    // stores -60, and a later -65 leaves -60. A reading of -70 passes the
                    // threshold check, while -71 is dropped.
                    Integer rssiStored = deviceMap.get(dev);

                    if( rssiStored == null ) {
                        deviceMap.put(dev, rssi);
                    }
                    else if( rssi > rssiStored ) {
                        deviceMap.put(dev, rssi);
                    }
                }

                @Override
                public void onFailed(BleError error) {
                    synchronized ( nearest.mAutoPairWaiter ) {
                        nearest.mAutoPairWaiter.notify();
                    }
                }
            }, 1234L);
            error = BleConnector.bleControl.startScan(param);

            // waiting end
            while( true ) {
                try {
                    synchronized (nearest.mAutoPairWaiter) {
                        // Any wakeup, such as one from endScanning or onFailed, ends the wait. An
                        // interrupt goes back to waiting.
                        nearest.mAutoPairWaiter.wait();
                    }
                    break;
                } catch (InterruptedException e) {
                    //Ignore
                }
            }

            // The startScan result is only examined after the wait has returned.
            if( error.isError() ) throw error;
            if( BleConnector.abortRequested ) throw BleError.canceled();

            // sort RSSI
            List<Map.Entry<BleDevice, Integer>> entryArray = new ArrayList<>(deviceMap.entrySet());
            Collections.sort(entryArray, new Comparator<Map.Entry<BleDevice, Integer>>() {
                @Override // compare for descendant order
                public int compare(Map.Entry<BleDevice, Integer> entry1, Map.Entry<BleDevice, Integer> entry2) {
                    // Comparing entry2 to entry1 sorts in descending order. For example, {A:-60,
                    // B:-55} is tried as B first, then A.
                    return entry2.getValue().compareTo(entry1.getValue());
                }
            });

            // connect in RSSI order
            BleConnection conn = null;
            BleDevice dev = null;
            for( Map.Entry<BleDevice, Integer> e: entryArray ) {
                try {
                    // Checked before every attempt. The CANCELED error is caught below and
                    // rethrown.
                    if( BleConnector.abortRequested ) throw BleError.canceled();
                    dev = e.getKey();
                    Integer rssi = e.getValue();
                    BleLog.d(BleConnector.logTag, String.format("connect device[%s/%s/%d]", dev.getName(), dev.getAddress(), rssi));

                    // connect device
                    conn = connectDefault(dev);

                    // excluded device: take it only when access is denied
                    if (containsDevice(dev, excludingDevices)) {
                        try {
                            // getMyId acts as a probe. If it succeeds, the excluded device is
                            // accessible and is skipped. If it fails with ACCESS_DENIED, the
                            // device is kept and chosen.
                            conn.getPairingIfs().getMyId();
                            BleConnection excluded = conn;
                            conn = null;
                            dev = null;
                            try {
                                excluded.disconnect();
                            } catch (BleError ignored) {
                                //Ignore
                            }
                            continue;
                        } catch (BleError ex) {
                            // Any error other than ACCESS_DENIED drops this device and moves on to
                            // the next one.
                            if (ex.code != BleError.BleErrorCode.ACCESS_DENIED ) {
                                conn.disconnect();
                                conn = null;
                                dev = null;
                                continue;
                            }
                        }
                    }
                    // Reached for a device that is not excluded, or for an excluded device that
                    // was refused with ACCESS_DENIED.
                    break;
                }
                catch( BleError ex ) {
                    // Connect failures other than cancel are swallowed so that the next device in
                    // RSSI order is tried.
                    if( ex.code == BleError.BleErrorCode.CANCELED ) throw ex;
                }
            }
            // Null when no device passed the threshold, or when every attempt failed or was
            // skipped.
            if( conn == null ) {
                throw new BleError(BleError.BleErrorCode.NOT_FOUND, "BLE device not found", "make phone and lspxp close");
            }

            // record connect device
            BleConnector.currentDevice = dev;
            BleConnector.currentConnection = conn;
            return conn;
        }
    }

    /**
     * Get IP address
     *
     * @param context android context
     * @return IP address
     * @throws BleError BleErrorCode.NOT_PAIRED:not paired, BleErrorCode.TIMEOUT_INTERNAL:lock or scan timeout
     */
    public static EndPoint getIp(Context context) throws BleError {
        // Waits up to 1234 ms for bleLock. Holding it keeps connect from replacing the connection
        // while the endpoint is being read.
        if( !BleConnector.bleLock.tryLock(1234)) {
            throw new BleError(BleError.BleErrorCode.TIMEOUT_INTERNAL, "lock timeout @ BleConnector.getIp()");
        }

        try {
            final BleError.BleErrorCode errorReturn = BleError.BleErrorCode.NOT_PAIRED;

            // Without a recorded connection the error is NOT_PAIRED.
            if (BleConnector.currentConnection == null) {
                throw new BleError(errorReturn);
            }

            // scan if needed
            int timeout = 1234;
            // When the link is down, the recorded device is scanned for first. If it is not seen
            // within the timeout, the call fails with TIMEOUT_INTERNAL.
            if (!BleConnector.isConnected()) {
                if (!scan(context, timeout)) {
                    throw new BleError(BleError.BleErrorCode.TIMEOUT_INTERNAL, "scan timeout @ BleConnector.getIp()");
                }
            }

            long tickStart = System.currentTimeMillis();
            // Retries the endpoint read until it succeeds, for up to 3000 ms after tickStart.
            // NOT_PAIRED stops the loop at once; other errors are retried and then rethrown. For
            // example, an error at 3100 ms elapsed is rethrown.
            while (true) {
                try {
                    // connectionLock is taken separately for each attempt, so
                    // breakCurrentConnection can run between attempts, and the next attempt then
                    // fails with NOT_PAIRED.
                    synchronized (connectionLock) {
                        final BleConnection conn = BleConnector.currentConnection;
                        if (conn == null) {
                            throw new BleError(errorReturn);
                        }
                        return conn.getDeviceIfs().getEndPoint();
                    }
                } catch (BleError error) {
                    if (error.code == errorReturn) throw error;

                    if (3000 <= (System.currentTimeMillis() - tickStart)) {
                        throw error;
                    }
                }
            }
        }
        finally {
            bleLock.unlock();
        }

    }

    /**
     * Get IP address no exception
     *
     * @param context android context
     * @return IP address
     */
    public static EndPoint getIpNoException(Context context) {
        try {
            return getIp(context);
        } catch (BleError error) {
            // Every BleError, including a lock timeout or NOT_PAIRED, becomes null here.
            return null;
        }
    }

    /**
     * Judge bluetooth is connected
     *
     * @return true:connected
     */
    public static boolean isConnected() {
        return BleConnector.bleControl.isConnected();
    }
}
