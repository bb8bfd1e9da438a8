/*
 * Decodes a projector condition reading into a brightness value and three abnormality flags. The
 * UUID constructor takes a payload whose first two bytes are the two fields. parseValue reads the
 * same two fields from bytes 2 and 3 of a characteristic's value. Both hand the two numbers to
 * PrjCondition, whose constructor splits the abnormality number into the three booleans using the
 * constants declared here.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadPrjCondition extends ReadCharacteristic<ReadPrjCondition.PrjCondition> {
    /** 温度異常 */
    public static final int HIGH_TEMP = 1;
    /** PD異常 */
    public static final int PD_ABNORMALITY = 1 << 1;
    /** ファン異常 */
    public static final int FAN_ABNORMALITY = 1 << 2;

    @Override
    protected PrjCondition parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Bytes 0 and 1 are skipped, and there is no length check, so a value shorter than four
        // bytes throws ArrayIndexOutOfBoundsException.
        return new PrjCondition(
                CharacteristicConverter.convertUint8ToInt(data[2]),
                CharacteristicConverter.convertUint8ToInt(data[3]));
    }

    /**
     * 現在の値。
     */
    public class PrjCondition {
        /** LED光量 */
        public int MaximumBrightness;
        /** 各種異常 */
        public int StateOfAbnormality;
        /** 温度異常 */
        public boolean HightTemp;
        /** PD異常 */
        public boolean PdAbnormality;
        /** ファン異常 */
        public boolean FanAbnormality;

        /**
         * コンストラクタ。
         * @param MaximumBrightness LED光量
         * @param StateOfAbnormality 各種異常
         */
        public PrjCondition(int MaximumBrightness, int StateOfAbnormality) {
            this.MaximumBrightness = MaximumBrightness;
            this.StateOfAbnormality = StateOfAbnormality;

            // Works on a copy so StateOfAbnormality keeps the raw number. Flags are taken from the
            // largest constant down by comparing and subtracting. For 5: 5 >= 4 sets the fan flag
            // and leaves 1, 1 < 2 clears the PD flag, and 1 >= 1 sets the high-temperature flag.
            int state = StateOfAbnormality;
            // fan異常(0x04)あれば保持。
            if (state >= FAN_ABNORMALITY) {
                state -= FAN_ABNORMALITY;
                FanAbnormality = true;
            } else {
                FanAbnormality = false;
            }
            // PD異常(0x02)あれば保持。
            if (state >= PD_ABNORMALITY) {
                state -= PD_ABNORMALITY;
                PdAbnormality = true;
            } else {
                PdAbnormality = false;
            }
            // 温度異常(0x01)あれば保持。
            if (state >= HIGH_TEMP) {
                HightTemp = true;
            } else {
                HightTemp = false;
            }
        }
    }


    public ReadPrjCondition(UUID characteristicUuid, byte[] value) {
        super(characteristicUuid, 5, null);
        // A payload shorter than two bytes gives a condition of 0, 0, which sets all three flags
        // false. The value is assigned here because the base constructor was given null.
        this.value = 2 <= value.length ?
                new PrjCondition(CharacteristicConverter.convertUint8ToInt(value[0]), CharacteristicConverter.convertUint8ToInt(value[1])) : new PrjCondition( 0, 0 );
    }

    /**
     * コンストラクタ。
     *
     * @param characteristic Characteristic
     */
    public ReadPrjCondition(BluetoothGattCharacteristic characteristic) {
        super(characteristic, 5);
    }
}
