/*
 * Decodes a system log reading into a power-on count, total running time and the raw tail of the
 * payload. The UUID constructor and parseValue share one layout: bytes 0 and 1 are the power-on
 * count, bytes 3 and 4 the hours, byte 5 the minutes and byte 6 the seconds. data keeps a copy of
 * everything from byte 2 on, including byte 2, which no field decodes.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

/**
 * システムログのデータを受信する Characteristic。
 *
 */
public class ReadSystemLog extends ReadCharacteristic<ReadSystemLog.SystemLog>  {
    public class SystemLog {
        public int hourTotal;
        public int minuteTotal;
        public int secondTotal;
        public int powerOnCount;
        public byte[] data;

        public SystemLog(int powerOnCount, int hourTotal, int minuteTotal, int secondTotal, byte[] data) {
            this.hourTotal = hourTotal;
            this.minuteTotal = minuteTotal;
            this.secondTotal = secondTotal;
            this.powerOnCount = powerOnCount;
            this.data = data;
        }

        @Override
        public String toString() {
            // Prints the count first, then hours, minutes and seconds, matching the constructor's
            // argument order rather than the field order.
            return String.format("SystemLog[%d][%d][%d][%d]", powerOnCount, hourTotal, minuteTotal, secondTotal);
        }

        public int getTotalSeconds() {
            // Example: 2 hours, 30 minutes and 15 seconds give 7200 + 1800 + 15 = 9015.
            return hourTotal * 3600 + minuteTotal * 60 + secondTotal;
        }
    }


    public ReadSystemLog(UUID characteristicUuid, byte[] value) {
        super(characteristicUuid, 3, null);
        // There is no length check, so a payload shorter than seven bytes throws
        // ArrayIndexOutOfBoundsException.
        this.value = new SystemLog(
                CharacteristicConverter.convertUint16toInt(value[0], value[1]),
                CharacteristicConverter.convertUint16toInt(value[3], value[4]),
                CharacteristicConverter.convertUint8ToInt(value[5]),
                CharacteristicConverter.convertUint8ToInt(value[6]),
                Arrays.copyOfRange(value, 2, value.length));
    }

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadSystemLog(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 3);
    }

    @Override
    protected SystemLog parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Uses the same offsets as the UUID constructor, so the value must hold at least seven
        // bytes.
        return new SystemLog(
                CharacteristicConverter.convertUint16toInt(data[0], data[1]),
                CharacteristicConverter.convertUint16toInt(data[3], data[4]),
                CharacteristicConverter.convertUint8ToInt(data[5]),
                CharacteristicConverter.convertUint8ToInt(data[6]),
                Arrays.copyOfRange(data, 2, data.length)
        );
    }
}
