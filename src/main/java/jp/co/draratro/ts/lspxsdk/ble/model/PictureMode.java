/*
 * Picture presets and custom slots with their device codes. fromValue returns null for unlisted
 * codes.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum PictureMode {
    Preset1(0x00),
    Preset2(0x01),
    Preset3(0x02),
    Custom1(0x10),
    Custom2(0x11)
    ;

    private final int value;

    PictureMode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static PictureMode fromValue(int value) {
        for (PictureMode mode : PictureMode.values()) {
            if (mode.value() == value) {
                return mode;
            }
        }
        return null;
    }

    public boolean isCustom() {
        // Compares codes, not names: codes 0x10 and up (Custom1, Custom2) count as custom, presets
        // 0x00 to 0x02 do not.
        return this.value >= Custom1.value();
    }
}
