/*
 * Wraps an already decoded HTTP API response as a read characteristic instead of decoding bytes.
 * The one-argument constructor fixes the UUID to WebAPIpassthroughControlPoint and the type to
 * 60928.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.type;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.web.HttpApi;

public class ReadWebApi extends ReadCharacteristic<HttpApi.ResponseHttpApi> {
    /**
     * コンストラクタ。
     *
     * @param value Value
     */
    public ReadWebApi(HttpApi.ResponseHttpApi value) {
        this(UUIDList.Characteristic.WebAPIpassthroughControlPoint, 60928, value);
    }

    /**
     * コンストラクタ。
     *
     * @param characteristicUuid UUID
     * @param type Type
     * @param value Value
     */
    public ReadWebApi(UUID characteristicUuid, int type, HttpApi.ResponseHttpApi value) {
        super(characteristicUuid, type, value);
    }

    @Override
    protected HttpApi.ResponseHttpApi parseValue(BluetoothGattCharacteristic characteristic) {
        // Ignores the characteristic and returns whatever value was given at construction.
        return (HttpApi.ResponseHttpApi) value;
    }
}
