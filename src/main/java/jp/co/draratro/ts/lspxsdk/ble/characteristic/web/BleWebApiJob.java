/*
 * Models the BLE web API exchange: BleWebApiJob is one step tagged with a job type, an id, the
 * target characteristic and its payload, and parseCPNotify turns a control-point notification into
 * a BLEWebApiCP. The parser reads a fixed header of request id, operation code and error byte.
 * Only when the error byte is WEBAPI_SUCCESS does it read extra fields, whose layout depends on
 * which WebApiCommand operation the notification answers. Write-request acknowledgements carry no
 * extra fields, response headers carry an HTTP status and a total length, and response body
 * notices carry a chunk length.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.web;

import android.bluetooth.BluetoothGattCharacteristic;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

public class BleWebApiJob {
    public enum BLEWebApiJobType {
        WRITE_DESCRIPTOR,
        REQ_PATH,
        REQ_HEADER,
        REQ_BODY_DATA,
        REQ_BODY_HEADER,
        RES_CALL_HEADER,
        RES_CALL_BODY,
        RES_BODY
    }
    /**
     * Value of the error byte in a control-point notification that means the device accepted the
     * operation; any other value stops parsing after the header.
     */
    public static final int WEBAPI_SUCCESS = 0;

    public BLEWebApiJobType type;
    public BluetoothGattCharacteristic characteristic;
    public byte[] data;
    public int id;

    public BleWebApiJob(int id, BLEWebApiJobType type, BluetoothGattCharacteristic characteristic, byte[] data) {
        this.id = id;
        this.type = type;
        this.characteristic = characteristic;
        this.data = data;
    }

    /**
     * Decoded control-point notification; fields that a given operation does not carry stay 0, so
     * callers must branch on operation before trusting bodyLength, httpStatus or totalLength.
     */
    static public class BLEWebApiCP{
        public int id;
        public int operation;
        public int error;
        public int bodyLength;
        public int httpStatus;
        public int totalLength;

        public BLEWebApiCP(int id,int operation,int error)
        {
            this(id,operation,error,0,0,0);
        }
        public BLEWebApiCP(int id,int operation,int error,int bodyLength)
        {
            this(id,operation,error,bodyLength,0,0);
        }

        /**
         * Response-header form: its argument order differs from the six-argument constructor, and
         * it fixes bodyLength at 0.
         */
        public BLEWebApiCP(int id,int operation,int error,int httpStatus,int totalLength)
        {
            this(id,operation,error,0,httpStatus,totalLength);
        }

        public BLEWebApiCP(int id,int operation,int error,int bodyLength,int httpStatus,int totalLength)
        {
            this.id = id;
            this.operation = operation;
            this.error = error;
            this.bodyLength = bodyLength;
            this.httpStatus = httpStatus;
            this.totalLength = totalLength;
        }

    }

    /**
     * Header bytes 0-1 hold the id, 2-3 the operation and 4 the error; for example, a non-zero
     * byte 4 returns just those three values with every length field at 0.
     */
    public static BLEWebApiCP parseCPNotify(BluetoothGattCharacteristic characteristic)
    {
        final byte[] data = characteristic.getValue();
        int id = CharacteristicConverter.convertUint16toInt(data[0], data[1]);
        int operation = CharacteristicConverter.convertUint16toInt(data[2], data[3]);
        int error = CharacteristicConverter.convertUint8ToInt(data[4]);
        if(error != WEBAPI_SUCCESS)
        {
            return new BLEWebApiCP(id,operation,error);
        }
        switch (operation)
        {
            case WebApiCommand.HTTPPOSTWriteRequest:
            case WebApiCommand.HTTPPOSTWriteRequestBody:
            case WebApiCommand.HTTPPOSTWriteRequestGzip:
            case WebApiCommand.HTTPGETWriteRequest:
            case WebApiCommand.HTTPGETWriteRequestGzip:
            case WebApiCommand.HTTPDELWriteRequest:
                return new BLEWebApiCP(id, operation, error);
            case WebApiCommand.HTTPPOSTReadResponse:
            case WebApiCommand.HTTPGETReadResponse:
            case WebApiCommand.HTTPDELReadResponse:
                // Reaching byte 10 needs at least 11 bytes; a shorter value, such as a 7-byte one,
                // falls through to a result whose httpStatus and totalLength stay 0.
                if(data.length > 10)
                {
                    int httpStatus = CharacteristicConverter.convertUint16toInt(data[5], data[6]);
                    int totalLength = CharacteristicConverter.convertUint32toInt(data[7], data[8], data[9], data[10]);
                    return new BLEWebApiCP(id, operation, error, httpStatus, totalLength);
                }
                return new BLEWebApiCP(id, operation, error);
            case WebApiCommand.HTTPPOSTReadResponseBody:
            case WebApiCommand.HTTPGETReadResponseBody:
            case WebApiCommand.HTTPDELReadResponseBody:
                // Bytes 5-6 give the length of the body chunk, so 7 bytes are enough here.
                if(data.length > 6)
                {
                    int length = CharacteristicConverter.convertUint16toInt(data[5], data[6]);
                    return new BLEWebApiCP(id, operation, error, length);
                }
                return new BLEWebApiCP(id, operation, error);
        }
        // Any operation code that is not one of the WebApiCommand values listed above yields null,
        // so callers must null-check the result.
        return null;
    }
}
