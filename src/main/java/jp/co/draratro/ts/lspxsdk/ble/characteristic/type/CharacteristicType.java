package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

/**
 * Type codes stored in ReadCharacteristic.type and read back from CharacteristicBasicInformation.
 */
public class CharacteristicType {
    /** Bit mask reservation
     0xFFFFFFFF　– 0x00000000: any type
     0x0000FFFF: DataStream operated
     0x0000F000: No output. Read only type
     0x00000FFF: Format Type
     0x00000ABC
     | |  \_____ cXXX data format type; h/w limited its generic type. you must check a actual MST size.
     | \________ cXXX data format size; if UTF8-S this field means max length.
     \__________ 0: Not used, 1-7: input ble packets (real data stream use them), other: reserved
     **/
    public static final int WebApi = 0x0000EF00;
    /**
     * This value and its neighbours set bits above the 0x0FFF format mask, unlike the format codes
     * below.
     */
    public static final int BondingControl = 0x0000EF01;
    public static final int AppCommand = 0x0000FFFF;

    /**
     * Used as case labels in ReadCharacteristic.get, so every code must stay a compile-time
     * constant and be distinct.
     */
    public static final int UTF8S = 0x00000000;
    public static final int DeviceIDArray = 0x00000001;
    public static final int AutoSleepArray = 0x00000002;
    public static final int SystemLog = 0x00000003;
    public static final int Battery = 0x00000004;
    public static final int PrjCondition = 0x00000005;
    public static final int PictureRange = 0x00000006;
    public static final int PictureRGB = 0x00000007;
    public static final int PrjAutoBright = 0x00000008;
    public static final int AppEndpointInfo = 0x00000009;
    public static final int WivuStatus = 0x0000000a;
    public static final int PrjFcsLimits = 0x0000000b;
    public static final int PictureParameters = 0x0000000c;
    public static final int PrjRange = 0x0000000d;
    public static final int StaStatus = 0x0000000e;
    public static final int PreInstalledVersion = 0x0000000f;
    public static final int ArrayValue = 0x00000010;
    /**
     * Each unsigned/signed pair shares the low digit (1 or 2) and differs in the next nibble;
     * get() maps both members of a pair to one reader class.
     */
    public static final int Uint8 = 0x00000011;
    public static final int Uint16 = 0x00000012;
    public static final int Sint8 = 0x00000021;
    public static final int Sint16 = 0x00000022;
}
