/*
 * Decodes seven single-byte picture settings into one holder: saturation, brightness, contrast,
 * sharpness, and the red, green and blue levels. The GATT path reads bytes 2 through 8. The array
 * path reads bytes 0 through 6 of a value that starts at the first field. Only the array path
 * checks the length before indexing.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPictureParameters extends ReadCharacteristic<ReadPictureParameters.PictureParamRange> {
    /**
     * Holds one current value per setting, not minimum and maximum pairs. Although it shares its
     * name with the range reader's holder, it is a separate nested class of this reader.
     */
    public class PictureParamRange {
        public int Saturation;
        public int Brightness;
        public int Contrast;
        public int Sharpness;
        public int Red;
        public int Green;
        public int Blue;

        public PictureParamRange( int Saturation, int Brightness, int Contrast, int Sharpness,
                           int Red, int Green, int Blue) {
            this.Saturation = Saturation;
            this.Brightness = Brightness;
            this.Contrast = Contrast;
            this.Sharpness = Sharpness;
            this.Red = Red;
            this.Green = Green;
            this.Blue = Blue;
        }
    }

    public ReadPictureParameters(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.PictureParameters);
    }

    @Override
    protected PictureParamRange parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // The order is fixed: bytes 2 to 5 are saturation, brightness, contrast and sharpness, and
        // bytes 6 to 8 are red, green and blue. The characteristic must hold at least 9 bytes for
        // this to complete.
        return new PictureParamRange(
                CharacteristicConverter.convertUint8ToInt(chars[2]),
                CharacteristicConverter.convertUint8ToInt(chars[3]),
                CharacteristicConverter.convertUint8ToInt(chars[4]),
                CharacteristicConverter.convertUint8ToInt(chars[5]),
                CharacteristicConverter.convertUint8ToInt(chars[6]),
                CharacteristicConverter.convertUint8ToInt(chars[7]),
                CharacteristicConverter.convertUint8ToInt(chars[8])
        );
    }

    public ReadPictureParameters(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.PictureParameters, null);
        // Fewer than seven bytes gives all seven fields 0. With seven or more, bytes 0 to 6 fill
        // the fields in the same order and any extra bytes are ignored.
        if (7 > value.length) {
            this.value = new PictureParamRange(0, 0, 0, 0, 0, 0, 0);
        } else {
            this.value = new PictureParamRange(
                    CharacteristicConverter.convertUint8ToInt(value[0]),
                    CharacteristicConverter.convertUint8ToInt(value[1]),
                    CharacteristicConverter.convertUint8ToInt(value[2]),
                    CharacteristicConverter.convertUint8ToInt(value[3]),
                    CharacteristicConverter.convertUint8ToInt(value[4]),
                    CharacteristicConverter.convertUint8ToInt(value[5]),
                    CharacteristicConverter.convertUint8ToInt(value[6])
            );
        }
    }
}
