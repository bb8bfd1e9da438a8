/*
 * Front end for the phone's Bluetooth LE stack: it checks the adapter and connection state, then
 * hands each request to one of four helpers. These are a scanner, a GATT connector for connect,
 * bond and RSSI, a reader-writer for characteristics and descriptors, and a web API executor.
 * initialize must run first, because it stores the context and adapter that most methods
 * dereference. Failed preconditions are reported through the matching helper's
 * notifyFailedOnWorker, and each Sync method calls its asynchronous twin, then blocks in that
 * helper's waitExecutionEnd for a fixed number of milliseconds.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.log.Logger;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;

public class BleControl extends BleExecutorBase {
    private static final String TAG = BleControl.class.getName();

    private BluetoothAdapter adapter;
    private BleScanner scanner = new BleScanner();
    private BleGattConnector gattConnector = new BleGattConnector();
    private BleReaderWriter readerWriter = new BleReaderWriter();
    private BleWebApiExecutor webApiExecutor = new BleWebApiExecutor();
    private Context context;
    /**
     * Set by lockConnection and cleared by unlockConnection; while it is set, connect fails with
     * CANCELED, but an existing connection is left alone.
     */
    private boolean connectionLocked = false;
    /**
     * Last device resolved by connect, kept even if that connection later fails; getGattState asks
     * the system about this device.
     */
    private BluetoothDevice device;

    /**
     * Static, so it is shared by every BleControl in the process; connectSync uses the short
     * timeout on its first call in the process and whenever userInteraction is false.
     */
    private static boolean firstConnection = true;

    private static void disableFirstConnection() {
        firstConnection = false;
    }

    /**
     * Static and independent of initialize; it returns false when the device has no default
     * adapter.
     */
    static public boolean isBluetoothSettingEnable() {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    synchronized public void activateBt(){
        if(!adapter.isEnabled()){
            Intent do_intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The flag is needed because the stored context need not be an Activity; the method
            // returns without waiting for the user's choice.
            do_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(do_intent);
        }
    }

    public void bond(Context context, BleConnectParam param) {
        gattConnector.bond(context,param.listener);
    }

    public BleError bondSync(Context context, BleConnectParam param) {
        bond(context, param);
        // Waits up to 65 s for the bond outcome reported to gattConnector.
        return gattConnector.waitExecutionEnd(65000);
    }

    /**
     * Checks run in a fixed order: adapter on, then connection lock, then a valid address. Each
     * failure is reported through the listener on the connector's worker, and no connection is
     * attempted.
     */
    synchronized public void connect(BleConnectParam param) {
        if(!adapter.isEnabled()){
            gattConnector.notifyFailedOnWorker(param.listener,new BleError(BleError.BleErrorCode.NOT_ENABLE,"Bluetooth is not enable","set bluetooth \"on\""));
            return;
        }
        if(this.connectionLocked) {
            gattConnector.notifyFailedOnWorker(param.listener,new BleError(BleError.BleErrorCode.CANCELED,"ble is locked by service"));
            return;
        }

        BluetoothDevice deviceTmp;
        try{
            // getRemoteDevice throws IllegalArgumentException for a malformed address; a null
            // address passes a null device on to the connector.
            deviceTmp = ((param.address != null) ? adapter.getRemoteDevice(param.address) : null);
            device = deviceTmp;
        }catch (IllegalArgumentException e){
            gattConnector.notifyFailedOnWorker(param.listener,new BleError(BleError.BleErrorCode.NOT_CONNECTED,e.getMessage()));
            return;
        }
        gattConnector.connect(context,deviceTmp,param.listener);
    }

    public BleError connectSync(BleConnectParam param, boolean userInteraction) {
        connect(param);
        int nTimeout;
        // Example: the first call in the process waits 5000 ms, a later call with userInteraction
        // true waits 65000 ms, and a later call with it false waits 5000 ms again.
        if(!firstConnection && userInteraction) {
            nTimeout = 65000;
        }else{
            BleControl.disableFirstConnection();
            nTimeout = 5000;
        }

        BleError result = gattConnector.waitExecutionEnd(nTimeout);

        // Read only for the debug log; the result returned does not depend on it.
        int gattState = getGattState();
        Logger.debug(TAG,"connectSync:" + gattState);
        // After the connector's own timeout, a forced disconnect tears down the half-open attempt.
        // Its result is waited on for up to 3 s and then discarded, so the caller still sees the
        // timeout.
        if(result.code == BleError.BleErrorCode.TIMEOUT_INTERNAL){
            Logger.debug(TAG,"connection failed by internal timeout. try disconnection.");
            gattConnector.disconnectForce();
            gattConnector.waitExecutionEnd(3000);
        }

        // A wait that ended without error but left no connection is turned into an error:
        // NOT_ENABLE if the adapter is off, otherwise NOT_CONNECTED.
        if(!result.isError() && !isConnected()) {
            if (!adapter.isEnabled()) {
                result =  new BleError(BleError.BleErrorCode.NOT_ENABLE, "Bluetooth is not enable", "set bluetooth \"on\"");
            } else {
                result = new BleError(BleError.BleErrorCode.NOT_CONNECTED, "unknown", "retry");
            }
        }

        return result;
    }

    public void disconnect() {
        // With the adapter off, the connector is invalidated rather than asked to disconnect over
        // GATT.
        if(isBleEnable()) {
            gattConnector.disconnect();
        }else{
            gattConnector.invalidate();
        }
    }

    public BleError disconnectSync() {
        disconnect();
        return gattConnector.waitExecutionEnd(65000);
    }

    public String getConnectedAddress() {
        return gattConnector.getConnectedAddress();
    }

    public int getGattState(){
        // -1 means connect has not resolved a device yet; otherwise the value is a
        // BluetoothProfile state such as STATE_CONNECTED (2).
        if(device == null) {
            return -1;
        }else{
            final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            return manager.getConnectionState(device,BluetoothProfile.GATT);
        }
    }

    synchronized public BleError initialize(Context context) {
        // Stored before any check, so the context is kept even when initialization fails.
        this.context = context;

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return new BleError(BleError.BleErrorCode.NOT_SUPPORTED, "ble is not supported","this device is not supported");
        }

        final BluetoothManager bluetoothManager =
            (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = bluetoothManager.getAdapter();
        // The adapter field is assigned before this check, so a present but disabled adapter is
        // kept for later isEnabled calls; the connector is initialized only on success.
        if(this.adapter == null || !adapter.isEnabled()){
            BleLog.i(TAG, "initialize() : bluetooth service is not found");
            return new BleError(BleError.BleErrorCode.NOT_ENABLE, "ble is not ebable", "set bluetooth \"on\"");
        }
        gattConnector.initialize(context);

        return BleError.none();
    }

    public boolean isBleEnable() {
        return adapter.isEnabled();
    }

    public boolean isBonded() {
        return gattConnector.isBonded();
    }

    public boolean isConnected() {
        return gattConnector.isConnected();
    }

    public boolean isConnecting() {
        return gattConnector.isConnecting();
    }

    /**
     * Uses the given context rather than the stored one, so it works without initialize.
     */
    public boolean isEnable(Context context) {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getAdapter().isEnabled();
    }

    public boolean isScanning() {
        return scanner.isScanning();
    }

    public synchronized void lockConnection(){
        connectionLocked = true;
    }

    public void read(BleReadWriteParam param) {
        if(!gattConnector.isReady()) {
            BleLog.i(TAG, "Job read() : bluetooth is not connected");
            readerWriter.notifyFailedOnWorker(param.listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
            return;
        }
        BleLog.d(TAG, "Job read:" + param.characteristic);
        final BluetoothGatt gatt = gattConnector.getGatt();
        // The callback router is pointed at readerWriter before the read starts, so the result
        // reaches it; the web API methods point it at webApiExecutor instead.
        BleGattCallback.setReadWriteListener(readerWriter);
        readerWriter.read(gatt,param.characteristic,param.listener);
    }

    public BleError readRssiSync(BleRemoteControlEventListener listener){
        gattConnector.readRssi(listener);
        // RSSI is read through the connector and waited on for at most 2 s.
        return gattConnector.waitExecutionEnd(2000);
    }

    public BleError readSync(BleReadWriteParam param) {
        read(param);
        return readerWriter.waitExecutionEnd(60000);
    }

    synchronized public boolean resume () {
        if(!adapter.isEnabled()){
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // Checked straight after sending the request, without waiting for the user's answer,
            // so false here means the adapter was still off at that moment.
            if(!adapter.isEnabled()){
                BleLog.i(TAG, "initialize() : bluetooth permission is disable");
                return false;
            }
        }
        return true;
    }

    public BleError startScan(BleScanParam param) {
        if (!adapter.isEnabled()) {
            return new BleError(BleError.BleErrorCode.NOT_ENABLE, "Bluetooth is not enable", "set bluetooth \"on\"");
        }
        // Returns NONE as soon as scanning starts; found devices arrive through param.listener.
        scanner.startScan(adapter, param.listener, param.scanMsec);
        return new BleError(BleError.BleErrorCode.NONE);
    }

    public void stopScan() {
        scanner.stopScan(adapter);
    }

    public void unbond(Context context, BleConnectParam param){
        gattConnector.unbond(context,param.listener);
    }

    public BleError unbondSync(Context context, BleConnectParam param) {
        unbond(context, param);
        return gattConnector.waitExecutionEnd(65000);
    }

    public synchronized void unlockConnection(){
        connectionLocked = false;
    }

    public synchronized void updateContext(Context newContext) {
        // Later calls such as connect, activateBt, resume and getGattState use the new context;
        // nothing is reinitialized.
        this.context = newContext;
    }

    public void webApiDelete(BleWebApiParam param){
        if(!gattConnector.isReady()) {
            BleLog.i(TAG, "Job webApiDelete() : bluetooth is not connected");
            webApiExecutor.notifyFailedOnWorker(param.listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
            return;
        }
        // The listener is redirected before the gatt is fetched and the request is issued, so the
        // notifications of this exchange go to webApiExecutor.
        BleGattCallback.setReadWriteListener(webApiExecutor);
        final BluetoothGatt gatt = gattConnector.getGatt();
        webApiExecutor.delete(gatt,param.resource,param.listener);
    }

    public BleError webApiDeleteSync(BleWebApiParam param) {
        webApiDelete(param);
        return webApiExecutor.waitExecutionEnd(60000);
    }

    public void webApiGet(BleWebApiParam param){
        if(!gattConnector.isReady()) {
            BleLog.i(TAG, "Job webApiGet() : bluetooth is not connected");
            webApiExecutor.notifyFailedOnWorker(param.listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
            return;
        }
        BleGattCallback.setReadWriteListener(webApiExecutor);
        final BluetoothGatt gatt = gattConnector.getGatt();
        webApiExecutor.get(gatt,param.resource,param.listener);
    }

    public BleError webApiGetSync(BleWebApiParam param) {
        webApiGet(param);
        return webApiExecutor.waitExecutionEnd(60000);
    }

    public void webApiPost(BleWebApiParam param){
        if(!gattConnector.isReady()) {
            BleLog.i(TAG, "Job webApiPost() : bluetooth is not connected");
            webApiExecutor.notifyFailedOnWorker(param.listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
            return;
        }
        BleGattCallback.setReadWriteListener(webApiExecutor);
        final BluetoothGatt gatt = gattConnector.getGatt();
        // Only POST forwards param.body; get and delete send the resource alone.
        webApiExecutor.post(gatt,param.resource,param.body,param.listener);
    }

    public BleError webApiPostSync(BleWebApiParam param) {
        webApiPost(param);
        return webApiExecutor.waitExecutionEnd(60000);
    }

    public void write(BleReadWriteParam param) {
        if(!gattConnector.isReady()) {
            BleLog.i(TAG, "Job write() : bluetooth is not connected");
            readerWriter.notifyFailedOnWorker(param.listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
            return;
        }
        BleLog.d(TAG, "Job write:" + param.characteristic);

        BleGattCallback.setReadWriteListener(readerWriter);
        final BluetoothGatt gatt = gattConnector.getGatt();
        readerWriter.write(gatt,param.characteristic,param.value,param.listener);
    }

    public void writeDescriptor(BleReadWriteParam param) {
        if(!gattConnector.isReady()) {
            BleLog.i(TAG, "Job write() : bluetooth is not connected");
            readerWriter.notifyFailedOnWorker(param.listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
            return;
        }
        BleLog.d(TAG, "Job writeDescriptor:" + param.characteristic);

        BleGattCallback.setReadWriteListener(readerWriter);
        final BluetoothGatt gatt = gattConnector.getGatt();
        // Only enables notification on param.characteristic; param.value is not used here.
        readerWriter.setNotification(gatt,param.characteristic);
    }

    public BleError writeDescriptorSync(BleReadWriteParam param) {
        writeDescriptor(param);
        return readerWriter.waitExecutionEnd(60000);
    }

    public BleError writeSync(BleReadWriteParam param) {
        // Captured before the write, so a NOT_CONNECTED raised by the ready check itself can be
        // told apart from a connection lost during the write.
        final boolean wasReady = gattConnector.isReady();
        write(param);
        BleError result = readerWriter.waitExecutionEnd(60000);
        if(!result.isError()){
            return result;
        }
        switch(result.code){
            case NOT_CONNECTED:
                // Example: writing Reboot while not ready returns NOT_CONNECTED unchanged, since
                // the command was never sent.
                if(!wasReady) {
                    return result;
                }
                // a lost connection after Initialize, FactoryReset or Reboot counts as success
                if(param.characteristic.compareTo(UUIDList.Characteristic.Initialize) == 0
                        || param.characteristic.compareTo(UUIDList.Characteristic.FactoryReset) == 0
                        || param.characteristic.compareTo(UUIDList.Characteristic.Reboot) == 0
                        ) {
                    return BleError.none();
                }
                return result;
            // Errors other than NOT_CONNECTED are returned as they are.
            default:
                break;
        }
        return result;
    }
}
