/*
 * Models the wireless HDMI link as an enable flag and a link status, each an enum over the raw int
 * codes. The int constructor translates those codes. The predicates then group the statuses into
 * connected, connecting, error and success cases.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

public class WirelessHdmiStatus {
    public enum HdmiEnable {
        Disable(0),
        Enable(1);
        private final int mValue;
        HdmiEnable(int value) { this.mValue = value; }

        public int value() { return this.mValue; }
        /**
         * Returns null for any value other than 0 or 1.
         */
        public static HdmiEnable fromValue(int value) {
            for (HdmiEnable e :
                    values()) {
                if (Integer.compare(e.mValue, value) == 0) return e;
            }
            return null;
        }
    }

    public enum HdmiStatus {
        Disconnected(0),
        SourceUnplugged(1),
        SourceNoSignal(2),
        Connecting(3),
        Connected(4),
        ChangingResolution(5),
        ChangingSource(6),
        /**
         * 0x10 is 16, so codes 7 to 15 match no constant.
         */
        SoftwareUpdating(0x10);

        private final int mValue;

        HdmiStatus(int value) { this.mValue = value; }

        public int value() {return this.mValue;}
        /**
         * Returns null for an unlisted code such as 7. The int constructor then stores that null.
         */
        public static HdmiStatus fromValue(int value) {
            for (HdmiStatus e :
                    HdmiStatus.values()) {
                if (Integer.compare(e.mValue, value) == 0) return e;
            }
            return null;
        }
    }

    public HdmiEnable mEnable;
    public HdmiStatus mStatus;

    public WirelessHdmiStatus(HdmiEnable enable, HdmiStatus status) {
        this.mEnable = enable;
        this.mStatus = status;
    }
    public WirelessHdmiStatus(int enable, int status) {
        this(HdmiEnable.fromValue(enable), HdmiStatus.fromValue(status));
    }
    /**
     * Compares the numeric codes of both fields. This overload takes a WirelessHdmiStatus, so it
     * is picked only when the argument's static type is WirelessHdmiStatus; elsewhere
     * Object.equals applies.
     */
    public boolean equals(WirelessHdmiStatus comparedObj)
    {
        return (comparedObj.mStatus.value() == this.mStatus.value() &&
                comparedObj.mEnable.value() == this.mEnable.value());
    }
    /**
     * Any status other than Disconnected counts while the link is enabled. So enable 1 with status
     * 1 (SourceUnplugged) reports both connected and isConnectedWithDeviceError.
     */
    public boolean isConnected() {
        return (this.mEnable != HdmiEnable.Disable &&
                this.mStatus != HdmiStatus.Disconnected);
    }
    public boolean isConnecting() {
        return (this.mStatus == HdmiStatus.Connecting);
    }
    public boolean isConnectedWithDeviceError() {
        return (this.mStatus == HdmiStatus.SourceUnplugged);
    }
    /**
     * ChangingSource is grouped with SourceNoSignal as an input problem.
     */
    public boolean isConnectedWithInputError() {
        return (this.mStatus == HdmiStatus.SourceNoSignal ||
                this.mStatus == HdmiStatus.ChangingSource);
    }
    public boolean isConnectionSuccess() {
        return (this.mStatus == HdmiStatus.Connected);
    }

    @Override
    public String toString() {
        return String.format("[WirelessHdmiStatus]enable:%s/status:%s", this.mEnable, this.mStatus);
    }
}
