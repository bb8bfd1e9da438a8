/*
 * Holds three auto-sleep settings: proximity, activity and alarm. Each is a Status whose code
 * carries 0x01 for auto-off and 0x02 for auto-on, so 0x03 means both. Raw codes go in through
 * fromValue and come back out through toArray in the same order.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class AutoSleep {
    public enum Status {
        None(0x00), AutoOff(0x01), AutoOn(0x02), AutoOffOn(0x03);
        private final int value;

        Status(int value) {
            this.value = value;
        }

        public static Status fromValue(int value) {
            for (Status status : Status.values()) {
                if (status.value() == value) {
                    return status;
                }
            }
            // Any code outside 0 to 3 gives null, so the int constructor can leave a field null.
            return null;
        }

        public int value() {
            return value;
        }

        public boolean isAutoOff() {
            return this == AutoOff || this == AutoOffOn;
        }

        public boolean isAutoOn() {
            return this == AutoOn || this == AutoOffOn;
        }
    }

    public Status proximity;
    public Status activity;
    public Status alarm;

    public AutoSleep(int proximity, int activity, int alarm) {
        this.proximity = Status.fromValue(proximity);
        this.activity = Status.fromValue(activity);
        this.alarm = Status.fromValue(alarm);
    }

    public AutoSleep(Status proximity, Status activity, Status alarm) {
        this.proximity = proximity;
        this.activity = activity;
        this.alarm = alarm;
    }

    public int[] toArray() {
        // Order is proximity, activity, alarm, the same order the int constructor takes.
        return new int[] { proximity.value(), activity.value(), alarm.value() };
    }
}
