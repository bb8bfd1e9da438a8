/*
 * Holds an int value together with its allowed min and max.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

/**
 * 値、最小値、最大値を統一的に扱う
 */
public class PropertyInt {
    public int min;
    public int max;
    public int value;

    public PropertyInt(int min, int max) {
        // Starts at the midpoint, truncated by integer division: min 0, max 255 gives 127.
        this(min, max, min + ((max - min) / 2));
    }

    public PropertyInt(int min, int max, int value) {
        this.min = min;
        this.max = max;
        this.value = value;
    }

    /**
     * Leaves min, max and value at 0, so round then returns 0 for any input.
     */
    public PropertyInt() {
    }

    public int round(int set) {
        // Clamps into range: with 0 to 100, 150 gives 100, -5 gives 0 and 40 stays 40.
        return inRange(set) ? set : this.min > set ? this.min : this.max;
    }

    private boolean inRange(int value) {
        return this.min <= value && value <= this.max;
    }
}
