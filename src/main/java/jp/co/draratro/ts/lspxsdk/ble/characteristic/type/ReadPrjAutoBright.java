/*
 * Decodes two single-byte values, CausedByAC and CausedByIllumination. They come from bytes 2 and
 * 3 of a characteristic or bytes 0 and 1 of a byte array.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPrjAutoBright extends ReadCharacteristic<ReadPrjAutoBright.PrjAutoBright> {
    public class PrjAutoBright {
        public int CausedByAC;
        public int CausedByIllumination;

        public PrjAutoBright(int causedByAC, int causedByIllumination) {
            this.CausedByAC = causedByAC;
            this.CausedByIllumination = causedByIllumination;
        }
    }

    public ReadPrjAutoBright(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.PrjAutoBright);
    }

    @Override
    protected PrjAutoBright parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // There is no length check here, so the GATT value must hold at least four bytes, unlike
        // the array constructor below.
        return new PrjAutoBright(
                CharacteristicConverter.convertUint8ToInt(chars[2]),
                CharacteristicConverter.convertUint8ToInt(chars[3]));
    }

    public ReadPrjAutoBright(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.PrjAutoBright, null);
        // Fewer than two bytes gives 0 for both. Otherwise byte 0 is CausedByAC and byte 1 is
        // CausedByIllumination.
        if (2 > value.length) {
            this.value = new PrjAutoBright(0, 0);
        } else {
            this.value = new PrjAutoBright(
                    CharacteristicConverter.convertUint8ToInt(value[0]),
                    CharacteristicConverter.convertUint8ToInt(value[1]));
        }
    }
}
