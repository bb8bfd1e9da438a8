/*
 * Network topology codes; codes that share a high nibble form one named family, 0x1x for the Home
 * entries and 0x2x for the Guest entries. fromValue returns null for unlisted codes.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum NetworkTopology {
    Unknown(0x00),
    Home(0x10),
    HomePoster(0x11),
    HomeCv(0x12),
    GuestMode(0x20),
    GuestPoster(0x21),
    GuestCv(0x22),
    WirelessHdmi(0x30)
    ;

    private final int value;

    NetworkTopology(int value){
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static NetworkTopology fromValue(int value) {
        for (NetworkTopology status : NetworkTopology.values()) {
            if (status.value() == value) {
                return status;
            }
        }
        return null;
    }
}
