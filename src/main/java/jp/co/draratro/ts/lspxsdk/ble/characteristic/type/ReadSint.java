/*
 * Reads a signed integer characteristic, choosing the Android GATT format from the value's length
 * and decoding it with getIntValue at offset 0.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * int 型のデータを受信する Characteristic。
 *
 */
public class ReadSint extends ReadCharacteristic<Integer>  {
    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadSint(BluetoothGattCharacteristic characteristic) {
        super(characteristic);
        // A one-byte value maps to FORMAT_SINT8 and a two-byte value to FORMAT_SINT16. Any other
        // length, including an empty value, makes construction fail with IllegalArgumentException.
        switch (characteristic.getValue().length) {
            case 1:
                type = BluetoothGattCharacteristic.FORMAT_SINT8;
                break;
            case 2:
                type = BluetoothGattCharacteristic.FORMAT_SINT16;
                break;
            default:
                throw new IllegalArgumentException("Unknown Data size.");
        }
    }

    /**
     * コンストラクタ。
     *
     * @param characteristicUuid UUID
     * @param type Type
     * @param value Value
     */
    public ReadSint(UUID characteristicUuid, int type, Integer value) {
        super(characteristicUuid, type, value);
    }

    @Override
    protected Integer parseValue(BluetoothGattCharacteristic characteristic) {
        // Uses the stored type, set either from the value length or passed in through the UUID
        // constructor. Android's getIntValue returns null when the value is too short for that
        // format.
        return characteristic.getIntValue(type, 0);
    }
}
