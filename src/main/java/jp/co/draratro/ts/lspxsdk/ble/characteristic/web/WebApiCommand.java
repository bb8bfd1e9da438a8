/*
 * Opcodes for BLE web API operations, grouped by HTTP method: POST from 64, GET from 80, DELETE
 * from 88. Within a group, offset 0 writes the request, 2 reads the response header, 3 reads a
 * body chunk and 4, where present, writes a gzip request.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.web;

public class WebApiCommand {
    public static final int HTTPPOSTWriteRequest = 64; //0x40
    public static final int HTTPPOSTWriteRequestBody = 65; //0x41
    public static final int HTTPPOSTReadResponse = 66; //0x42
    public static final int HTTPPOSTReadResponseBody = 67; //0x43
    public static final int HTTPPOSTWriteRequestGzip = 68; //0x44
    public static final int HTTPGETWriteRequest = 80; //0x50
    public static final int HTTPGETReadResponse = 82; //0x52
    public static final int HTTPGETReadResponseBody = 83; //0x53
    public static final int HTTPGETWriteRequestGzip = 84; //0x54
    public static final int HTTPDELWriteRequest = 88; //0x58
    public static final int HTTPDELReadResponse = 90; //0x5a
    public static final int HTTPDELReadResponseBody = 91; //0x5b
}
