/*
 * Manages one BLE GATT connection, its notification setup and the device's bond state, with each
 * public operation opening an execution on the base class that is later closed through
 * notifyExecutionEnd, notifyExecutionSucceeded or notifyFailedOnWorker. connect opens the client,
 * and the on* handlers then carry the flow onward: onConnected starts service discovery,
 * onServicesDiscovered begins enabling notifications, and each onDescriptorWrite triggers the next
 * write until the queue is empty and onGattReady ends the execution. onDisconnected clears the
 * shared flags and ends the open execution after a short delay. bond and unbond register a
 * broadcast receiver and finish only when it sees the final bond state.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;

/**
 * BLEのGATTコネクタ.<br>
 */
class BleGattConnector extends BleExecutorBase {

    private static final String logTag = BleGattConnector.class.getName();

    /** notificationを有効にするcharacteristicのQueue。 */
    private Queue characteristicQueue = new LinkedList();

    /**
     * Set only by startExecutionBond and cleared when an execution ends, so a non-null value means
     * bondStateReceiver is currently registered on it.
     */
    private Context context;
    /**
     * Target of the current connection, set by connect and cleared by clearConnectionState; bond,
     * unbond and isBonded depend on it.
     */
    private BluetoothDevice device;

    /**
     * The single client held at a time; connect closes any previous one before opening another.
     */
    private BluetoothGatt gatt;

    /**
     * True from connectGatt until onConnected or onDisconnected runs, or until connectGatt throws.
     */
    private boolean connecting = false;
    /**
     * Set only by a successful onConnected; connect, disconnect, bond and unbond branch on it.
     */
    private boolean connected = false;
    /**
     * ready.
     */
    private boolean ready = false;
    /**
     * bonding and unbonding are set only after the bond request is accepted, and the receiver
     * ignores every broadcast while both are false.
     */
    private boolean bonding = false;
    private boolean unbonding = false;
    /**
     * True while a descriptor write is outstanding, so enableNextNotification never issues a
     * second write before onDescriptorWrite clears it.
     */
    private boolean writePending = false;

    private BleConnectionEventListener connectionListener;
    /**
     * Listener for bond and unbond, kept separately so bond events do not replace the connection
     * listener.
     */
    private BleConnectionEventListener bondListener;

    /**
     * First failure recorded by the handlers; onDisconnected reports it when the link drops before
     * reaching ready.
     */
    private BleError lastError;

    private int disconnectStatus = BluetoothGatt.GATT_SUCCESS;

    /**
     * Time of the last successful connect, used by onDisconnected to measure how long the link
     * lasted.
     */
    private long lastEventTime = 0;

    /**
     * Set by readRssi and used by onReadRssi to deliver the result.
     */
    private BleRemoteControlEventListener remoteControlListener;

    /**
     * Descriptor that enableNextNotification writes ENABLE_NOTIFICATION_VALUE to on each queued
     * characteristic.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = //
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Static counters shared by all instances; they are only incremented and written out by
     * logStates.
     */
    private static Integer connectCount = 0;
    private static Integer connectAttemptCount = 0;
    private static Integer connectedCount = 0;
    private static Integer connectFailedCount = 0;
    private static Integer disconnectCount = 0;
    private static Integer gattDisconnectCount = 0;
    private static Integer disconnectedCount = 0;
    private static Integer disconnectFailedCount = 0;

    /**
     * * ブロードキャストレシーバ：
     * <p>
     * Bondを実施すると本レシーバにBonding完了イベント通知される。<br>
     * 完了したらExecutorのスレッドwake upする。<br>
     * 実行終了の通知時にレシーバをunregisterするため、contextを記憶しておく。<br>
     */
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while no bond operation is pending are ignored.
            if (!bonding && !unbonding) {
                return;
            }
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            // A missing extra yields Integer.MIN_VALUE, which falls into the default branches and
            // is ignored.
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
            BleLog.d("Bond", String.format("onRecieved[state:%d]", state));
            if (bonding) {
                switch (state) {
                    case BluetoothDevice.BOND_BONDED:
                        BleLog.d("Bond", String.format("onRecieved[state:%d] 02", state));
                        bonding = false;
                        if (bondListener != null) {
                            bondListener.onConnected(null);
                        }
                        BleLog.d("Bond", String.format("onRecieved[state:%d] 03", state));
                        notifyExecutionSucceeded();
                        return;
                    // Falling back to BOND_NONE while bonding means the pairing did not complete,
                    // so the execution ends with NOT_CONNECTED.
                    case BluetoothDevice.BOND_NONE:
                        bonding = false;
                        if (bondListener != null) {
                            bondListener.onDisconnected();
                        }
                        notifyExecutionEnd(
                                new BleError(BleError.BleErrorCode.NOT_CONNECTED));
                        return;
                    // do nothing
                    case BluetoothDevice.BOND_BONDING:
                        return;
                    default:
                        return;
                }
            } else if (unbonding) {
                switch (state) {
                    // Still bonded means the removal has not finished yet, so the receiver keeps
                    // waiting.
                    case BluetoothDevice.BOND_BONDED:
                        return;
                    // Removing the bond ends the execution through notifyExecutionSucceeded.
                    case BluetoothDevice.BOND_NONE:
                        unbonding = false;
                        if (bondListener != null) {
                            bondListener.onDisconnected();
                        }
                        notifyExecutionSucceeded();
                        return;
                    // do nothing
                    case BluetoothDevice.BOND_BONDING:
                        return;
                    default:
                        return;
                }
            }
        }
    };

    /**
     * Hands this instance to BleGattCallback, whose callback object is the one later passed to
     * connectGatt.
     */
    public BleGattConnector() {
        BleGattCallback.setGattConnector(this);
    }

    /**
     * Registers the bond receiver and opens the execution before any check, so every early exit
     * still reports through the listener. The execution stays open after createBond succeeds, and
     * the receiver closes it.
     */
    public void bond(Context context, BleConnectionEventListener listener) {
        this.startExecutionBond(context);
        this.bondListener = listener;

        if (!connected) {
            notifyFailedOnWorker(listener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "ble is not connected", "make connection first"));
            return;
        }

        if (device == null) {
            notifyFailedOnWorker(listener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "device is not set",
                            "maybe problem on code."
                                    + " call with param 'device'. or address is invalid"));
            return;
        }

        // isBonded also counts BOND_BONDING, so a pairing already in progress is reported as
        // success immediately.
        if (this.isBonded()) {
            if (bondListener != null) { bondListener.onConnected(null); }
            notifyExecutionSucceeded();
            return;
        }

        BleLog.d("Bond", String.format("start"));
        boolean result = device.createBond();
        if (!result) {
            this.notifyFailedOnWorker(this.bondListener,
                    new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN,
                            "bonding failed", "is ble rejected?"));
            return;
        }

        // From here completion arrives only through bondStateReceiver.
        bonding = true;
    }

    /**
     * connect.
     * @param context context
     * @param targetDevice device
     * @param listener listener
     */
    public void connect(
            Context context, BluetoothDevice targetDevice, BleConnectionEventListener listener) {
        startExecution();
        connectCount++;

        // Already connected: connected and ready are replayed to the listener stored by the
        // earlier connect, because connectionListener is not replaced until the next step.
        if (connected) {
            notifyConnected();
            notifyReady();
            notifyExecutionSucceeded();
            return;
        }

        connectionListener = listener;

        // A null device ends with INVALID_ARGS before any state is touched.
        if (targetDevice == null) {
            this.notifyFailedOnWorker(listener,
                    new BleError(BleError.BleErrorCode.INVALID_ARGS,
                            "device is not set",
                            "maybe problem on code."
                                    + " call with param 'device'. or address is invalid"));
            return;
        }

        logStates("connect start" + targetDevice.getAddress());

        device = targetDevice;
        connectAttemptCount++;

        // The queue is refilled on every attempt so that notification setup restarts from the
        // first characteristic after a reconnect.
        this.fillCharacteristicQueue();
        this.prepareConnect();

        /* 処理最後にconnectGattするとcallbackが非同期で戻ってくる。 */
        BluetoothGatt newGatt = null;
        try {
            try {
                // Closing the old client first keeps only one client open at a time.
                if (gatt != null) {
                    gatt.close();
                    gatt = null;
                }
                connecting = true;
                // With autoConnect true the call returns at once, and the outcome arrives later
                // through onConnected or onDisconnected.
                newGatt = gatt = device.connectGatt(context, true, BleGattCallback.getCallback());
            } catch (Exception e) {
                connecting = false;

                BleError error = new BleError(BleError.BleErrorCode.DEAD_CONNECTION,
                        e.getMessage(),
                        "re-connect.");
                this.notifyFailedOnWorker(listener, error);
            }
        } finally {
            // newGatt stays null when connectGatt throws or returns null. A thrown exception is
            // already reported in the catch above, which also clears connecting.
            if (newGatt == null && connecting) {
                BleError error = new BleError(BleError.BleErrorCode.DEAD_CONNECTION,
                        "Maybe DeadObjectException",
                        "re-connect. or set bluetooth \"on\"");
                this.notifyFailedOnWorker(listener, error);
            }
        }
    }

    /**
     * 接続開始前の準備処理.<br>
     */
    private void prepareConnect() {
        // do nothing
    }

    /**
     * When not connected, emits disconnected and ends with ALREADY_DONE without touching the
     * client; otherwise the execution stays open until onDisconnected ends it.
     */
    public void disconnect() {
        startExecution();
        logStates("disconnect start");
        disconnectCount++;

        if (!connected) {
            /* 未接続であれば、工程を飛ばして、disconnectedイベントを発火する。 */
            BleLog.d("disconnect skipped : not connected");
            notifyDisconnected();
            notifyExecutionEnd(
                    new BleError(BleError.BleErrorCode.ALREADY_DONE,
                            "ble is already disconnected"));
            return;
        }
        if (gatt == null) {
            BleLog.d("disconnect failed : no gatt");
            notifyFailedOnWorker(connectionListener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "ble is not initialized", "initialize first"));
            return;
        }

        gattDisconnectCount++;
        gatt.disconnect();
    }

    /**
     * Same as disconnect but without the connected check, so it also tears down a client that is
     * still connecting.
     */
    public void disconnectForce() {
        startExecution();
        logStates("disconnect_f start");
        disconnectCount++;
        if (gatt == null) {
            BleLog.d("disconnect failed : no gatt");
            notifyFailedOnWorker(connectionListener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "ble is not initialized", "initialize first"));
            return;
        }

        gattDisconnectCount++;
        gatt.disconnect();
    }

    /**
     * Read from the client rather than from device, so it returns null once clearConnectionState
     * has run.
     */
    public String getConnectedAddress() {
        String address = null;
        if (gatt != null) {
            address = gatt.getDevice().getAddress();
        }
        return address;
    }

    public BluetoothGatt getGatt() {
        return this.gatt;
    }

    /**
     * Ignores the context and always returns true.
     */
    public boolean initialize(Context context) {
        return true;
    }

    /**
     * Closes the client, resets local state and reports disconnection without calling disconnect
     * on the client.
     */
    public void invalidate() {
        startExecution();
        if (gatt != null) {
            gatt.close();
        }
        // State is cleared before listeners are told, so isConnected is already false inside their
        // callbacks.
        clearConnectionState();
        notifyDisconnected();
        notifyExecutionSucceeded();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns true for both BONDED and BONDING, and false when there is no device. It is
     * synchronized on the same lock as clearConnectionState.
     */
    public synchronized boolean isBonded() {
        if (device == null) {
            return false;
        }
        return device.getBondState() == BluetoothDevice.BOND_BONDED
                || device.getBondState() == BluetoothDevice.BOND_BONDING;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unregisters the bond receiver only if startExecutionBond registered it, and nulls context so
     * a second end does not unregister again.
     */
    @Override
    public void notifyExecutionEnd(BleError error) {
        if (context != null) {
            context.unregisterReceiver(bondStateReceiver);
            context = null;
        }
        super.notifyExecutionEnd(error);
    }

    @Override
    public void notifyExecutionSucceeded() {
        if (context != null) {
            context.unregisterReceiver(bondStateReceiver);
            context = null;
        }
        super.notifyExecutionSucceeded();
    }

    /**
     * 接続完了通知を受け取ったハンドラ.<br>
     *
     * @param gatt
     *            gatt.<br>
     * @param status
     *            ステータス.<br>
     */
    public void onConnected(BluetoothGatt gatt, int status) {
        BleLog.d(logTag, "connection connected:" + status);
        this.connecting = false;
        this.connectedCount++;
        // On success the link is marked connected and discovery starts; the connect execution
        // stays open until onGattReady.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            lastEventTime = new Date().getTime();

            connected = true;
            this.gatt = gatt;
            if (connectionListener != null) {
                connectionListener.onConnected(device);
            }
            gatt.discoverServices();
        } else {
            // On failure the client is closed and state cleared before reporting. For example,
            // status 133 or GATT_FAILURE gives CONNECTION_FAILED, and any other nonzero status
            // gives LOW_LAYER_UNKNOWN.
            connectFailedCount++;

            lastError = toBleError(status);
            gatt.close();
            clearConnectionState();
            BleError.BleErrorCode errorCode = status == 133
                    || status == BluetoothGatt.GATT_FAILURE
                    ? BleError.BleErrorCode.CONNECTION_FAILED : BleError.BleErrorCode.LOW_LAYER_UNKNOWN;
            BleError error = new BleError(errorCode,
                    "BLE status:" + status + ".", "retry");

            if (connectionListener != null) {
                connectionListener.onFailed(error);
            }
            // The listener is dropped so that later disconnect events are not sent to it.
            connectionListener = null;
            logStates("connect failed");
            notifyExecutionEnd(error);
        }
    }

    /**
     * descriptor書き込みイベントのハンドラ.<br>
     * ・ここではQueueの次のnotification設定を行う。<br>
     * @param gatt gatt
     * @param descriptor descriptor data
     * @param status status code. 0:success
     */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Cleared first so the next descriptor write can be issued.
        writePending = false;
        // A failed write records the error and disconnects; since ready is still false,
        // onDisconnected then ends the execution with this error.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            lastError = toBleError(status);
            gatt.disconnect();
            return;
        }
        // Once ready, further descriptor writes no longer advance the queue.
        if (ready) {
            return;
        }
        this.enableNextNotification(gatt);
    }

    /**
     * * 切断完了通知を受け取ったハンドラ.<br>
     * <ul>
     * <li>ready状態でなく、エラーがあればエラーとして実行終了を通知する。<br>
     * <li>それ以外は正常終了として通知する。<br>
     * </ul>
     * @param gatt gatt.<br>
     * @param status ステータス.<br>
     */
    public void onDisconnected(BluetoothGatt gatt, int status) {
        // Stored but not read anywhere in this class.
        disconnectStatus = status;
        connecting = false;
        gatt.close();
        // When there was never a connection, the timestamp is set to now so elapsed is 0.
        // Otherwise elapsed is the link's lifetime; for example, connected at 1000 ms and dropped
        // at 26000 ms gives 25000, which exceeds 20000 and logs "elapsed too long".
        if (!connected) {
            lastEventTime = new Date().getTime();
        }
        long elapsed = new Date().getTime() - lastEventTime;

        disconnectedCount++;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnectFailedCount++;
            logStates("disconnect failed");

            // A nonzero status with no earlier recorded error is reported as CONNECTION_FAILED.
            if (lastError == null) {
                lastError = new BleError(BleError.BleErrorCode.CONNECTION_FAILED);
            }
        }

        // Captured before clearConnectionState resets lastError and ready.
        final BleError error = lastError;
        final boolean wasReady = ready;
        BleLog.d(logTag, String.format("onDisconnected[elapsed:%d/status:%d]",
                elapsed, status));
        if (elapsed > 20000) {
            BleLog.d(logTag, String.format(
                    "onDisconnected[elapsed:%d/status:%d] elapsed too long",
                    elapsed, status));
        }

        if (device != null) {
            device.getAddress();
        }

        clearConnectionState();

        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
        connectionListener = null;

        // Ending the execution is deferred by 567 ms and runs on the Timer thread. ready is
        // captured before clearConnectionState above resets it, so the captured error is
        // reported only if the connection was not ready.
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task lets the Timer thread finish after this single run.
                timer.cancel();
                logStates("disconnected");
                // send error only if disconnected without ready.
                if (!wasReady && error != null) {
                    notifyExecutionEnd(error);
                } else {
                    notifyExecutionEnd(BleError.none());
                }
            }
        }, 567);
    }

    /**
     * read rssi.
     *
     * @param rssi result.
     */
    public void onReadRssi(int rssi) {
        // Wraps the value with type tag "int" and ends the execution opened by readRssi.
        remoteControlListener.onSucceeded(new BleResult(rssi, "int"));
        this.notifyExecutionSucceeded();
    }

    /**
     * サービス発見完了イベントのハンドラ.<br>
     * ・Queueの先頭のcharacteristicからnotification設定を開始する。<br>
     * <br>
     * @param gatt gatt.<br>
     * @param status ステータス.<br>
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        BleLog.d(logTag, String.format("connection service discovered [status:%d/size:%d]", status,
                gatt.getServices().size()));
        // Failed discovery records the error and disconnects, so onDisconnected reports it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            lastError = toBleError(status);
            gatt.disconnect();
            return;
        }

        // Stores the client again and starts draining the characteristic queue.
        this.gatt = gatt;
        this.enableNextNotification(gatt);
    }

    /**
     * The result arrives later through onReadRssi, which ends the execution.
     */
    public void readRssi(BleRemoteControlEventListener listener) {
        startExecution();
        remoteControlListener = listener;

        if (gatt == null) {
            notifyFailedOnWorker(listener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "BLE is not connected"));
            return;
        }

        gatt.readRemoteRssi();
    }

    /**
     * Bond用のstartExecution(bond用broadcast receiverの登録付き).<br>
     *
     * @param arg
     *            context.<br>
     */
    public void startExecutionBond(Context arg) {
        super.startExecution();

        // The context is kept so that notifyExecutionEnd and notifyExecutionSucceeded can
        // unregister the receiver.
        context = arg;

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondStateReceiver, filter);
    }

    /**
     * Mirrors bond: opens the execution with the receiver registered, checks connection and
     * device, then requests removal and waits for BOND_NONE.
     */
    public void unbond(Context context, BleConnectionEventListener listener) {
        this.startExecutionBond(context);
        this.bondListener = listener;

        if (!connected) {
            notifyFailedOnWorker(listener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "ble is not connected", "make connection first"));
            return;
        }

        if (device == null) {
            notifyFailedOnWorker(listener,
                    new BleError(BleError.BleErrorCode.NOT_CONNECTED,
                            "device is not set",
                            "maybe problem on code."
                                    + " call with param 'device'. or address is invalid"));
            return;
        }

        BleLog.d("Bond", String.format("unbond 01"));
        // Not bonded (and not bonding) means there is nothing to remove, so it reports
        // onDisconnected and succeeds at once.
        if (!this.isBonded()) {
            if (bondListener != null) { bondListener.onDisconnected(); }
            notifyExecutionSucceeded();
            return;
        }

        BleLog.d("Bond", String.format("unbond 02"));
        Boolean result = false;
        try {
            // removeBond is called by reflection; any reflection exception leaves result false,
            // which is reported as LOW_LAYER_UNKNOWN.
            Method removeBondMethod = device.getClass().getMethod("removeBond");
            result = (Boolean) removeBondMethod.invoke(device);
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        } catch (InvocationTargetException e) {
            // do nothing
        }
        BleLog.d("Bond", String.format("unbond 03"));

        if (!result) {
            this.notifyFailedOnWorker(this.bondListener,
                    new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "unbonding failed",
                            "unbonding is not supported officially."));
            return;
        }

        unbonding = true;
    }

    /**
     * create error for diplay.
     * @param status ble status.
     * @return ble error.
     */
    private BleError toBleError(int status) {
        // GATT_SUCCESS maps to BleError.none(), 133 or GATT_FAILURE to CONNECTION_FAILED, and any
        // other status to LOW_LAYER_UNKNOWN, with the raw status kept in the message.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            return BleError.none();
        }
        BleError.BleErrorCode errorCode = status == 133
                || status == BluetoothGatt.GATT_FAILURE
                ? BleError.BleErrorCode.CONNECTION_FAILED : BleError.BleErrorCode.LOW_LAYER_UNKNOWN;
        BleError error = new BleError(errorCode,
                "BLE status:" + status + ".", "retry");
        return error;
    }

    /**
     * 接続状態をクリアする.<br>
     */
    protected synchronized void clearConnectionState() {
        // Resets the link fields but leaves connecting, the bond flags, the listeners and the
        // queue alone; callers close the client themselves before calling this.
        BleLog.d(logTag, "Job connection clear");
        ready = false;
        connected = false;
        gatt = null;
        device = null;
        lastError = null;
        writePending = false;
    }

    /**
     * Queueを初期化.<br>
     * listenerへの準備完了通知、準備未完了を判断するため。<br>
     */
    private void fillCharacteristicQueue() {
        // With a single entry, setup needs exactly one descriptor write before the link becomes
        // ready.
        characteristicQueue.clear();

        characteristicQueue.add(
                UUIDList.Characteristic.ApplicationCommandControlPoint);
    }

    /**
     * Takes one UUID per call, and its descriptor-write completion in onDescriptorWrite calls back
     * here. With the single queued entry the sequence is discovery, one write, onDescriptorWrite,
     * an empty queue, then onGattReady.
     */
    private void enableNextNotification(BluetoothGatt gatt) {
        if (writePending) {
            return; // already scheduled
        }

        if (characteristicQueue.size() == 0) {
            onGattReady(gatt);
            return;
        }

        UUID uuid = (UUID) characteristicQueue.poll();
        BluetoothGattCharacteristic chara = BleCpAdapter.getBluetoothGattCharacteristic(gatt, uuid);
        // A missing characteristic reports INVALID_ARGS and leaves the link up without reaching
        // ready.
        if (chara == null) {
            String message = String.format("characteristic[%s] is not found", uuid);
            notifyFailedOnWorker(connectionListener, new BleError(BleError.BleErrorCode.INVALID_ARGS,
                    message, "maybe program error. confirm characteristic UUID."));
            return;
        }

        gatt.setCharacteristicNotification(chara, true);
        BluetoothGattDescriptor descriptor = chara.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // When the write cannot be started, a failed completion with nonzero status 256 is fed to
        // onDescriptorWrite, so the link is disconnected just as for a failed write.
        if (!gatt.writeDescriptor(descriptor) ) {
            Logger.debug(logTag, "[ERROR]writeDescriptor failed");
            this.onDescriptorWrite(gatt, null, 256);
            return;
        }
        writePending = true;
    }

    private void onGattReady(BluetoothGatt gatt) {
        // Marks the link ready, notifies the listener and ends the connect execution opened by
        // connect.
        BleLog.d(logTag, "connection ready");
        this.gatt = gatt;
        ready = true;
        this.notifyReady();
        this.notifyExecutionSucceeded();
        logStates("connected");
    }

    /**
     * Writes two log lines: the connect counters, then the disconnect counters.
     */
    private static void logStates(String name) {
        BleLog.d(logTag, String.format(
                "%s[connect/s1:%d/s2:%d/connected:%d/failed:%d]", name, connectCount,
                connectAttemptCount, connectedCount, connectFailedCount));
        BleLog.d(logTag, String.format(
                " ------ [disconnect/s1:%d/s2:%d/disconnected:%d/failed:%d]",
                disconnectCount, gattDisconnectCount,
                disconnectedCount, disconnectFailedCount));
    }

    /**
     * These helpers forward to connectionListener and do nothing when it is null.
     */
    private void notifyConnected() {
        if (connectionListener != null) {
            connectionListener.onConnected(device);
        }
    }
    private void notifyDisconnected() {
        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
    }

    private void notifyReady() {
        if (connectionListener != null) {
            connectionListener.onReady(this.device);
        }
    }
}
