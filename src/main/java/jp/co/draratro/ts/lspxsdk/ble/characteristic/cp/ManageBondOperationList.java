/*
 * Defines numeric operation codes, all small enough to fit in one byte, and provides three static
 * lookups over them. isSetCommand and isGetCommand sort a code into the write group or the read
 * group. getParentUUID returns the UUIDList.Characteristic entry for the code. The 23 codes in the
 * two groups never overlap, and each code has its own named entry in getParentUUID. NoOeration
 * belongs to neither group and maps to null. The class holds no state, so its methods can be
 * called in any order.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.cp;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;

public class ManageBondOperationList {

    /**
     * NoOeration matches neither isSetCommand nor isGetCommand, and getParentUUID returns null for
     * it, so it never resolves to a characteristic.
     */
    public static final int NoOeration = 0x00;
    public static final int DeleteBondedDevice = 0x01;
    public static final int SetBondedDeviceAcceptFlag = 0x02;
    public static final int SetBondedDeviceRejectFlag = 0x03;
    public static final int SetBondedDeviceName = 0x04;
    public static final int SetBondedCurConDevName = 0x05;
    public static final int GetBondedCurConDevID = 0x06;
    public static final int GetBondedDevNum = 0x07;

    public static final int GetAccessLimitFlag = 0x11;
    public static final int SetAccessLimitFlag = 0x12;
    public static final int GetPinCodeFlag = 0x13;
    public static final int SetPinCodeFlag = 0x14;

    public static final int GetSleepTimeMinute = 0x20;
    public static final int SetSleepTimeMinute = 0x21;
    public static final int GetWakeTimeMinute = 0x22;
    public static final int SetWakeTimeMinute = 0x23;

    public static final int GetAdvertiseUuid1 = 0x24;
    public static final int GetAdvertiseUuid2 = 0x25;
    public static final int GetSystemTimeStamp = 0x26;

    /**
     * ActvateBondingMode (0x10) is a set command, and getParentUUID maps it to
     * UUIDList.Characteristic.ActivateBondingMode.
     */
    public static final int ActvateBondingMode = 0x10;

    public static final int GetBleIcRevision = 0x31;
    public static final int GetBleRssi = 0x30;

    /**
     * Both debug codes, 0xF0 and 0xF1, count as set commands, and each maps to its own
     * characteristic in getParentUUID.
     */
    public static final int DebugActivateOP = 0xF0;
    public static final int DebugDevDelAllOP = 0xF1;



    /**
     * Returns true for the 12 write codes, which include ActvateBondingMode and both debug codes.
     * It returns false for everything else, including NoOeration and unknown values. For example,
     * isSetCommand(0x12) is true and isSetCommand(0x11) is false.
     */
    public static boolean isSetCommand(int operationCode) {
        switch (operationCode) {
            case DeleteBondedDevice:
            case SetBondedDeviceAcceptFlag:
            case SetBondedDeviceRejectFlag:
            case SetBondedDeviceName:
            case SetBondedCurConDevName:
            case SetAccessLimitFlag:
            case SetPinCodeFlag:
            case SetSleepTimeMinute:
            case SetWakeTimeMinute:
            case ActvateBondingMode:
            case DebugActivateOP:
            case DebugDevDelAllOP:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true for the 11 read codes. No code is true both here and in isSetCommand, so a
     * caller can branch on either method alone.
     */
    public static boolean isGetCommand(int operationCode) {
        switch (operationCode) {
            case GetBondedCurConDevID:
            case GetBondedDevNum:
            case GetAccessLimitFlag:
            case GetPinCodeFlag:
            case GetSleepTimeMinute:
            case GetWakeTimeMinute:
            case GetBleRssi:
            case GetBleIcRevision:
            case GetAdvertiseUuid1:
            case GetAdvertiseUuid2:
            case GetSystemTimeStamp:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps each code to a separately named UUIDList.Characteristic entry. For example, 0x20 gives
     * GetSleepTimeMinute and 0x21 gives SetSleepTimeMinute, so a get/set pair uses two
     * characteristics here. Returns null for NoOeration and any unlisted value, so callers must
     * check the result before using it.
     */
    public static UUID getParentUUID(int operationCode) {
        switch (operationCode) {
            case DeleteBondedDevice:
                return UUIDList.Characteristic.DeleteBondedDevice;
            case SetBondedDeviceAcceptFlag:
                return UUIDList.Characteristic.SetBondedDeviceAcceptFlag;
            case SetBondedDeviceRejectFlag:
                return UUIDList.Characteristic.SetBondedDeviceRejectFlag;
            case SetBondedDeviceName:
                return UUIDList.Characteristic.SetBondedDeviceName;
            case SetBondedCurConDevName:
                return UUIDList.Characteristic.SetBondedCurConDevName;
            case GetBondedCurConDevID:
                return UUIDList.Characteristic.GetBondedCurConDevID;
            case GetBondedDevNum:
                return UUIDList.Characteristic.GetBondedDevNum;
            case GetAccessLimitFlag:
                return UUIDList.Characteristic.GetAccessLimitFlag;
            case SetAccessLimitFlag:
                return UUIDList.Characteristic.SetAccessLimitFlag;
            case GetPinCodeFlag:
                return UUIDList.Characteristic.GetPinCodeFlag;
            case SetPinCodeFlag:
                return UUIDList.Characteristic.SetPinCodeFlag;
            case GetSleepTimeMinute:
                return UUIDList.Characteristic.GetSleepTimeMinute;
            case SetSleepTimeMinute:
                return UUIDList.Characteristic.SetSleepTimeMinute;
            case GetWakeTimeMinute:
                return UUIDList.Characteristic.GetWakeTimeMinute;
            case SetWakeTimeMinute:
                return UUIDList.Characteristic.SetWakeTimeMinute;
            case ActvateBondingMode:
                return UUIDList.Characteristic.ActivateBondingMode;
            case DebugActivateOP:
                return UUIDList.Characteristic.DebugActivateOP;
            case DebugDevDelAllOP:
                return UUIDList.Characteristic.DebugDevDelAll;
            case GetBleRssi:
                return UUIDList.Characteristic.GetBleRssi;
            case GetBleIcRevision:
                return UUIDList.Characteristic.GetBleIcRevision;
            case GetAdvertiseUuid1:
                return UUIDList.Characteristic.GetAdvertiseUuid1;
            case GetAdvertiseUuid2:
                return UUIDList.Characteristic.GetAdvertiseUuid2;
            case GetSystemTimeStamp:
                return UUIDList.Characteristic.GetSystemTimeStamp;

            default:
                return null;
        }
    }
}
