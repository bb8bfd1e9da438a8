/*
 * Maps the error byte a device returns with a NAK to a named value, and any unlisted byte maps to
 * Unknown.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

public enum BleLowLayerError {
    Unknown (254),
    None (0),
    Checksum (1),
    InvalidArgument (2),
    UnknownCommand (3),
    AccessDenied (0xa0), // not authorized
    Timeout (0xc0),
    ModuleError (0xd0),
    RuntimeError (0xff);

    private final byte value;

    BleLowLayerError(int value) {
        this.value = (byte)value;
    }

    /**
     * Compares signed bytes, so the narrowed 0xff from parseResponse matches RuntimeError, whose
     * value() sign-extends to -1.
     */
    public static BleLowLayerError fromValue(byte value) {
        for (BleLowLayerError e: values()) {
            if (e.value == value) {
                return e;
            }
        }
        return Unknown;
    }

    @Override
    public String toString() {
        return String.format("BleLowLayerError[%s:0x%x]", super.toString(), value);
    }

    public int value() {
        return value;
    }
}
