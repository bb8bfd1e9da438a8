/*
 * Decodes ten single-byte values into minimum and maximum pairs for saturation, brightness,
 * contrast, sharpness and RGB. The GATT path reads bytes 2 through 11. The array path reads bytes
 * 0 through 9 of a value that starts at the first field. Both paths return a holder of zeros when
 * the input is shorter than their threshold, instead of reading past its end.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPictureParamRange extends ReadCharacteristic<ReadPictureParamRange.PictureParamRange> {
    /**
     * Each pair is filled as minimum then maximum, from consecutive bytes of the value.
     */
    public class PictureParamRange {
        public int SaturationMin;
        public int SaturationMax;
        public int BrightnessMin;
        public int BrightnessMax;
        public int ContrastMin;
        public int ContrastMax;
        public int SharpnessMin;
        public int SharpnessMax;
        public int RGBMin;
        public int RGBMax;

        public PictureParamRange(int SaturationMin, int SaturationMax,
                          int BrightnessMin, int BrightnessMax,
                          int ContrastMin, int ContrastMax,
                          int SharpnessMin, int SharpnessMax,
                          int RGBMin, int RGBMax) {
            this.SaturationMin = SaturationMin;
            this.SaturationMax = SaturationMax;

            this.BrightnessMin = BrightnessMin;
            this.BrightnessMax = BrightnessMax;

            this.ContrastMin = ContrastMin;
            this.ContrastMax = ContrastMax;

            this.SharpnessMin = SharpnessMin;
            this.SharpnessMax = SharpnessMax;

            this.RGBMin = RGBMin;
            this.RGBMax = RGBMax;
        }
    }

    public ReadPictureParamRange(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.PictureRange);
    }

    @Override
    protected PictureParamRange parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // PictureParameters is 0x0c, that is 12, exactly the length needed to read up to index 11.
        // An 11-byte value therefore yields all zeros.
        if (CharacteristicType.PictureParameters > chars.length) {
            return new PictureParamRange(0, 0, 0, 0, 0 ,0, 0, 0, 0, 0);
        }

        // Bytes map in order: 2 and 3 are saturation, 4 and 5 brightness, 6 and 7 contrast, 8 and
        // 9 sharpness, 10 and 11 RGB. Each is passed through convertUint8ToInt.
        return new PictureParamRange(
                CharacteristicConverter.convertUint8ToInt(chars[2]),
                CharacteristicConverter.convertUint8ToInt(chars[3]),
                CharacteristicConverter.convertUint8ToInt(chars[4]),
                CharacteristicConverter.convertUint8ToInt(chars[5]),
                CharacteristicConverter.convertUint8ToInt(chars[6]),
                CharacteristicConverter.convertUint8ToInt(chars[7]),
                CharacteristicConverter.convertUint8ToInt(chars[8]),
                CharacteristicConverter.convertUint8ToInt(chars[9]),
                CharacteristicConverter.convertUint8ToInt(chars[10]),
                CharacteristicConverter.convertUint8ToInt(chars[11])
        );
    }

    public ReadPictureParamRange(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.PictureRange, null);
        // Needs ten bytes, indexes 0 to 9, for the same five minimum and maximum pairs in the same
        // order. Anything shorter becomes all zeros, and bytes past index 9 are ignored.
        this.value = ( 10 > value.length ?
                new PictureParamRange(0, 0, 0, 0, 0 ,0, 0, 0, 0, 0 ) :
                new PictureParamRange(
                        CharacteristicConverter.convertUint8ToInt(value[0]),
                        CharacteristicConverter.convertUint8ToInt(value[1]),
                        CharacteristicConverter.convertUint8ToInt(value[2]),
                        CharacteristicConverter.convertUint8ToInt(value[3]),
                        CharacteristicConverter.convertUint8ToInt(value[4]),
                        CharacteristicConverter.convertUint8ToInt(value[5]),
                        CharacteristicConverter.convertUint8ToInt(value[6]),
                        CharacteristicConverter.convertUint8ToInt(value[7]),
                        CharacteristicConverter.convertUint8ToInt(value[8]),
                        CharacteristicConverter.convertUint8ToInt(value[9])
                ));
    }
}
