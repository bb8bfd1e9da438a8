/*
 * Splits a characteristic value into registered devices. Bytes are gathered into a reused buffer
 * until the separator byte 10 arrives. Each gathered record becomes a RegisteredDevice holding a
 * 16-bit id, a flag byte and a name decoded from the remaining bytes. A value of three bytes or
 * fewer gives an empty list.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.StringUtil;

public class DeviceIDArray extends ReadCharacteristic<List<DeviceIDArray.RegisteredDevice>> {

    public static final int DEVICE_NAME_SIZE = 30;
    public static final byte DEVICE_NAME_DEVIDE = 10;

    public class RegisteredDevice {
        public int id;
        public byte flag;
        public String name;

        public RegisteredDevice(byte[] chars, int length) {
            id = CharacteristicConverter.convertUint16toInt(chars[0], chars[1]);
            flag = chars[2];
            // The name is every byte after the first three. A length under 3 gives an empty name
            // array.
            byte[] nameStrings = new byte[length >= 3 ? length - 3 : 0];
            for (int i = 3; i < length; i++) {
                nameStrings[i - 3] = chars[i];
            }
            name = StringUtil.fromBytes(nameStrings);
        }
    }

    public DeviceIDArray(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.DeviceIDArray);
    }

    @Override
    protected List parseValue(BluetoothGattCharacteristic characteristic) {
        List<RegisteredDevice> deviceList = new ArrayList<RegisteredDevice>();

        byte[] chars = characteristic.getValue();
        if (chars.length <= 3) return deviceList;

        byte[] temp = new byte[DEVICE_NAME_SIZE + 3];

        int index = 0;
        for( int i=0; i<chars.length; i++){
            // The separator only ends a record once at least three bytes are gathered, so a 10 in
            // the id or flag is kept as data. For example, bytes 01 00 0A 41 0A give id bytes 01
            // 00, flag 10 and name byte 41.
            if( chars[i] == DEVICE_NAME_DEVIDE && index > 2 ){
                RegisteredDevice theDevice = new RegisteredDevice(temp, index);
                deviceList.add(theDevice);
                // Set to -1 so the increment below restarts at 0. Bytes after the last separator
                // never form a device.
                index= -1;
            }else{
                temp[index] = chars[i];
            }
            index++;
        }

        return deviceList;
    }
}
