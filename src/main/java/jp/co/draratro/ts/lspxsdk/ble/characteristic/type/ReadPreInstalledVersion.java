/*
 * Decodes four 16-bit version numbers, for OobeAmbient, Clock, Weather and Demo. Each comes from
 * two consecutive bytes passed in order to convertUint16toInt. The GATT path reads bytes 2 to 9
 * and the array path reads bytes 0 to 7. Both give all zeros when the input is too short.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPreInstalledVersion extends ReadCharacteristic<ReadPreInstalledVersion.PreInstalledVersion> {
    public class PreInstalledVersion {
        public int OobeAmbient;
        public int Clock;
        public int Weather;
        public int Demo;

        public PreInstalledVersion(int OobeAmbient, int Clock, int Weather, int Demo) {
            this.OobeAmbient = OobeAmbient;
            this.Clock = Clock;
            this.Weather = Weather;
            this.Demo = Demo;
        }
    }

    public ReadPreInstalledVersion(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.PreInstalledVersion);
    }

    @Override
    protected PreInstalledVersion parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // Ten bytes are two skipped bytes plus four 2-byte fields, reaching index 9. A 9-byte
        // value yields 0, 0, 0, 0.
        if (10 > chars.length) {
            return new PreInstalledVersion(0, 0, 0, 0);
        }
        return new PreInstalledVersion(
                CharacteristicConverter.convertUint16toInt(chars[2], chars[3]),
                CharacteristicConverter.convertUint16toInt(chars[4], chars[5]),
                CharacteristicConverter.convertUint16toInt(chars[6], chars[7]),
                CharacteristicConverter.convertUint16toInt(chars[8], chars[9]));
    }

    public ReadPreInstalledVersion(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.PreInstalledVersion, null);
        // Needs eight bytes, two per field, because this value has no leading bytes to skip. Bytes
        // 0 and 1 give OobeAmbient, and bytes 6 and 7 give Demo.
        this.value = (8 > value.length) ?
            new PreInstalledVersion(0, 0, 0, 0):
            new PreInstalledVersion(
                CharacteristicConverter.convertUint16toInt(value[0], value[1]),
                CharacteristicConverter.convertUint16toInt(value[2], value[3]),
                CharacteristicConverter.convertUint16toInt(value[4], value[5]),
                CharacteristicConverter.convertUint16toInt(value[6], value[7])
        );
    }
}
