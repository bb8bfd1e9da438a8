/*
 * Decodes three single-byte values into an int array. They come either from a GATT characteristic,
 * whose first two bytes are skipped, or from a byte array whose fields start at index 0.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class AutoSleepArray extends ReadCharacteristic<int[]> {
    public AutoSleepArray(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.AutoSleepArray);
    }

    @Override
    protected int[] parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            // The offset is two, so entries 0 to 2 come from bytes 2 to 4, each passed through
            // convertUint8ToInt.
            values[i] = CharacteristicConverter.convertUint8ToInt(chars[i + 2]);
        }
        return values;
    }

    public AutoSleepArray(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.AutoSleepArray, null);
        int[] values = new int[3];
        // Each byte goes to the same index. When value has fewer than three bytes, the remaining
        // entries stay 0.
        for (int i = 0; i < value.length; i++) {
            values[i] = CharacteristicConverter.convertUint8ToInt(value[i]);
        }
        this.value = values;
    }
}
