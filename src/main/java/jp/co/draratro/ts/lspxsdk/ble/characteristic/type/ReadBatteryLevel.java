/*
 * Reads a battery level and a charge state, one byte each. They come from a characteristic, after
 * two skipped bytes, or from a byte array whose fields start at index 0.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadBatteryLevel extends ReadCharacteristic<ReadBatteryLevel.BatteryLevel> {
    public class BatteryLevel {
        public int BatteryLevel;
        public int ChargeState;
        public BatteryLevel(int level, int state) {
            this.BatteryLevel = level;
            this.ChargeState = state;
        }
    }

    public ReadBatteryLevel(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.Battery);
    }

    @Override
    protected BatteryLevel parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // Bytes 0 and 1 are skipped: byte 2 is the level and byte 3 the charge state, each passed
        // through convertUint8ToInt. There is no length check on this path.
        return new BatteryLevel(
                CharacteristicConverter.convertUint8ToInt(chars[2]),
                CharacteristicConverter.convertUint8ToInt(chars[3]));
    }

    public ReadBatteryLevel(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.Battery, null);
        // Fewer than two bytes gives level 0 and state 0. Otherwise byte 0 is the level and byte 1
        // the state, the same order as bytes 2 and 3 of the GATT value.
        if (2 > value.length) {
            this.value = new BatteryLevel(0, 0);
        } else {
            this.value = new BatteryLevel(
                    CharacteristicConverter.convertUint8ToInt(value[0]),
                    CharacteristicConverter.convertUint8ToInt(value[1]));
        }
    }
}
