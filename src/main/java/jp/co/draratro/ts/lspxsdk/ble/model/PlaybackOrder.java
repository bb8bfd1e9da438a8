/*
 * Playback orders keyed by the text names the device uses.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum PlaybackOrder {
    Descending("newtoold"),
    Ascending("oldtonew"),
    Random("random"),
    Priority("priority"),
    /**
     * @brief 該当なし
     */
    Invalid("");

    private String mName;

    private PlaybackOrder(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public static PlaybackOrder getEnumName(String enumName) {
        for (PlaybackOrder name : PlaybackOrder.values()) {
            // Exact, case-sensitive match; unknown text or null gives Invalid, and "" matches
            // Invalid itself.
            if (name.getName().equals(enumName)) return name;
        }
        return Invalid;
    }
}
