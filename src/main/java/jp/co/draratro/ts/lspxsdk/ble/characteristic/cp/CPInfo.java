/*
 * Base for control point descriptions: each instance pairs a characteristic UUID with a CPType,
 * and the static methods route requests and replies to the application command or bonding
 * handlers. composeCommandGet and composeCommandSet dispatch on the runtime subclass, and
 * parseCommand dispatches on the UUID a reply came from. Replies come back as ReturnCPValue. The
 * parser fills its raw fields, and the translator supplied at creation works out the error code,
 * the failure flag and the decoded result on demand.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.cp;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.apphuge.AppCommandExCPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public abstract class  CPInfo {

    protected UUID characteristicUuid;
    protected CPType cpType;

    /**
     * The raw fields are public and written after construction by the parse methods; the three
     * getters pass this holder to the translator, so they read the fields as they are at call
     * time.
     */
    public static class ReturnCPValue {
        public int result;
        public int command;
        public byte[] data;

        private CpValueTranslator translator;
        public ReturnCPValue(CpValueTranslator translator) {
            this.translator = translator;
        }
        /**
         * The translator's byte is widened to int with its sign, so a code byte of 0xFF is
         * returned as -1.
         */
        public int getErrorCode() { return translator.getErrorCode(this); }
        public ReadCharacteristic getResult() { return translator.getResult(this); }
        public boolean isFailed() { return translator.isFailed(this); }

    }

    public interface CpValueTranslator {
        byte getErrorCode(ReturnCPValue retValue);

        ReadCharacteristic getResult(ReturnCPValue retValue);

        boolean isFailed(ReturnCPValue retValue);
    }

    /**
     * APP_COMMAND values are handled by AppCommandCPInfo and BOND values by BondManageCPInfo; the
     * type picks both the request layout and the reply decoder.
     */
    public enum CPType {
        APP_COMMAND,
        APP_COMMAND_FOCUS,
        APP_COMMAND_KEYSTONE,
        APP_COMMAND_NO_VAL,
        BOND_ACTIVATE_BOND,
        BOND_MANAGE_DEVICE,
        BOND_MANAGE_DEV_NUM,
        BOND_MANAGE_FLAG,
        BOND_MANAGE_MINUTE,
        BOND_MANAGE_CON_DEV_NAME,
        BOND_GET_VALUE,
        BOND_GET_ARRAY,
    }

    /**
     * True for the application command or the bonding control point UUID.
     */
    public static boolean isCpUuid(UUID chara) {
        return AppCommandCPInfo.isCpUuid(chara) || BondManageCPInfo.isCpUuid(chara);
    }

    public CPInfo(UUID characteristicUuid, CPType type) {
        this.characteristicUuid = characteristicUuid;
        this.cpType = type;
    }

    /**
     * Returns null when this object is none of the three handled subclasses.
     */
    public byte[] composeCommandGet(int targetVersion) {

        byte[] command = null;
        if (this instanceof AppCommandCPInfo) {
            command = AppCommandCPInfo.composeAppCommandGet(targetVersion, (AppCommandCPInfo)this);
        } else if (this instanceof BondManageCPInfo) {
            command = BondManageCPInfo.composeBondManageGet(targetVersion, (BondManageCPInfo)this);
        } else if (this instanceof AppCommandExCPInfo) {
            command = AppCommandCPInfo.composeAppCommandGet(targetVersion, (AppCommandExCPInfo)this);
        }

        return command;
    }

    /**
     * Same dispatch as composeCommandGet; sendValue must be of the type encodeParameter expects
     * for targetVersion.
     */
    public byte[] composeCommandSet(int targetVersion, Object sendValue) {

        byte[] command = null;
        if (this instanceof AppCommandCPInfo) {
            command = AppCommandCPInfo.composeAppCommandSet(targetVersion, sendValue, (AppCommandCPInfo)this);
        } else if (this instanceof BondManageCPInfo) {
            command = BondManageCPInfo.composeBondManageSet(targetVersion, sendValue, (BondManageCPInfo)this);
        } else if (this instanceof AppCommandExCPInfo) {
            command = AppCommandCPInfo.composeAppCommandSet(targetVersion, sendValue, (AppCommandExCPInfo)this);
        }

        return command;
    }

    /**
     * Replies on the AppCommandExCPInfo UUID use the application command layout; any UUID not
     * matched here gives null.
     */
    public static ReturnCPValue parseCommand(UUID chara, byte[] receivedData) {
        ReturnCPValue retValue = null;

        if (AppCommandCPInfo.isCpUuid(chara) || AppCommandExCPInfo.isCpUuid(chara)) {
            retValue = AppCommandCPInfo.parseAppCommand(receivedData);
        } else if (BondManageCPInfo.isCpUuid(chara)) {
            retValue = BondManageCPInfo.parseBondCommand(receivedData);
        }

        return retValue;
    }

    /**
     * targetVersion is the code that picks the encoding, and sendValue is cast to match: a String
     * for 0x00, an int[] for 0x02, 0x07 and 0x08, and an Integer for the rest. A mismatched value
     * throws ClassCastException, and an unknown code yields an empty list.
     */
    protected static List<Byte> encodeParameter(int targetVersion, Object sendValue) {
        List<Byte> encordList = new ArrayList<>();

        byte[] encord;
        switch (targetVersion) {
            // getBytes is called without a charset, so the platform default charset decides the
            // bytes.
            case 0x00:
                /* StringをList<Byte>に変換 */
                encord = ((String)sendValue).getBytes();
                for (byte enc: encord) {
                    encordList.add(enc);
                }
                break;
            case 0x02:
            case 0x07:
            case 0x08:
                // Each element keeps only its low 8 bits, so 300 is sent as 0x2C.
                for(int data: (int[])sendValue) {
                    encordList.add((byte)(data & 0xff));
                }
                break;
            case 0x11:
                encordList.add(CharacteristicConverter.convertIntToUint8((Integer)sendValue));
                break;
            case 0x12:
                encord = CharacteristicConverter.convertIntToUint16((Integer)sendValue);
                encordList.add(encord[0]);
                encordList.add(encord[1]);
                break;
            case 0x21:
                encordList.add(CharacteristicConverter.convertIntToSint8((Integer)sendValue));
                break;
            case 0x22:
                encord = CharacteristicConverter.convertIntToSint16((Integer)sendValue);
                encordList.add(encord[0]);
                encordList.add(encord[1]);
                break;
            default: break;
        }

        return encordList;
    }

    public UUID getCharacteristic() {
        return characteristicUuid;
    }

    public CPType getType() {
        return cpType;
    }

}
