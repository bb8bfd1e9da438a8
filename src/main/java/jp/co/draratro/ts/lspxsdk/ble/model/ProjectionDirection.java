/*
 * Maps projection orientations to device codes. Declaration order differs from the codes, for
 * example ROTATE_NONE has ordinal 0 but code 2, so conversions go through value and fromValue;
 * unlisted codes give null.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public enum ProjectionDirection {
    ROTATE_NONE(0x02),
    ROTATE_180(0x01),
    MIRROR_HORIZONTAL(0x00),
    MIRROR_VERTICAL(0x03);

    private final int value;

    ProjectionDirection(int value){
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ProjectionDirection fromValue(int value) {
        for (ProjectionDirection direction : ProjectionDirection.values()) {
            if (direction.value() == value) {
                return direction;
            }
        }
        return null;
    }
}
