/*
 * Provides device-level operations on top of an existing BleConnection: version strings, power,
 * region, Wi-Fi status, network endpoint, battery, RSSI, system log, waking hours, auto sleep,
 * initialize, factory reset and reboot. Each method holds this object's connectLock for the whole
 * call, so characteristic accesses from different methods on the same instance do not interleave.
 * Values are read and written through the helpers inherited from BleConnection. Typed reads are
 * cast to the expected record type, and getEndPoint and getBatteryLevel turn a failed cast into
 * VALUE_MISMATCH.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadAppEndpointInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadBatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadStaStatus;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadSystemLog;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleRemoteControlEventListener;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleResult;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.InitializeMode;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.SystemLogData;
import jp.co.draratro.ts.lspxsdk.ble.model.SystemTimeStamp;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import lombok.SneakyThrows;

public class BleDeviceIfs extends BleConnection {
    /**
     * Builds a view that shares the given connection's control and device, and passes the
     * connection itself as the third constructor argument.
     */
    BleDeviceIfs(BleConnection conn) {
        super(conn.control, conn.device, conn);
    }

    /**
     * Factory reset
     */
    public void factoryReset() {
        synchronized (this.connectLock) {
            // Writes 0 to the FactoryReset characteristic; the value returned by the write is not
            // used.
            writeInt(UUIDList.Characteristic.FactoryReset, 0);
        }
    }

    /**
     * Get region code
     *
     * @return region
     */
    public Region getRegion() throws BleError {
        synchronized (this.connectLock) {
            String code = readString(UUIDList.Characteristic.Region);
            // The mapping from the code string to a Region is done by Region.fromCode.
            return Region.fromCode(code);
        }
    }

    /**
     * Get power state
     *
     * @return true:on, false:off
     */
    public boolean getPower() {
        synchronized (this.connectLock) {
            Integer value = readInt(UUIDList.Characteristic.Power);
            // Power counts as on only when the characteristic reads exactly 16. Any other value,
            // such as 0, is reported as off.
            return (value == 16) ? true : false;
        }
    }

    /**
     * Get soc version
     *
     * @return version
     */
    public String getVersionSoc() throws BleError {
        synchronized (this.connectLock) {
            return readString(UUIDList.Characteristic.SocSoftwareVersion);
        }
    }

    /**
     * Get system controller version
     *
     * @return version
     */
    public String getVersionSysCon() throws BleError {
        synchronized (this.connectLock) {
            return readString(UUIDList.Characteristic.SysConSWVersion);
        }
    }

    /**
     * Get bluetooth version
     *
     * @return version
     */
    public String getVersionBle() throws BleError {
        synchronized (this.connectLock) {
            return readString(UUIDList.Characteristic.BleFirmwareRevisionString);
        }
    }

    /**
     * Get wireless hdmi version
     *
     * @return version
     */
    public String getVersionWirelessHdmi() throws BleError {
        synchronized (this.connectLock) {
            return readString(UUIDList.Characteristic.WiVuTxSoftwareVersion);
        }
    }

    /**
     * Get projector version
     *
     * @return version
     */
    public String getVersionProjector() throws BleError {
        synchronized (this.connectLock) {
            return readString(UUIDList.Characteristic.LDSWVersion);
        }
    }

    /**
     * Get WiFi connection status
     *
     * @return wifi status
     */
    public WifiConnection getWifiStatus() throws BleError {
        synchronized (this.connectLock) {
            ReadStaStatus.StaStatus value =
                    (ReadStaStatus.StaStatus) readValue(UUIDList.Characteristic.StaStatus);
            // The raw station status record is converted by WifiConnection.fromBle.
            return WifiConnection.fromBle(value);
        }
    }

    /**
     * Get WiFi MAC Address
     *
     * @return MAC address
     */
    public String getWifiMacAddress() throws BleError {
        synchronized (this.connectLock) {
            return readString(UUIDList.Characteristic.SocWifiMacAddress);
        }
    }

    /**
     * Reboot
     */
    public void reboot() {
        synchronized (this.connectLock) {
            // Writes 1 to the Reboot characteristic, ignoring the returned value.
            writeInt(UUIDList.Characteristic.Reboot, 1);
        }
    }

    /**
     * Initialize
     *
     * @param initializeMode Initialize mode parameter
     */
    public void initialize(InitializeMode initializeMode) {
        synchronized (this.connectLock) {
            // The integer written comes from InitializeMode.value().
            writeInt(UUIDList.Characteristic.Initialize, initializeMode.value());
        }
    }

    /**
     * Set power
     *
     * @param isOn true:on
     * @return true:on, false:off
     */
    public boolean setPower(boolean isOn) {
        synchronized (this.connectLock) {
            // On maps to 16 and off to 0, the same values getPower decodes. The return value
            // reflects what writeInt returns, not what was requested.
            int set = (isOn) ? 16 : 0;
            Integer state = writeInt(UUIDList.Characteristic.Power, set);
            return (state == 16) ? true : false;
        }
    }

    /**
     * Get IP address
     *
     * @return IP address
     */
    public String getIpAddress() throws BleError {
        synchronized (this.connectLock) {
            // Entering connectLock again inside getEndPoint is allowed because Java monitors are
            // reentrant.
            return getEndPoint().host;
        }
    }

    /**
     * Get End Point(IP address, Port number)
     *
     * @return End Point
     */
    public EndPoint getEndPoint() throws BleError {
        synchronized (this.connectLock) {
            try {
                Object obj = readValue(UUIDList.Characteristic.AppEndpointInformation);
                ReadAppEndpointInfo.AppEndpointInfo ep = (ReadAppEndpointInfo.AppEndpointInfo) obj;
                // The port number is turned into a string by concatenation; for example, port 8080
                // becomes "8080".
                return new EndPoint(ep.IPAddress, "" + ep.PortNumber);
            } catch (ClassCastException e) {
                String message = String.format("ClassCastError. readObject(AppEndpointInformation) returns [%s]", e.getMessage());
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, message, null);
            }
        }
    }

    /**
     * Get battery level
     *
     * @return battery level and charge state
     */
    public BatteryLevel getBatteryLevel() throws BleError {
        synchronized (this.connectLock) {
            try {
                UUID uuid = UUIDList.Characteristic.BatteryLevel;
                // The characteristic's valid range bounds the PropertyInt. For example, a range of
                // 0..100 and a reading of 42 give PropertyInt(0, 100, 42).
                CharacteristicBasicInformation.Range range = getValidRange(uuid);
                ReadBatteryLevel.BatteryLevel rec =
                        (ReadBatteryLevel.BatteryLevel) readValue(uuid);
                return new BatteryLevel(
                        new PropertyInt(range.minValue, range.maxValue, rec.BatteryLevel),
                        BatteryLevel.BatteryState.fromValue(rec.ChargeState)
                );
            } catch (ClassCastException e) {
                // A record of an unexpected type is reported as VALUE_MISMATCH, with "retry." as
                // the second message.
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, e.getMessage(), "retry.");
            }
        }
    }

    /**
     * Get Rssi
     *
     * @return -30[dbm] is strong, -120[dbm] is weak
     */
    @SneakyThrows
    public int getRssi() {
        synchronized (this.connectLock) {
            // Earlier results are cleared and the link is ensured before the RSSI is requested.
            clearResults();
            autoConnect();

            // readRssi
            final RefObj holder = new RefObj();
            // holder.value is read right after readRssiSync returns, so this depends on
            // onSucceeded having already run. onFailed leaves the holder untouched, and the
            // failure is reported through the returned BleError.
            BleError error = control.readRssiSync(new BleRemoteControlEventListener() {
                @Override
                public void onSucceeded(BleResult result) {
                    holder.value = result.value;
                }

                @Override
                public void onFailed(BleError error) {
                }
            });
            if (error.isError()) throw error;
            // The stored result must be an Integer; the cast then lets it be unboxed to int.
            return Integer.class.cast(holder.value);
        }
    }

    /**
     * Get log
     *
     * @return log
     */
    public SystemLogData getSystemLogData() throws BleError {
        synchronized (this.connectLock) {
            // The record is cast to SystemLog, and its data is wrapped unchanged in SystemLogData.
            ReadSystemLog.SystemLog syslog = (ReadSystemLog.SystemLog) readValue(UUIDList.Characteristic.SystemLogData);
            return new SystemLogData(syslog.data);
        }
    }

    /**
     * Get system waking hours in hours
     * Reference UUIDList.Characteristic.SystemWakingHours
     * @return Hours
     */
    public int getSystemWakingHours() throws BleError{
        synchronized (this.connectLock) {
            // The raw bytes are decoded by SystemTimeStamp, and only its hours are returned.
            byte[] data = (byte[]) readValue(UUIDList.Characteristic.SystemWakingHours);
            SystemTimeStamp timestamp = new SystemTimeStamp(data);
            return timestamp.hours;
        }
    }

    /**
     * Get auto sleep setting
     *
     * @return auto sleep
     */
    public AutoSleep getAutoSleep() throws BleError {
        synchronized (this.connectLock) {
            int[] value = (int[]) readValue(UUIDList.Characteristic.AutoSleep);
            // Fewer than three values is rejected, while any values past the third are ignored.
            if (3 > value.length) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        "AutoSleep array length:" + value.length);
            }
            // The elements are passed by position to AutoSleep's three constructor arguments.
            return new AutoSleep(value[0], value[1], value[2]);
        }
    }

    /**
     * Set auto sleep
     *
     * @param autoSleep auto sleep
     * @return result
     */
    public AutoSleep setAutoSleep(AutoSleep autoSleep) throws BleError {
        synchronized (this.connectLock) {
            int[] value = (int[]) writeValue(UUIDList.Characteristic.AutoSleep, autoSleep.toArray());
            // Any reply that is not exactly three long returns the requested setting instead of
            // failing, unlike getAutoSleep.
            if (value.length != 3) {
                return autoSleep;
            }
            return new AutoSleep(value[0], value[1], value[2]);
        }
    }

    /**
     * Mutable holder that lets the anonymous listener pass its value back to getRssi.
     */
    private static class RefObj {
        public Object value;
    }
}
