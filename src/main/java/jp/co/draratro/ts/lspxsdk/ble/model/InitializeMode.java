/*
 * Maps the three initialization targets to the codes 1 to 3; fromValue returns null for any other
 * code.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum InitializeMode {
    CONTENTS(0x01),
    SETTINGS(0x02),
    SECURITY(0x03);

    private final int value;

    InitializeMode(int value){ this.value = value; }

    public static InitializeMode fromValue(int value) {
        for (InitializeMode status : InitializeMode.values()) {
            if (status.value() == value) {
                return status;
            }
        }
        return null;
    }

    /**
     * @return 整数値
     */
    public int value() {
        return value;
    }
}
