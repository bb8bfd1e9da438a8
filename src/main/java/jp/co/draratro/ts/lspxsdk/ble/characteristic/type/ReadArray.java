/*
 * Exposes a characteristic value as raw bytes. The GATT path drops the first two bytes, and the
 * array path stores the given bytes unchanged as the value.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class ReadArray extends ReadCharacteristic<byte[]> {
    public ReadArray(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.ArrayValue);
    }

    @Override
    protected byte[] parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();
        byte[] value = new byte[chars.length - 2];
        // Copies bytes 2 to the end, so a 5-byte value yields 3 bytes.
        for (int i = 0; i < chars.length - 2; i++){
            value[i] = chars[i + 2];
        }
        return value;
    }

    public ReadArray(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.ArrayValue, value);
    }
}
