package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.Charset;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;

/**
 * Base for decoded characteristic values; decoding of the raw characteristic is deferred to the
 * first getValue().
 */
public abstract class ReadCharacteristic<T> {
    public static final Charset CHARSET = Charset.forName("UTF-8");

    /**
     * Holds a T but is typed Object, so getValue() casts unchecked.
     */
    protected Object value = null;
    protected UUID uuid;
    protected BluetoothGattCharacteristic characteristic;
    /**
     * Bit mask reservation
     * 0xFFFFFFFF 0x00000000: any type
     * 0x0000FFFF: DataStream operated
     * 0x0000F000: No output. Read only type
     * 0x00000FFF: Format Type
     * 0x00000ABC
     * | |  \_____ cXXX data format type; h/w limited its generic type. you must check a actual MST size.
     * | \________ cXXX data format size; if UTF8-S this field means max length.
     * \__________ 0: Not used, 1-7: input ble packets (real data stream use them), other: reserved
     **/
    protected int type;

    /**
     * DataStream用のコンストラクタ
     */
    public ReadCharacteristic(BluetoothGattCharacteristic characteristic) {
        // type is left at 0 here, which equals CharacteristicType.UTF8S.
        uuid = characteristic.getUuid();
        this.characteristic = characteristic;
    }

    /**
     * DataStream以外用のコンストラクタ
     */
    public ReadCharacteristic(BluetoothGattCharacteristic characteristic, int type) {
        uuid = characteristic.getUuid();
        this.characteristic = characteristic;
        this.type = type;
    }

    /**
     * DataStream以外(BLEは経由)用のコンストラクタ
     */
    public ReadCharacteristic(UUID uuid, int type, T value) {
        // characteristic stays null, so subclasses using this constructor must set value or
        // parseValue receives null.
        this.uuid = uuid;
        this.type = type;
        this.value = value;
    }

    /**
     * BluetoothGattCharacteristicを渡し、対応するReadCharacteristicのサブクラスを生成する<br/>
     * データストリーム用のClass設定がないとnullが返る。
     */
    public static ReadCharacteristic get(BluetoothGattCharacteristic characteristic) {
        // An unknown UUID gives null.
        CharacteristicBasicInformation cbi = CharacteristicInfoCache.getCharacteristicBasicInfo(characteristic.getUuid());
        if (cbi == null) { return null; }

        switch (cbi.getcType()) {
            case CharacteristicType.UTF8S:
                return new ReadUtf8s(characteristic);
            case CharacteristicType.DeviceIDArray:
                return new DeviceIDArray(characteristic);
            case CharacteristicType.Uint8:
            case CharacteristicType.Uint16:
                return new ReadUint(characteristic);
            case CharacteristicType.Sint8:
            case CharacteristicType.Sint16:
                return new ReadSint(characteristic);
        }
        // Every other type code, including those with their own reader classes, gives null here.
        return null;
    }

    protected abstract Object parseValue(BluetoothGattCharacteristic characteristic);

    public int getType() {
        return type;
    }

    public UUID getUuid() {
        return uuid;
    }

    public T getValue() {
        // Parsed once and cached; a null parse result is retried on every call.
        if (this.value == null) {
            this.value = parseValue(characteristic);
        }
        return (T) this.value;
    }

}
