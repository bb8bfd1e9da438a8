/*
 * Describes control-point commands that go through the huge application-command characteristic.
 * Both constructors take the type and the get and set operation ids, then replace the
 * characteristic UUID with that characteristic. The static helpers build a read result for a value
 * returned over BLE, or test whether a UUID names that characteristic. The parent UUID for a
 * returned value comes from the extended lookup in UartCommandList, keyed by the returned command.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.apphuge;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.AppCommandCPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.CPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.UartCommandList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class AppCommandExCPInfo extends AppCommandCPInfo {

    /**
     * １バイト目のMSBbits: For Get Operation Ex
     */
    public static long APP_COMMAND_EX_MOSTBITS = 1;
    /**
     * Never assigned here, so it keeps its default of 0, next to the extended value 1 above.
     */
    public static long APP_COMMAND_MOSTBITS;

    public AppCommandExCPInfo(AppCommandCPInfo appCP) {
        super(appCP.getType(), appCP.getGetOpId(), appCP.getSetOpId());
        // Assigned after the parent constructor has run, so this UUID is the one the object ends
        // up with.
        super.characteristicUuid = UUIDList.Characteristic.ApplicationCommandHugeControlPoint;
    }

    public AppCommandExCPInfo(CPInfo.CPType type, int getOpId, int setOpId) {
        super(type, getOpId, setOpId);
        super.characteristicUuid = UUIDList.Characteristic.ApplicationCommandHugeControlPoint;
    }

    /**
     * BLEからの戻り値を設定する
     */
    public static ReadCharacteristic getReturnCharacteristicCP(CPInfo.ReturnCPValue returnCPValue) {
        // A null returned value gives null instead of a ReadCharacteristic.
        if (returnCPValue == null)
            return null;

        return buildReadCharacteristic(returnCPValue, UartCommandList.getParentUUIDEx(returnCPValue.command));
    }

    public static boolean isCpUuid(UUID uuid) {
        return CharacteristicConverter.compareUUID(
                uuid, UUIDList.Characteristic.ApplicationCommandHugeControlPoint);
    }

}
