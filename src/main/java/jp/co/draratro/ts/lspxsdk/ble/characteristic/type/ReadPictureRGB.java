/*
 * Decodes red, green and blue byte values, from bytes 2 to 4 of a characteristic or bytes 0 to 2
 * of a byte array. Both paths fall back to zeros when the input is shorter than needed.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPictureRGB extends ReadCharacteristic<ReadPictureRGB.PictureRGB> {
    /**
     * It is static, so a PictureRGB can be built without an enclosing reader, unlike the inner
     * holder classes of the other readers.
     */
    public static class PictureRGB {
        public int Red;
        public int Green;
        public int Blue;

        public PictureRGB(int Red, int Green, int Blue) {
            this.Red = Red;
            this.Green = Green;
            this.Blue = Blue;
        }
    }

    public ReadPictureRGB(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.PictureRGB);
    }

    @Override
    protected PictureRGB parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // Five bytes are the minimum needed to reach index 4. A 4-byte value yields 0, 0, 0.
        if (5 > chars.length) {
            return new PictureRGB(0, 0, 0);
        }

        return new PictureRGB(
                CharacteristicConverter.convertUint8ToInt(chars[2]),
                CharacteristicConverter.convertUint8ToInt(chars[3]),
                CharacteristicConverter.convertUint8ToInt(chars[4]));
    }

    public ReadPictureRGB(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.PictureRGB, null);
        // Three bytes cover red, green and blue in that order; any extra bytes are ignored.
        if (3 > value.length) {
            this.value = new PictureRGB(0, 0, 0);
        } else {
            this.value = new PictureRGB(
                    CharacteristicConverter.convertUint8ToInt(value[0]),
                    CharacteristicConverter.convertUint8ToInt(value[1]),
                    CharacteristicConverter.convertUint8ToInt(value[2]));
        }
    }
}
