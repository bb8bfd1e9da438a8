/*
 * Encodes get and set requests for the bonding management control point and decodes its replies. A
 * get request is only the single operation byte; a set request adds the encoded parameter for five
 * CP types. parseBondCommand splits a reply into a result byte, a one-byte command and the data.
 * Its translator treats any result other than SUCCESS as failure and returns that result as the
 * error code. Decoding maps the command back to a UUID through ManageBondOperationList and picks
 * the reader by the cached CP type.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.cp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadArray;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadSint;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadUint;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadUtf8s;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class BondManageCPInfo extends CPInfo {
    public static final String ACTIVATE_KEY = "T0hrku";

    /**
     * Reply result values; only SUCCESS counts as success, so FAIL, INVALID_PARAM and any unknown
     * value are all failures.
     */
    public static final int SUCCESS = 0x01;
    public static final int FAIL = 0x02;
    public static final int INVALID_PARAM = 0x04;

    /**
     * Sent as the only byte of a get request and the first byte of a set request.
     */
    private int operation;

    public BondManageCPInfo(CPType cpType, int operation) {
        super(UUIDList.Characteristic.ManageBondingControlPoint, cpType);
        this.operation = operation;
    }

    public int getOperation() {
        return operation;
    }

    /**
     * Returns null when the command's UUID has no cached info or no CP info, or when the CP type
     * has no case here, such as BOND_MANAGE_CON_DEV_NAME.
     */
    public static ReadCharacteristic getReturnBondCharacteristicCP(CPInfo.ReturnCPValue retValue) {
        UUID uuid = ManageBondOperationList.getParentUUID(retValue.command);
        CharacteristicBasicInformation charaBasicInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        if (null == charaBasicInfo) {
            return null;
        }

        CPInfo cp = charaBasicInfo.getCPInfo();
        if (null == cp) {
            return null;
        }

        int value = 0;
        switch (cp.getType()) {
            case BOND_ACTIVATE_BOND:
                return new ReadUtf8s(charaBasicInfo.getUuid(), charaBasicInfo.getcType(),
                        new String(retValue.data, ReadCharacteristic.CHARSET).trim());
            // These three types share a one-byte unsigned read; empty data gives 0.
            case BOND_MANAGE_FLAG:
            case BOND_MANAGE_MINUTE:
            case BOND_MANAGE_DEV_NUM:
                value = 0;
                if (0 < retValue.data.length) {
                    value = CharacteristicConverter.convertUint8ToInt(retValue.data[0]);
                }
                return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(), value);
            case BOND_MANAGE_DEVICE:
                // Needs two data bytes; with only one, the value stays 0 rather than being read
                // from that byte alone.
                value = 0;
                if(1< retValue.data.length) {
                    value = CharacteristicConverter.convertUint16toInt(retValue.data[0], retValue.data[1]);
                }
                return new ReadUint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(), value);

            // The first byte goes through convertSint8ToInt and is wrapped as ReadSint; empty data
            // gives 0.
            case BOND_GET_VALUE:
                value = 0;
                if (0 < retValue.data.length) {
                    value = CharacteristicConverter.convertSint8ToInt(retValue.data[0]);
                }
                return new ReadSint(charaBasicInfo.getUuid(), charaBasicInfo.getcType(), value);

            case BOND_GET_ARRAY:
                return new ReadArray(charaBasicInfo.getUuid(), retValue.data);

            default:
                return null;
        }
    }

    public static boolean isCpUuid(UUID chara) {
        return CharacteristicConverter.compareUUID(chara, UUIDList.Characteristic.ManageBondingControlPoint);
    }

    /**
     * targetVersion is not used; the request is the operation byte alone.
     */
    public static byte[] composeBondManageGet(int targetVersion, BondManageCPInfo bondManageCPInfo) {
        byte[] sendData = new byte[] { CharacteristicConverter.convertIntToUint8(bondManageCPInfo.getOperation()) };
        return sendData;
    }

    public static byte[] composeBondManageSet(int targetVersion, Object sendValue, BondManageCPInfo bondManageCPInfo) {
        List<Byte> sendDataList = new ArrayList<>();

        // Encoding runs before the switch, so sendValue must suit targetVersion even for types
        // that then drop the parameter.
        List<Byte> parameterList = CPInfo.encodeParameter(targetVersion, sendValue);
        sendDataList.add(CharacteristicConverter.convertIntToUint8(bondManageCPInfo.getOperation()));
        switch (bondManageCPInfo.getType()) {
            case BOND_ACTIVATE_BOND:
            case BOND_MANAGE_DEVICE:
            case BOND_MANAGE_DEV_NUM:
            case BOND_MANAGE_FLAG:
            case BOND_MANAGE_MINUTE:
                sendDataList.addAll(parameterList);
                break;

            // BOND_MANAGE_CON_DEV_NAME, BOND_GET_ARRAY and BOND_GET_VALUE send only the operation
            // byte.
            case BOND_MANAGE_CON_DEV_NAME:

            case BOND_GET_ARRAY:
            case BOND_GET_VALUE:
            default:
                break;
        }
        byte[] sendData = new byte[sendDataList.size()];
        for(int i=0; i<sendDataList.size(); ++i) {
            sendData[i] = sendDataList.get(i);
        }

        return sendData;
    }
    /**
     * A frame shorter than two bytes leaves result at 0, which is not SUCCESS, so that reply
     * reports failure with error code 0 and has null data.
     */
    public static CPInfo.ReturnCPValue parseBondCommand(byte[] receivedData) {
        CPInfo.ReturnCPValue retValue = new CPInfo.ReturnCPValue(new CPInfo.CpValueTranslator() {
            @Override
            public byte getErrorCode(ReturnCPValue retValue) {
                if(isFailed(retValue)) {
                    return (byte) retValue.result;
                }
                return 0;
            }

            @Override
            public ReadCharacteristic getResult(ReturnCPValue retValue) {
                return getReturnBondCharacteristicCP(retValue);
            }

            @Override
            public boolean isFailed(ReturnCPValue retValue) {
                return SUCCESS != retValue.result;
            }
        });

        if (receivedData == null || receivedData.length < 2) {
            return retValue;
        }

        // Byte 0 is the result, byte 1 the command, the rest the data; for {0x04, 0x02} result is
        // INVALID_PARAM, data is empty and getErrorCode gives 4.
        retValue.result = receivedData[0];
        retValue.command = CharacteristicConverter.convertUint8ToInt(receivedData[1]);
        if(2 < receivedData.length) {
            retValue.data = new byte[receivedData.length-2];
            System.arraycopy(receivedData, 2, retValue.data, 0, receivedData.length-2);
        } else {
            retValue.data = new byte[0];
        }

        return retValue;

    }

}
