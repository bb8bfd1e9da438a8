package jp.co.draratro.ts.lspxsdk.ble.ifs;

import android.content.Context;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleControl;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleReadWriteParam;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleRemoteControlEventListener;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleResult;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;
import jp.co.draratro.ts.lspxsdk.ble.ifs.internal.BleConnectorImpl;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import lombok.SneakyThrows;

/**
 * A connection to one device over the shared BleControl. The interface objects handed out by the
 * getXxxIfs() methods share this connection's control, device and connectLock (BleConnector's
 * connection lock), so only one exchange runs at a time over the control.
 */
public class BleConnection {
    private static final String logTag = BleConnection.class.getName();

    protected final BleControl control;
    protected final BleDevice device;
    protected final Object connectLock;
    protected volatile boolean cancelled = false;

    /**
     * Result of the last read or write made through this object; cleared by clearResults.
     */
    private BleResult lastResult;

    BleConnection(BleControl control, BleDevice device, BleConnection parent) {
        this.control = control;
        this.device = device;
        // Every connection drives the one BleControl, whose reader/writer, pending control-point
        // request and GATT callback are shared: exchanges wait for each other across connections.
        this.connectLock = (parent != null) ? parent.connectLock : BleConnector.getConnectionLock();
    }

    public BleDevice getDevice() {
        return device;
    }

    public BleDeviceIfs getDeviceIfs() throws BleError {
        return new BleDeviceIfs(this);
    }

    public BlePairingIfs getPairingIfs() {
        return new BlePairingIfs(this);
    }

    public BlePictureTuneIfs getPictureTuneIfs() {
        return new BlePictureTuneIfs(this);
    }

    public BlePosterIfs getPosterIfs() throws BleError {
        return new BlePosterIfs(this);
    }

    public BleProjectorIfs getProjectorIfs() {
        return new BleProjectorIfs(this);
    }

    public BleSocIfs getSocIfs() throws BleError {
        return new BleSocIfs(this);
    }

    public BleWebApiPassThroughIfs getWebApiPassThroghtIfs() {
        return new BleWebApiPassThroughIfs(this);
    }

    /**
     * Connects the device again when the link is down.
     *
     * @return true: connected
     */
    @SneakyThrows
    public boolean autoConnect() {
        synchronized (connectLock) {
            if (!control.isConnected()) {
                BleError error = BleConnectorImpl.connect(control, device, true);
                if (error.isError()) throw error;
            }
            return control.isConnected();
        }
    }

    public void disconnect() throws BleError {
        synchronized (connectLock) {
            BleError error = control.disconnectSync();
            if (error.isError()) throw error;
        }
    }

    public void updateContext(Context context) {
        control.updateContext(context);
    }

    public void onFailed(BleError error) {
        BleLog.i(logTag, "failed: " + error);
    }

    protected void clearResults() {
        lastResult = null;
    }

    private BleRemoteControlEventListener resultListener() {
        return new BleRemoteControlEventListener() {
            @Override
            public void onSucceeded(BleResult result) {
                lastResult = result;
            }

            @Override
            public void onFailed(BleError error) {
                BleConnection.this.onFailed(error);
            }
        };
    }

    /**
     * Reads a characteristic and returns its decoded value (ReadCharacteristic.getValue()).
     */
    protected Object readValue(UUID uuid) throws BleError {
        clearResults();
        BleError error = control.readSync(new BleReadWriteParam(uuid, resultListener()));
        if (error.isError()) throw error;
        return (lastResult == null) ? null : lastResult.value;
    }

    /**
     * Writes a value, then returns the value now on the device: read back when the
     * characteristic can be read and reads in the written form, else the value written.
     */
    protected Object writeValue(UUID uuid, Object value) throws BleError {
        clearResults();
        BleError error = control.writeSync(new BleReadWriteParam(uuid, value, resultListener()));
        if (error.isError()) throw error;
        CharacteristicBasicInformation info = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        if (info != null && info.hasReadAuthority()) {
            Object now = readValue(uuid);
            return (value != null && value.getClass().isInstance(now)) ? now : value;
        }
        return value;
    }

    protected Object readCharacteristic(UUID uuid, BleConnection connection) throws BleError {
        return connection.readValue(uuid);
    }

    @SneakyThrows
    protected Integer readInt(UUID uuid) {
        return (Integer) readValue(uuid);
    }

    @SneakyThrows
    protected Integer writeInt(UUID uuid, int value) {
        return (Integer) writeValue(uuid, value);
    }

    protected int readIntValue(UUID uuid) {
        return readInt(uuid);
    }

    protected int writeIntValue(UUID uuid, int value) {
        return writeInt(uuid, value);
    }

    protected String readString(UUID uuid) throws BleError {
        return (String) readValue(uuid);
    }

    protected String writeStringValue(UUID uuid, String value) throws BleError {
        return (String) writeValue(uuid, value);
    }

    protected void writeDescriptor(UUID uuid) throws BleError {
        BleError error = control.writeDescriptorSync(new BleReadWriteParam(uuid, null));
        if (error.isError()) throw error;
    }

    protected CharacteristicBasicInformation.Range getValidRange(UUID uuid) {
        CharacteristicBasicInformation info = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        return (info == null) ? null : info.getRange();
    }

    protected PropertyInt createProperty(CharacteristicBasicInformation.Range range, int value) {
        return (range == null) ? new PropertyInt(value, value, value) : new PropertyInt(range.minValue, range.maxValue, value);
    }

    protected PropertyInt readProperty(UUID uuid) throws BleError {
        return createProperty(getValidRange(uuid), readInt(uuid));
    }

    /**
     * The value is clamped to the characteristic's range before it is written.
     */
    protected PropertyInt writeProperty(UUID uuid, int value) throws BleError {
        CharacteristicBasicInformation.Range range = getValidRange(uuid);
        int set = (range == null) ? value : range.round(value);
        return createProperty(range, writeInt(uuid, set));
    }
}
