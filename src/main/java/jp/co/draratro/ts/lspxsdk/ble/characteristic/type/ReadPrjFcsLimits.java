/*
 * Decodes focus limit readings into four signed 16-bit positions held by PrjFcsLimits. The UUID
 * constructor reads them from a raw payload starting at byte 0, and parseValue reads them from a
 * characteristic value starting at byte 2. Each reads consecutive byte pairs in field order:
 * NearLimit, inch25Position, origin, FarLimit.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPrjFcsLimits extends ReadCharacteristic<ReadPrjFcsLimits.PrjFcsLimits> {
    public class PrjFcsLimits {
        public int NearLimit;
        public int inch25Position;
        public int origin;
        public int FarLimit;

        public PrjFcsLimits (int NearLimit, int inch25Position, int origin, int FarLimit) {
            this.NearLimit = NearLimit;
            this.inch25Position = inch25Position;
            this.origin = origin;
            this.FarLimit = FarLimit;
        }
    }


    public ReadPrjFcsLimits(UUID characteristicUuid, byte[] value) {
        super(characteristicUuid, 11, null);
        // Needs eight bytes for the four pairs; any shorter payload yields all four positions as 0
        // rather than a partial decode.
        this.value = 8 <= value.length ?
                new PrjFcsLimits(
                        CharacteristicConverter.convertSint16toInt(value[0], value[1]),
                        CharacteristicConverter.convertSint16toInt(value[2], value[3]),
                        CharacteristicConverter.convertSint16toInt(value[4], value[5]),
                        CharacteristicConverter.convertSint16toInt(value[6], value[7])
                ) : new PrjFcsLimits(0, 0, 0, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadPrjFcsLimits(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 11);
    }

    @Override
    protected PrjFcsLimits parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Reads bytes 2 through 9 with no length check, so a value shorter than ten bytes throws
        // ArrayIndexOutOfBoundsException.
        return new PrjFcsLimits(
                CharacteristicConverter.convertSint16toInt(data[2], data[3]),
                CharacteristicConverter.convertSint16toInt(data[4], data[5]),
                CharacteristicConverter.convertSint16toInt(data[6], data[7]),
                CharacteristicConverter.convertSint16toInt(data[8], data[9]));
    }
}
