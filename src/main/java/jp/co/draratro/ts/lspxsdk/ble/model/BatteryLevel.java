/*
 * Pairs a battery level, given with its min and max, with a charging state, and turns the level
 * into a fraction of its range.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class BatteryLevel {
    public enum BatteryState {
        NoAC(0x00), Charging(0x01), Full(0x02);
        private final int value;

        BatteryState(int value) {
            this.value = value;
        }

        public static BatteryState fromValue(int value) {
            for (BatteryState state : BatteryState.values()) {
                if (state.value() == value) {
                    return state;
                }
            }
            // Unlisted codes give null.
            return null;
        }

        public int value() {
            return value;
        }
    }

    // 項目が PropertyInt ならば値を%標記可能
    public PropertyInt level;
    // 充電状態
    public BatteryState state;

    public BatteryLevel(PropertyInt level, BatteryState state) {
        this.level = level;
        this.state = state;
    }

    // min〜max に対する value の割合を返す
    public float getPercentage() {
        if (this.level == null) return 0f;
        int range = this.level.max - this.level.min;
        // Gives a fraction from 0 to 1 when the value lies within range, for example min 0, max
        // 200, value 50 gives 0.25. A zero or inverted range returns 0 instead of dividing, and a
        // value outside the range is not clamped.
        return range <= 0 ? 0f : (float)(this.level.value - this.level.min)/(float)range;
    }
}
