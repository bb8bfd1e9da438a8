/*
 * App states with their device codes; fromValue returns null for unlisted codes.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum SocAppState {
    Unknown(0x00),
    Poster(0x10),
    ContentViewer(0x20),
    Miracast(0x30),
    Dlna(0x40),
    Youtube(0x50),
    Wivu(0x60)
    ;

    private final int value;

    SocAppState(int value){
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static SocAppState fromValue(int value) {
        for (SocAppState status : SocAppState.values()) {
            if (status.value() == value) {
                return status;
            }
        }
        return null;
    }
}
