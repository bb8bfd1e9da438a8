/*
 * Decodes a two-field status, WiVuEnabled and WiVuStatus, one byte each through convertUint8ToInt.
 * The UUID constructor reads bytes 0 and 1 of a raw payload, and parseValue reads bytes 2 and 3 of
 * a characteristic value.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadWiVuStatus extends ReadCharacteristic<ReadWiVuStatus.WiVuStatus> {
    public class WiVuStatus {
        public int WiVuEnabled;
        public int WiVuStatus;

        public WiVuStatus(int WiVuEnabled, int WiVuStatus) {
            this.WiVuEnabled = WiVuEnabled;
            this.WiVuStatus = WiVuStatus;
        }
    }


    public ReadWiVuStatus(UUID characteristicUuid, byte[] value) {
        super(characteristicUuid, 10, null);
        // A payload under two bytes gives both fields as 0 instead of throwing.
        this.value = 2 <= value.length ?
                new WiVuStatus(CharacteristicConverter.convertUint8ToInt(value[0]), CharacteristicConverter.convertUint8ToInt(value[1])) :
                new WiVuStatus(0, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadWiVuStatus(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 10);
    }

    @Override
    protected WiVuStatus parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Four bytes are needed because the fields sit at offsets 2 and 3. A shorter value returns
        // a status built from two zero bytes rather than throwing.
        if (4 > data.length) {
            return new WiVuStatus(CharacteristicConverter.convertUint8ToInt((byte) 0), CharacteristicConverter.convertUint8ToInt((byte) 0));
        }
        return new WiVuStatus(CharacteristicConverter.convertUint8ToInt(data[2]), CharacteristicConverter.convertUint8ToInt(data[3]));
    }
}
