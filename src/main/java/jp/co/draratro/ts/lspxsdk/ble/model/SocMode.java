/*
 * Device modes with their device codes; fromValue returns null for unlisted codes.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum SocMode {
    Unknown(0x00),
    InitialSettings(0x10),
    SystemUpdate(0x20),
    Demo(0x30),
    Ready(0x40)
    ;

    private final int value;

    SocMode(int value){
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static SocMode fromValue(int value) {
        for (SocMode status : SocMode.values()) {
            if (status.value() == value) {
                return status;
            }
        }
        return null;
    }
}
