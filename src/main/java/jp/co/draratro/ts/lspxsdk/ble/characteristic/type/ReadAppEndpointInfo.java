/*
 * Decodes a port number and address text from a characteristic value; the nested holder trims the
 * text. The GATT path skips two leading bytes and reads the port from bytes 2 and 3. The array
 * path reads the port from bytes 0 and 1 of a value that starts at the first field.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class ReadAppEndpointInfo extends ReadCharacteristic<ReadAppEndpointInfo.AppEndpointInfo> {
    public class AppEndpointInfo {
        public int PortNumber;
        public String IPAddress;

        public AppEndpointInfo(int portNumber, String ipAddress) {
            this.PortNumber = portNumber;
            // A null address stays null; otherwise surrounding whitespace is removed.
            this.IPAddress = (ipAddress == null) ? null : ipAddress.trim();
        }
    }

    public ReadAppEndpointInfo(BluetoothGattCharacteristic characteristic) {
        super(characteristic, CharacteristicType.AppEndpointInfo);
    }

    @Override
    protected AppEndpointInfo parseValue(BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();

        // Everything from byte 4 to the end is the address text; bytes 2 and 3 go to the port.
        byte[] tmp = new byte[chars.length - 4];
        System.arraycopy(chars, 4, tmp, 0, chars.length - 4);

        return new AppEndpointInfo(
                CharacteristicConverter.convertUint16toInt(
                        chars[2],chars[3]),
                CharacteristicConverter.byteToString(tmp));
    }

    public ReadAppEndpointInfo(UUID uuid, byte[] value) {
        super(uuid, CharacteristicType.AppEndpointInfo, null);
        // A value shorter than two bytes gives port 0 and a null address. Otherwise every byte
        // after index 1 is the address text.
        if (2 > value.length) {
            this.value = new AppEndpointInfo(0, null );
        } else {
            byte tmp[] = new byte[value.length - 2];
            System.arraycopy(value, 2, tmp, 0, value.length - 2);

            this.value = new AppEndpointInfo(
                    CharacteristicConverter.convertUint16toInt(value[0], value[1]),
                    CharacteristicConverter.byteToString(tmp));
        }
    }
}
