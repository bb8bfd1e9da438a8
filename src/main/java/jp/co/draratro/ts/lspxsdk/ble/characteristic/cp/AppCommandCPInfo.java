/*
 * Encodes get and set requests for the application command control point and decodes its replies
 * into typed read values. A get request is only the two-byte get op id. A set request is the
 * two-byte set op id, then a selector byte chosen by CP type, then the parameter bytes from
 * CPInfo.encodeParameter. parseAppCommand splits a reply into a result byte, a two-byte command
 * number and the data, and attaches a translator to it. When the translator's getResult is called,
 * the command is mapped back to a characteristic UUID, and that UUID's cached CP type and cType
 * choose how buildReadCharacteristic decodes the data.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.cp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.AutoSleepArray;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadAppEndpointInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadArray;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadBatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPictureParamRange;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPictureParameters;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPictureRGB;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPreInstalledVersion;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjAutoBright;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjCondition;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjFcsLimits;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjParamRange;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadSint;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadStaStatus;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadSystemLog;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadUint;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadUtf8s;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadWiVuStatus;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleLowLayerError;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

/**
 * Holds the get and set op ids of one command on the application command control point; the CP
 * type given to the constructor picks both the request layout and the reply decoding.
 */
public class AppCommandCPInfo extends CPInfo {

    /**
     * Values of the reply's result byte; the translator compares only against NAK, so any other
     * value, including ACK or an unknown byte, counts as not failed.
     */
    public static final int COMMAND = 0x01;
    public static final int ACK = 0x02;
    public static final int NAK = 0x03;

    /**
     * Sent as the first two bytes of set and get requests respectively; the constructor takes the
     * get id before the set id.
     */
    private int setOpId;
    private int getOpId;

    /**
     * Returns null when the UUID has no cached basic info or that info has no CP info. The CP type
     * is tested first; only APP_COMMAND and any type without its own case fall through to decoding
     * by the characteristic's cType.
     */
    protected static ReadCharacteristic buildReadCharacteristic(CPInfo.ReturnCPValue retValue, UUID uuid) {
        CharacteristicBasicInformation charaBasicInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        if(null == charaBasicInfo) {
            return null;
        }

        CPInfo cp = charaBasicInfo.getCPInfo();
        if(null == cp) {
            return null;
        }

        switch (cp.getType()) {
            case APP_COMMAND_FOCUS:
                // Picks a byte pair by data length: three or more bytes use data[1] and data[2],
                // skipping data[0]; two bytes use data[0] and data[1]; one byte is paired with 0;
                // none gives two zeros. For data {0x00, 0x10, 0x00} the pair is 0x10, 0x00. The
                // pair goes through convertSint16toInt but is wrapped as ReadUint.
                if(2< retValue.data.length) {
                    return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                            CharacteristicConverter.convertSint16toInt(retValue.data[1], retValue.data[2]));
                } else if(1< retValue.data.length) {
                    return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                            CharacteristicConverter.convertSint16toInt(retValue.data[0], retValue.data[1]));
                } else if(0 < retValue.data.length) {
                    return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                            CharacteristicConverter.convertSint16toInt(retValue.data[0], (byte) 0));
                } else {
                    return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                            CharacteristicConverter.convertSint16toInt((byte) 0, (byte) 0));
                }

            // The reply is reported as an unsigned 0 whatever the data holds.
            case APP_COMMAND_NO_VAL:
                return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(), 0);

            case APP_COMMAND_KEYSTONE:
                // Only data[1] is used, as a signed byte widened to int, so 0xFF becomes -1; data
                // shorter than two bytes gives 0.
                byte high = 0;
                if(1 < retValue.data.length){
                    high = retValue.data[1];
                }
                return new ReadSint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(), (int) high);

            case APP_COMMAND:
            default:
                // Numeric codes read up to two leading bytes, with missing bytes taken as 0; the
                // other listed codes hand the whole data array to a type-specific reader; an
                // unlisted cType returns null.
                switch (charaBasicInfo.getcType()) {
                    // Two bytes go to convertUint16toInt as low then up; with one data byte, up
                    // stays 0.
                    case 0x12:
                        byte low = 0;
                        byte up = 0;
                        if(1 <= retValue.data.length) {
                            low = retValue.data[0];
                        }
                        if(2 <= retValue.data.length) {
                            up = retValue.data[1];
                        }
                        return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                                CharacteristicConverter.convertUint16toInt(low, up));
                    // low and up are declared in the 0x12 case and stay in scope for later cases
                    // but are not initialized there, so each case assigns them before use.
                    case 0x11:
                        low = 0;
                        if(1 <= retValue.data.length) {
                            low = retValue.data[0];
                        }
                        return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                                CharacteristicConverter.convertUint8ToInt(low));

                    case 0x21:
                        low = 0;
                        if(0< retValue.data.length) {
                            low = retValue.data[0];
                        }
                        return new ReadSint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                                CharacteristicConverter.convertSint8ToInt(low));

                    // Same two-byte read as 0x12 but through convertSint16toInt; the result is
                    // still wrapped as ReadUint.
                    case 0x22:
                        low = 0;
                        up = 0;
                        if(1 <= retValue.data.length) {
                            low = retValue.data[0];
                        }
                        if(2 <= retValue.data.length) {
                            up = retValue.data[1];
                        }
                        return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                                CharacteristicConverter.convertSint16toInt(low, up));

                    case 0x04:
                        return new ReadBatteryLevel(charaBasicInfo.getUuid(), retValue.data);

                    case 0x10:
                        return new ReadArray(charaBasicInfo.getUuid(), retValue.data);

                    // Data is decoded with ReadCharacteristic.CHARSET, then trim removes leading
                    // and trailing whitespace and control characters.
                    case 0x00:
                        return new ReadUtf8s(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                                new String(retValue.data, ReadCharacteristic.CHARSET).trim());

                    case 0x02:
                        return new AutoSleepArray(charaBasicInfo.getUuid(), retValue.data);
                    case 0x03:
                        return new ReadSystemLog(charaBasicInfo.getUuid(), retValue.data);
                    case 0x05:
                        return new ReadPrjCondition(charaBasicInfo.getUuid(), retValue.data);
                    case 0x06:
                        return new ReadPictureParamRange(charaBasicInfo.getUuid(), retValue.data);
                    case 0x07:
                        return new ReadPictureRGB(charaBasicInfo.getUuid(), retValue.data);
                    case 0x08:
                        return new ReadPrjAutoBright(charaBasicInfo.getUuid(), retValue.data);
                    case 0x09:
                        return new ReadAppEndpointInfo(charaBasicInfo.getUuid(), retValue.data);
                    case 0x0a:
                        return new ReadWiVuStatus(charaBasicInfo.getUuid(), retValue.data);
                    case 0x0b:
                        return new ReadPrjFcsLimits(charaBasicInfo.getUuid(), retValue.data);
                    case 0x0c:
                        return new ReadPictureParameters(charaBasicInfo.getUuid(), retValue.data);
                    case 0x0d:
                        return new ReadPrjParamRange(charaBasicInfo.getUuid(), retValue.data);
                    case 0x0e:
                        return new ReadStaStatus(charaBasicInfo.getUuid(), retValue.data);
                    case 0x0f:
                        return new ReadPreInstalledVersion(charaBasicInfo.getUuid(), retValue.data);

                    default:
                        return null;
                }
        }
    }


    /**
     * The characteristic UUID is fixed to the application command control point; only the CP type
     * and the op ids vary per instance.
     */
    public AppCommandCPInfo(CPType cpType, int getOpId, int setOpId) {
        super(UUIDList.Characteristic.ApplicationCommandControlPoint, cpType);
        this.setOpId = setOpId;
        this.getOpId = getOpId;
    }


    /**
     * targetVersion is not used: the request is only the get op id converted to two bytes.
     */
    public static byte[] composeAppCommandGet(int targetVersion, AppCommandCPInfo appCommandCPInfo) {
        return CharacteristicConverter.convertIntToUint16(appCommandCPInfo.getGetOpId());
    }

    /**
     * For APP_COMMAND_FOCUS with targetVersion 0x22 the request is 2 op id bytes, the 0x00
     * selector and 2 parameter bytes, 5 bytes in all.
     */
    public static byte[] composeAppCommandSet(int targetVersion, Object sendValue, AppCommandCPInfo appCommandCPInfo) {
        List<Byte> sendDataList = new ArrayList<>();

        // Encoding runs before the CP type is checked, so sendValue must suit targetVersion even
        // when the parameter bytes are then not added.
        List<Byte> parameterList = CPInfo.encodeParameter(targetVersion, sendValue);
        byte[] opeId = CharacteristicConverter.convertIntToUint16(appCommandCPInfo.getSetOpId());
        sendDataList.add(opeId[0]);
        sendDataList.add(opeId[1]);
        switch (appCommandCPInfo.getType()) {
            case APP_COMMAND:
                sendDataList.addAll(parameterList);
                break;

            case APP_COMMAND_FOCUS:
                sendDataList.add((byte) 0x00);
                sendDataList.addAll(parameterList);
                break;

            case APP_COMMAND_KEYSTONE:
                sendDataList.add((byte) 0x01);
                sendDataList.addAll(parameterList);
                break;
            // Any other type, such as APP_COMMAND_NO_VAL, sends only the op id.
            default: break;
        }

        // Unboxes the collected bytes into a plain array, keeping list order.
        byte[] sendData = new byte[sendDataList.size()];
        for(int i=0; i<sendDataList.size(); ++i) {
            sendData[i] = sendDataList.get(i);
        }

        return sendData;
    }


    /**
     * Reached through the translator's getResult, so decoding happens only when a caller asks for
     * the value; the reply carries only the command number, so the UUID is looked up from it
     * first.
     */
    public static ReadCharacteristic getReturnAppCharacteristicCP(CPInfo.ReturnCPValue retValue) {
        /* retValueの中からUUIDを逆引きする */
        UUID uuid = UartCommandList.getParentUUID(retValue.command);
        return buildReadCharacteristic(retValue, uuid);
    }

    /**
     * True only for the application command control point UUID, compared through compareUUID.
     */
    public static boolean isCpUuid(UUID chara) {
        return CharacteristicConverter.compareUUID(chara, UUIDList.Characteristic.ApplicationCommandControlPoint);
    }

    /**
     * Builds a reply holder whose error code, failure check and result follow the application
     * command rules. The error code is the first data byte, and only when the result is NAK; a NAK
     * without data gives BleLowLayerError.Unknown.
     */
    public static CPInfo.ReturnCPValue parseAppCommand(byte[] receivedData) {

        CPInfo.ReturnCPValue retValue = new CPInfo.ReturnCPValue(new CPInfo.CpValueTranslator() {
            @Override
            public byte getErrorCode(ReturnCPValue retValue) {
                if(isFailed(retValue)) {
                    // A NAK without data bytes carries no code; it is reported as Unknown, never as 0 (success).
                    return 0 < retValue.data.length ? retValue.data[0] : (byte) BleLowLayerError.Unknown.value();
                }
                return 0;
            }

            @Override
            public ReadCharacteristic getResult(ReturnCPValue retValue) {
                return getReturnAppCharacteristicCP(retValue);
            }

            @Override
            public boolean isFailed(ReturnCPValue retValue) {
                return NAK == retValue.result;
            }
        });

        // A null frame or one shorter than three bytes leaves result and command at 0 and data
        // null; result 0 is not NAK, so isFailed is false.
        if (receivedData == null || receivedData.length < 3) {
            return retValue;
        }

        // Byte 0 is the result, bytes 1 and 2 the command, the rest the data. For {0x03, 0x01,
        // 0x00, 0x05} result is NAK, data is {0x05} and getErrorCode gives 5.
        retValue.result = receivedData[0];
        retValue.command = CharacteristicConverter.convertUint16toInt(receivedData[1], receivedData[2]);
        if(3 < receivedData.length) {
            retValue.data = new byte[receivedData.length-3];
            System.arraycopy(receivedData, 3, retValue.data, 0, receivedData.length-3);
        } else {
            // An empty array rather than null, so the decoders' data.length checks work on a reply
            // without data.
            retValue.data = new byte[0];
        }

        return retValue;
    }

    public int getGetOpId() {
        return getOpId;
    }

    public int getSetOpId() {
        return setOpId;
    }
}
