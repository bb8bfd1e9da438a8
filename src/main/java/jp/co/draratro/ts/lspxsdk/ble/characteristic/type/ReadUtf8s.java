package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * 文字列を受信する Characteristic。
 *
 */
public class ReadUtf8s extends ReadCharacteristic<String>  {

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadUtf8s(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 0);
    }

    /**
     * コンストラクタ。
     *
     * @param characteristicUuid UUID
     * @param type Type
     * @param value Value
     */
    public ReadUtf8s(UUID characteristicUuid, int type, String value) {
        super(characteristicUuid, type, value);
    }

    @Override
    protected String parseValue(BluetoothGattCharacteristic characteristic) {
        // Every byte of the value is decoded with CHARSET, and no prefix or length byte is
        // skipped.
        return new String(characteristic.getValue(), CHARSET);
    }
}
