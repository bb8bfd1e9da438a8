/*
 * Decodes brightness and keystone bounds into PrjParamRange, one byte per field. The order is
 * brightness min, brightness max, keystone min, keystone max. Brightness bytes go through
 * convertUint8ToInt and keystone bytes through convertSint8ToInt. The UUID constructor reads a raw
 * payload from byte 0, while parseValue reads a characteristic value from byte 2.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPrjParamRange extends ReadCharacteristic<ReadPrjParamRange.PrjParamRange> {
    public class PrjParamRange {
        public int BrightnessMin;
        public int BrightnessMax;
        public int KeystoneMin;
        public int KeystoneMax;

        public PrjParamRange(int BrightnessMin, int BrightnessMax, int KeystoneMin, int KeystoneMax) {
            this.BrightnessMin = BrightnessMin;
            this.BrightnessMax = BrightnessMax;
            this.KeystoneMin = KeystoneMin;
            this.KeystoneMax = KeystoneMax;
        }
    }


    public ReadPrjParamRange(UUID characteristicUuid, byte[] value) {
        super(characteristicUuid, 13, null);
        // A payload of fewer than four bytes gives an all-zero range.
        this.value = 4 <= value.length ?
                new PrjParamRange(
                        CharacteristicConverter.convertUint8ToInt(value[0]),
                        CharacteristicConverter.convertUint8ToInt(value[1]),
                        CharacteristicConverter.convertSint8ToInt(value[2]),
                        CharacteristicConverter.convertSint8ToInt(value[3])
                ) : new PrjParamRange(0, 0, 0, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadPrjParamRange(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 13);
    }

    @Override
    protected PrjParamRange parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Six bytes are needed because the four fields sit at offsets 2 to 5; a shorter value
        // returns an all-zero range instead of throwing.
        if (6 > data.length) {
            return new PrjParamRange(0, 0, 0, 0);
        }
        return new PrjParamRange(
                CharacteristicConverter.convertUint8ToInt(data[2]),
                CharacteristicConverter.convertUint8ToInt(data[3]),
                CharacteristicConverter.convertSint8ToInt(data[4]),
                CharacteristicConverter.convertSint8ToInt(data[5]));
    }
}
