/*
 * Holds the fixed 128-bit identifiers used on the BLE link as public constants, split into a
 * Service group and a Characteristic group that are static nested classes and so are initialized
 * separately on first use. Each value is parsed once by UUID.fromString when its class
 * initializes; a malformed string would throw IllegalArgumentException there, surfacing as
 * ExceptionInInitializerError, and only for the nested class that holds it. UUID instances are
 * immutable and compare by value, so callers can match these constants with equals against UUIDs
 * from any source. They are the same type that CharacteristicBasicInformation keeps in its uuid
 * and serviceUuid fields.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic;

import java.util.UUID;

/**
 * Class that stores BLE Service UUID and Characteristic UUID
 */
public class UUIDList {
    /**
     * The first two entries use the Bluetooth base UUID form, which varies only in the first
     * group. The other three share the tail 5AB8-446B-2A0F-E1C55A6D871F and differ only in the
     * upper 32 bits of getMostSignificantBits.
     */
    public static class Service {

        //Generic Access
        public static final UUID GenericAccess = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
        //Generic Attribute
        public static final UUID GenericAttribute = UUID.fromString("00001801-0000-1000-8000-00805F9B34FB");
        //Application Control Service
        public static final UUID ApplicationControlService = UUID.fromString("EE0015BF-5AB8-446B-2A0F-E1C55A6D871F");
        //Thin Client Service
        public static final UUID WebApiPassThroughService = UUID.fromString("EE001950-5AB8-446B-2A0F-E1C55A6D871F");
        //BLE Module Setting Service
        public static final UUID BleModuleSettingService = UUID.fromString("EE001B93-5AB8-446B-2A0F-E1C55A6D871F");
    }

    /**
     * Mixes two kinds of value. Most entries up to ManageBondingControlPoint follow the patterns
     * used in Service, and DeviceName uses the base form. The rest are small numbers packed into
     * UUIDs whose grouping depends on the leading groups: 00000001 for bonding entries, a third
     * group of 0001 for Wi-Fi entries and all zeros for the others. Because equals compares all
     * 128 bits, DeleteBondedDevice and SocWifiMacAddress stay distinct even though both end in
     * 000000000001.
     */
    public static class Characteristic {

        //Name of the device
        public static final UUID DeviceName = UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");

        //Thin Client Service(EE001950-5AB8-446B-2A0F-E1C55A6D871F)
        //Set or get WEB API requests and responses.
        public static final UUID WebAPIpassthroughParam = UUID.fromString("EE002C46-5AB8-446B-2A0F-E1C55A6D871F");
        //Control Point to get Thin Client Service WEB API.
        public static final UUID WebAPIpassthroughControlPoint = UUID.fromString("EE00270D-5AB8-446B-2A0F-E1C55A6D871F");

        //BLE Module Setting Service(EE001B93-5AB8-446B-2A0F-E1C55A6D871F)
        //Bonded device list
        public static final UUID BondedDeviceList = UUID.fromString("EE0023C8-5AB8-446B-2A0F-E1C55A6D871F");
        //Bonding device name
        public static final UUID BondingDeviceName = UUID.fromString("EE002228-5AB8-446B-2A0F-E1C55A6D871F");
        //BLE Firmware Revision
        public static final UUID BleFirmwareRevisionString = UUID.fromString("EE00272F-5AB8-446B-2A0F-E1C55A6D871F");
        //The Tx power
        public static final UUID TxPowerControl = UUID.fromString("EE00202A-5AB8-446B-2A0F-E1C55A6D871F");
        //BLE Advertising Interval
        public static final UUID AdvertiseIntervalControl = UUID.fromString("EE0025EA-5AB8-446B-2A0F-E1C55A6D871F");
        //AutoSleepProximityTimeMinute
        public static final UUID AutoSleepProximityTimeMinute = UUID.fromString("EE00216E-5AB8-446B-2A0F-E1C55A6D871F");

        //Application Command Control Point
        //Application Command WebAPI Related UUIDs
        public static final UUID ApplicationCommandControlPoint = UUID.fromString("EE002916-5AB8-446B-2A0F-E1C55A6D871F");

        //Application Command Huge WebAPI Related UUIDs
        public static final UUID ApplicationCommandHugeControlPoint = UUID.fromString("EE002FEB-5AB8-446B-2A0F-E1C55A6D871F");
        /**
         * Shares getLeastSignificantBits (0x2A0FE1C55A6D871F) with every EE00 entry above, so only
         * the leading 32 bits set it apart, here 0xEE00213C.
         */
        public static final UUID ApplicationCommandHugeParam = UUID.fromString("EE00213C-5AB8-446B-2A0F-E1C55A6D871F");

        //Application Command Bond Related UUIDs
        public static final UUID ManageBondingControlPoint = UUID.fromString("EE002834-5AB8-446B-2A0F-E1C55A6D871F");
        //Application Command
        public static final UUID DeleteBondedDevice = UUID.fromString("00000001-0000-0000-0000-000000000001");
        /**
         * The last group is parsed as hexadecimal, so this bonding series runs 0x1 through 0x7,
         * then restarts at 0x10, which is 16 and not ten.
         */
        public static final UUID SetBondedDeviceAcceptFlag = UUID.fromString("00000001-0000-0000-0000-000000000002");
        public static final UUID SetBondedDeviceRejectFlag = UUID.fromString("00000001-0000-0000-0000-000000000003");
        public static final UUID SetBondedDeviceName = UUID.fromString("00000001-0000-0000-0000-000000000004");
        public static final UUID SetBondedCurConDevName = UUID.fromString("00000001-0000-0000-0000-000000000005");
        public static final UUID GetBondedCurConDevID = UUID.fromString("00000001-0000-0000-0000-000000000006");
        public static final UUID GetBondedDevNum = UUID.fromString("00000001-0000-0000-0000-000000000007");
        public static final UUID ActivateBondingMode = UUID.fromString("00000001-0000-0000-0000-000000000010");
        /**
         * Get/set pairs here and below sit on adjacent values, with the setter one higher:
         * 0x11/0x12, 0x13/0x14, 0x20/0x21 and 0x22/0x23.
         */
        public static final UUID GetAccessLimitFlag = UUID.fromString("00000001-0000-0000-0000-000000000011");
        public static final UUID SetAccessLimitFlag = UUID.fromString("00000001-0000-0000-0000-000000000012");
        public static final UUID GetPinCodeFlag = UUID.fromString("00000001-0000-0000-0000-000000000013");
        public static final UUID SetPinCodeFlag = UUID.fromString("00000001-0000-0000-0000-000000000014");
        public static final UUID GetSleepTimeMinute = UUID.fromString("00000001-0000-0000-0000-000000000020");
        public static final UUID SetSleepTimeMinute = UUID.fromString("00000001-0000-0000-0000-000000000021");
        public static final UUID GetWakeTimeMinute = UUID.fromString("00000001-0000-0000-0000-000000000022");
        public static final UUID SetWakeTimeMinute = UUID.fromString("00000001-0000-0000-0000-000000000023");
        public static final UUID GetAdvertiseUuid1 = UUID.fromString("00000001-0000-0000-0000-000000000024");
        public static final UUID GetAdvertiseUuid2 = UUID.fromString("00000001-0000-0000-0000-000000000025");
        /**
         * Sleep, wake, advertise and timestamp entries fill 0x20 through 0x26 with no gaps, and
         * 0x30 and 0x31 start the next block.
         */
        public static final UUID GetSystemTimeStamp = UUID.fromString("00000001-0000-0000-0000-000000000026");
        public static final UUID GetBleRssi = UUID.fromString("00000001-0000-0000-0000-000000000030");
        public static final UUID GetBleIcRevision = UUID.fromString("00000001-0000-0000-0000-000000000031");
        /**
         * The hex letters may be written in either case, because fromString accepts both while
         * toString always prints lowercase. A string comparison against this text would therefore
         * fail where a comparison of UUID objects succeeds.
         */
        public static final UUID DebugActivateOP = UUID.fromString("00000001-0000-0000-0000-0000000000F0");
        public static final UUID DebugDevDelAll = UUID.fromString("00000001-0000-0000-0000-0000000000F1");

        //Application Command Wifi Related UUIDs
        public static final UUID SoftAPName = UUID.fromString("00000000-0000-0001-0000-000000000060");
        /**
         * Wi-Fi entries carry 0001 in the third group. So 0x60 and 0x61 here cannot equal any
         * value in the all-zero group, which itself uses 0x62 to 0x64 for its own entries.
         */
        public static final UUID SoftAPPassword = UUID.fromString("00000000-0000-0001-0000-000000000061");
        public static final UUID StaStatus = UUID.fromString("00000000-0000-0001-0000-000000000065");
        /**
         * 6B is hexadecimal, so this value is 107, just above StaStatus at 0x65.
         */
        public static final UUID StaReconnect = UUID.fromString("00000000-0000-0001-0000-00000000006B");

        //Application Command SoC Related UUIDs
        public static final UUID SocWifiMacAddress = UUID.fromString("00000000-0000-0000-0000-000000000001");
        /**
         * This SoC group and the projector, picture, audio, system and other groups all share
         * all-zero upper bits. They are told apart only by the last group, so a new entry must
         * take a value not already used anywhere in these groups.
         */
        public static final UUID SocDeviceName = UUID.fromString("00000000-0000-0000-0000-000000000002");
        public static final UUID SocStatus = UUID.fromString("00000000-0000-0000-0000-000000000003");
        public static final UUID SocSoftwareVersion = UUID.fromString("00000000-0000-0000-0000-000000000004");
        public static final UUID WiVuTxSoftwareVersion = UUID.fromString("00000000-0000-0000-0000-000000000005");
        public static final UUID SocPowerState = UUID.fromString("00000000-0000-0000-0000-000000000010");
        public static final UUID SocMode = UUID.fromString("00000000-0000-0000-0000-000000000020");
        public static final UUID SocNetTopology = UUID.fromString("00000000-0000-0000-0000-000000000030");
        public static final UUID SocAppState = UUID.fromString("00000000-0000-0000-0000-000000000032");
        public static final UUID StopRunningApplication = UUID.fromString("00000000-0000-0000-0000-000000000033");
        /**
         * The SoC group skips from 0x33 to 0x62. It then uses 0x62 to 0x64, 0x66, 0x68, 0x69 and
         * 0x70, leaving 0x65 and 0x67 out of this group.
         */
        public static final UUID EnterWPSPBC = UUID.fromString("00000000-0000-0000-0000-000000000062");
        public static final UUID CancelWPSPBC = UUID.fromString("00000000-0000-0000-0000-000000000063");
        public static final UUID AppEndpointInformation = UUID.fromString("00000000-0000-0000-0000-000000000064");
        public static final UUID SocPoster = UUID.fromString("00000000-0000-0000-0000-000000000066");
        public static final UUID SocPreInstalledVersion = UUID.fromString("00000000-0000-0000-0000-000000000068");
        public static final UUID SocWeather = UUID.fromString("00000000-0000-0000-0000-000000000069");
        public static final UUID WiVuStatus = UUID.fromString("00000000-0000-0000-0000-000000000070");

        //ApplicationCommandProjectorUUIDs
        public static final UUID ProjectorFocusAssist = UUID.fromString("00000000-0000-0000-0000-000000000100");
        /**
         * Projector values mostly step by 0x10 from 0x100 to 0x180. Related entries take small
         * offsets from them, such as FocusLimits at 0x142 beside Focus at 0x140 and ParameterRange
         * at 0x181 beside Condition at 0x180.
         */
        public static final UUID ProjectorAutoKeystone = UUID.fromString("00000000-0000-0000-0000-000000000110");
        public static final UUID ProjectorAutoBrightness = UUID.fromString("00000000-0000-0000-0000-000000000120");
        public static final UUID ProjectorAutoPicDirection = UUID.fromString("00000000-0000-0000-0000-000000000130");
        public static final UUID ProjectorFocus = UUID.fromString("00000000-0000-0000-0000-000000000140");
        public static final UUID ProjectorFocusLimits = UUID.fromString("00000000-0000-0000-0000-000000000142");
        public static final UUID ProjectorKeystone = UUID.fromString("00000000-0000-0000-0000-000000000150");
        public static final UUID ProjectorBrightness = UUID.fromString("00000000-0000-0000-0000-000000000160");
        public static final UUID ProjectorPictureDirection = UUID.fromString("00000000-0000-0000-0000-000000000170");
        public static final UUID ProjectorCondition = UUID.fromString("00000000-0000-0000-0000-000000000180");
        public static final UUID ProjectorParameterRange = UUID.fromString("00000000-0000-0000-0000-000000000181");

        //Application Command Picture Parameter UUIDs
        public static final UUID PictureMode = UUID.fromString("00000000-0000-0000-0000-000000000500");
        /**
         * The picture block spans 0x500 to 0x571, with range and parameter entries at 0x511 and
         * 0x512 and the custom-parameter save and reset at 0x570 and 0x571.
         */
        public static final UUID PictureParameterRange = UUID.fromString("00000000-0000-0000-0000-000000000511");
        public static final UUID PictureParameters = UUID.fromString("00000000-0000-0000-0000-000000000512");
        public static final UUID PictureSaturation = UUID.fromString("00000000-0000-0000-0000-000000000520");
        public static final UUID PictureBrightness = UUID.fromString("00000000-0000-0000-0000-000000000530");
        public static final UUID PictureContrast = UUID.fromString("00000000-0000-0000-0000-000000000540");
        public static final UUID PictureSharpness = UUID.fromString("00000000-0000-0000-0000-000000000550");
        public static final UUID PictureRGB = UUID.fromString("00000000-0000-0000-0000-000000000560");
        public static final UUID SaveAsCustomParameter = UUID.fromString("00000000-0000-0000-0000-000000000570");
        public static final UUID ResetCustomParameter = UUID.fromString("00000000-0000-0000-0000-000000000571");

        //Application Command Audio Related UUIDs
        public static final UUID AudioVolume = UUID.fromString("00000000-0000-0000-0000-000000000200");
        /**
         * Declaration order does not follow numeric order here, because 0x299 is listed before
         * AudioXloud at 0x210.
         */
        public static final UUID AudioVolumeRelative = UUID.fromString("00000000-0000-0000-0000-000000000299");
        public static final UUID AudioXloud = UUID.fromString("00000000-0000-0000-0000-000000000210");

        //Application Command System Related UUIDs
        public static final UUID Power = UUID.fromString("00000000-0000-0000-0000-000000000800");
        /**
         * The system block runs from 0x800 to 0x844 and then jumps to DemoMode at 0xE00.
         */
        public static final UUID AutoSleep = UUID.fromString("00000000-0000-0000-0000-000000000810");
        public static final UUID BatteryLevel = UUID.fromString("00000000-0000-0000-0000-000000000821");
        public static final UUID Region = UUID.fromString("00000000-0000-0000-0000-000000000822");
        public static final UUID SysConSWVersion = UUID.fromString("00000000-0000-0000-0000-000000000831");
        public static final UUID LDSWVersion = UUID.fromString("00000000-0000-0000-0000-000000000841");
        public static final UUID SystemLogData  = UUID.fromString("00000000-0000-0000-0000-000000000842");
        public static final UUID SystemWakingHours  = UUID.fromString("00000000-0000-0000-0000-000000000844");
        public static final UUID DemoMode = UUID.fromString("00000000-0000-0000-0000-000000000E00");

        //Application Command Other UUIDs
        public static final UUID Reboot = UUID.fromString("00000000-0000-0000-0000-000000000F00");
        /**
         * FactoryReset and Initialize take 0xF10 and 0xF11, the highest values in the all-zero
         * group after Reboot at 0xF00.
         */
        public static final UUID FactoryReset = UUID.fromString("00000000-0000-0000-0000-000000000F10");
        public static final UUID Initialize = UUID.fromString("00000000-0000-0000-0000-000000000F11");
    }
}
