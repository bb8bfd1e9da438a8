/*
 * Exposes the device's bonding-management operations over an existing BLE connection, and pairs or
 * unpairs the Android side through the shared control object. Every public method holds
 * connectLock for its whole sequence, so multi-step exchanges such as pair or sync cannot
 * interleave with other calls on the same lock. Most methods first call ensureBondingReady, which
 * connects and then writes the ManageBondingControlPoint descriptor before any bonding
 * characteristic is read or written. The own device name is found by reading the current device ID
 * and searching the bonded-device list for it.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.DeviceIDArray;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleConnectParam;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EnablePairingController;
import jp.co.draratro.ts.lspxsdk.ble.model.SystemTimeStamp;
import lombok.SneakyThrows;

@SuppressWarnings("SpellCheckingInspection")
public class BlePairingIfs extends BleConnection {
    /**
     * bondSync returns a BleError even on success, so only a result whose isError() is true is
     * thrown. Both connect parameters are passed as null.
     */
    private void bondDevice(Context context) throws BleError {
        BleError err;
        err = control.bondSync(context, new BleConnectParam(null, null));
        if (err.isError()) {
            throw err;
        }
    }
    /**
     * Linear search that returns the name of the first entry whose id matches. It returns null for
     * an empty array or when no entry matches. Callers use null as "not registered".
     */
    private static String findDeviceName(BlePairingDevice[] devs, int dev_id) {
        for (BlePairingDevice dev : devs) {
            if (dev.id == dev_id) {
                return dev.name;
            }
        }
        return null;
    }
    /**
     * Converts the list read from BondedDeviceList into model objects. The third constructor
     * argument is true only when the raw flag is 0: flag 0 gives true, flag 1 gives false. A
     * ClassCastException from either the list cast or an element cast becomes VALUE_MISMATCH with
     * the hint "retry.".
     */
    private BlePairingDevice[] readBondedDevices() throws BleError {
        try {
            List<?> devs = (List<?>) readValue(UUIDList.Characteristic.BondedDeviceList);
            BlePairingDevice[] devices = new BlePairingDevice[devs.size()];
            for (int i = 0; i < devs.size(); i++) {
                DeviceIDArray.RegisteredDevice dev = (DeviceIDArray.RegisteredDevice) devs.get(i);
                devices[i] = new BlePairingDevice(dev.id, dev.name, 0 == dev.flag);
            }
            return devices;
        } catch (ClassCastException e) {
            throw new BleError(
                BleError.BleErrorCode.VALUE_MISMATCH,
                e.getMessage(),
                "retry."
            );
        }
    }
    /**
     * sync treats a result of 0 as "this phone has no registration", and skips the list lookup in
     * that case.
     */
    private int readCurrentDeviceId() {
        return readIntValue(UUIDList.Characteristic.GetBondedCurConDevID);
    }
    /**
     * The connection must exist before the descriptor write, so autoConnect comes first.
     */
    private void ensureBondingReady() throws BleError {
        autoConnect();
        writeDescriptor(UUIDList.Characteristic.ManageBondingControlPoint);
    }
    /**
     * The flag picks which of the two characteristics receives the id. The write's return value is
     * discarded, so the returned object only echoes the requested id and flag.
     */
    private EnablePairingController setControllerEnabled(int id, boolean enable) {
        UUID target = enable ?
            UUIDList.Characteristic.SetBondedDeviceAcceptFlag : UUIDList.Characteristic.SetBondedDeviceRejectFlag;
        writeIntValue(target, id);
        return new EnablePairingController(id, enable);
    }
    private String writeDeviceName(String name) throws BleError {
        return writeStringValue(UUIDList.Characteristic.BondingDeviceName, name);
    }
    /**
     * Unlike bondDevice, the result of unbondSync is discarded, so a failed unbond is not
     * reported.
     */
    private void unbondDevice(Context context) {
        control.unbondSync(context, new BleConnectParam(null, null));
    }
    
    public void pair(Context context) throws BleError {
        // The default name joins maker and model with one space. For example, maker "X" and model
        // "Y1" give "X Y1".
        pair(context, String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
    }

    /**
     * LSPXとBLEペアリングを行う。
     */
    public void pair(Context context, String deviceName) throws BleError {
        // Order matters: bonding is readied, the activation string is written, the name is
        // written, and then the Android side bonds. The fixed pause runs while connectLock is
        // still held, so the next locked call waits until it ends. An interrupt ends the pause
        // early and is not rethrown.
        synchronized (connectLock) {
            ensureBondingReady();
            writeStringValue(UUIDList.Characteristic.ActivateBondingMode, "T0hrku");
            writeDeviceName(deviceName);
            bondDevice(context);
            try {
                Thread.sleep(789);
            } catch (InterruptedException ignored) {}
        }
    }
    /**
     * Shares the parent's control and device, and passes the parent on, so this object works on
     * the same link as the parent.
     */
    BlePairingIfs(BleConnection parent) {
        super(parent.control, parent.device, parent);
    }

    /**
     * BLEペアリングデータを消去する
     * @param dev_id 該当する機器のID
     * @return 処理結果
     */
    public int deleteController(int dev_id) throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            // Returns whatever int the device gives back for the write.
            return writeIntValue(UUIDList.Characteristic.DeleteBondedDevice, dev_id);
        }
    }

    /**
     * LSPXのBLEデバイスIDを取得する
     * @return BLEデバイスID
     */
    public int getMyId() throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            return readCurrentDeviceId();
        }
    }

    /**
     * LSPXのBLE端末名を取得する。
     * BLEペアリングが済んでいなければエラーとなる。
     *
     * @return 端末名
     */
    public String getMyName() throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            int my_id = readCurrentDeviceId();
            BlePairingDevice[] ret = readBondedDevices();
            String name = findDeviceName(ret, my_id);
            // A current ID that does not appear in the bonded list is reported as NOT_PAIRED with
            // an empty hint.
            if (name == null) {
                throw new BleError(
                        BleError.BleErrorCode.NOT_PAIRED,
                        "device name is not found",
                        ""
                );
            }
            return name;
        }
    }

    /**
     * LSPXのPINコード設定状態を取得する
     * @return PINコード設定有無
     */
    public boolean getNeedPinCode() throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            int ret = readIntValue(UUIDList.Characteristic.GetPinCodeFlag);
            // Any positive value means a PIN is required. Zero or a negative value returns false.
            return ret > 0;
        }
    }

    /**
     * ペアリング済みBLEデバイスを取得する
     *
     * @return ペアリング済みBLEデバイス
     */
    public BlePairingDevice[] getPairedControllers() throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            return readBondedDevices();
        }
    }

    /**
     * LSPXのタイムスタンプを取得する
     * @return タイムスタンプ
     */
    public SystemTimeStamp getSystemTimeStamp() throws BleError {
        synchronized (connectLock) {
            // Only the descriptor is written here, with no autoConnect, so this relies on the
            // connection already being up. A payload that is not a byte[] throws
            // ClassCastException, which is not wrapped in BleError.
            writeDescriptor(UUIDList.Characteristic.ManageBondingControlPoint);
            Object buf = readValue(UUIDList.Characteristic.GetSystemTimeStamp);
            return new SystemTimeStamp((byte[]) buf);
        }
    }

    /**
     * ペアリング状態を確認する。
     *
     * @return true:ペアリング済み
     */
    public boolean isSmaphoBonded() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            // When the first check reports bonded, the link is dropped and rebuilt and the bond is
            // checked again, so true requires bonded on a fresh connection. A first result of
            // false returns at once without reconnecting.
            if (control.isBonded()) {
                disconnect();
                autoConnect();
                return control.isBonded();
            }
            else {
                return false;
            }
        }
    }

    /**
     * LSPXの端末名を変更する。
     *
     * @param deviceName 端末名
     * @return 変更後の端末名
     */
    public String rename(String deviceName) throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            int my_id = readCurrentDeviceId();
            // The name is written first, and the own ID is then written to SetBondedDeviceName.
            // The method returns the string that came back from the name write.
            String ret = writeDeviceName(deviceName);
            writeIntValue(UUIDList.Characteristic.SetBondedDeviceName, my_id);
            return ret;
        }
    }

    /**
     * 接続許可/拒否状態を設定する
     * @param setting 対象と状態
     * @return 対象と結果
     */
    public EnablePairingController setEnableController(EnablePairingController setting) throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            return setControllerEnabled(setting.id, setting.enable);
        }
    }

    /**
     * PINコード設定を設定する
     * @param enable PINコード設定値
     * @return 設定されているかどうか
     */
    public boolean setNeedPinCode(boolean enable) throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            // Sends 1 or 0. As with getNeedPinCode, any positive result counts as enabled.
            int ret = writeIntValue(UUIDList.Characteristic.SetPinCodeFlag, enable ? 1 : 0);
            return ret > 0;
        }
    }

    /**
     * Androidデバイス側との同期を行う。
     * @return true:同期した
     */
    public boolean sync(Context context) throws BleError {
        synchronized (connectLock) {
            ensureBondingReady();
            boolean isAndroidBonded = control.isBonded();

            int my_id = readCurrentDeviceId();
            // Short-circuit: an ID of 0 is treated as unregistered without reading the bonded
            // list.
            boolean isLspxBonded = (my_id != 0)
                && (findDeviceName(readBondedDevices(), my_id) != null);

            // LSPX側に登録がなければAndroid側のペアリングも解除する
            if (isAndroidBonded && !isLspxBonded) {
                // Returns true only when the Android bond was removed. When the device still has a
                // registration, or the phone is not bonded, nothing changes and false is returned.
                unbondDevice(context);
                return true;
            }

            return false;
        }
    }

    /**
     * 相手側のBLEペアリングデータを消去する
     * @param deviceId 該当する機器のID
     */
    public void unpairHim(int deviceId) {
        synchronized (connectLock) {
            // Unlike deleteController, this skips ensureBondingReady and discards the device's
            // result.
            writeIntValue(UUIDList.Characteristic.DeleteBondedDevice, deviceId);
        }
    }

    /**
     * 自分のBLEペアリングを解除する。
     */
    public void unpairMe(Context context) {
        synchronized (connectLock) {
            // Removes only the Android-side bond. The device's bonded list is not touched.
            unbondDevice(context);
        }
    }
}
