/*
 * Models the Wi-Fi station state of the device. fromBle copies a BLE status record into it and
 * maps the raw event id to a StaStatus constant. The constructors build the same model from an IP,
 * an SSID and an optional RSSI. The accessors give connection and validity answers from the
 * status, ip and rssi fields through private static checks. The public fields stay mutable after
 * construction.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadStaStatus;

public class WifiConnection {
    /**
     * Each constant carries the int id of the matching ReadStaStatus event, so fromId can
     * translate raw BLE values.
     */
    public enum StaStatus{
        Starting(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_STARTING),
        Started(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_STARTED),
        ConectionAttempt(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_CONNECTION_ATTEMPT),
        Scanning(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_SCANNING),
        ScanResult(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_SCAN_RESULTS),
        Connecting(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_CONNECTING),
        Connected(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_CONNECTED),
        IpAcquired(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_IP_ACQUIRED),
        Disconnected(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_DISCONNECTED),
        ConnectionAttemptFailed(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_CONNECTION_ATTEMPT_FAILED),
        ConnectionAttemptStopped(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_CONNECTION_ATTEMPT_STOPPED),
        ListEmpty(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_NETWORK_LIST_EMPTY),
        Stopping(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_STOPPING),
        Stopped(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_STOPPED),
        Unknown(ReadStaStatus.CncNetEventSta.CNC_NET_EVENT_STA_UNKNOWN);

        /**
         * Linear scan in declaration order. An id that matches no constant yields Unknown rather
         * than null.
         */
        public static StaStatus fromId(final int id) {
            for (StaStatus e : values()) {
                if (e.id == id) return e;
            }
            return Unknown;
        }
        private final int id;
        StaStatus(final int id) { this.id = id; }
    }

    // Constants
    public static final int INVALID_RSSI = Integer.MIN_VALUE;
    /**
     * Shares Integer.MIN_VALUE with INVALID_RSSI; both mark a value as not reported.
     */
    public static final int CAUSE_NONE = Integer.MIN_VALUE;
    public String ssid;
    public String ip;
    public int rssi;
    public int cause;
    public StaStatus status;

    private static boolean isConnectedState(StaStatus state) {
        switch (state) {
            case Connected:
                return true;
        }
        return false;
    }

    private static boolean isConnectingState(StaStatus state) {
        switch (state) {
            case Connecting:
                return true;
        }
        return false;
    }

    /**
     * True for states where the attempt has settled: Connected, Disconnected, Stopped or
     * ListEmpty. Any other state, Unknown included, counts as still in progress.
     */
    private static boolean isConnectionFixedState(StaStatus state) {
        switch (state) {
            case Connected:
            case Disconnected:
            case Stopped:
            case ListEmpty:
                return true;
        }
        return false;
    }

    private static boolean isIpv4Format(String ip) {
        if (ip == null) {
            return false;
        }

        String[] tokens = ip.split("\\.");
        return tokens.length == 4;
    }

    private static boolean isRssiValid(int rssi) {
        // Any reading above -200 counts as valid; INVALID_RSSI (Integer.MIN_VALUE) always fails.
        return (rssi > -200);
    }

    public WifiConnection() {
        this.status = StaStatus.Unknown;
        this.ssid = "";
        this.ip = "";
        this.rssi = INVALID_RSSI;
        this.cause = CAUSE_NONE;
    }

    /**
     * Passes INVALID_RSSI, so an object built this way always starts as Connecting.
     */
    public WifiConnection(String ip, String ssid) {
        this (ip, ssid, INVALID_RSSI);
    }
    public WifiConnection(String ip, String ssid, int rssi) {
        this.cause = CAUSE_NONE;
        this.ip = ip;
        this.ssid = ssid;
        this.rssi = rssi;
        // The status is derived from the RSSI alone. An rssi of -60 gives Connected; INVALID_RSSI
        // gives Connecting.
        this.status = isRssiValid(rssi) ? StaStatus.Connected : StaStatus.Connecting;
    }

    /**
     * Starts from the defaults of the no-arg constructor, then overwrites every field. The BLE
     * error code becomes cause, and an unmatched event id becomes Unknown.
     */
    public static WifiConnection fromBle(ReadStaStatus.StaStatus status) {
        WifiConnection wifiConnection = new WifiConnection();
        wifiConnection.status = StaStatus.fromId(status.EventSta);
        wifiConnection.ssid = status.SSID;
        wifiConnection.ip = status.IP;
        wifiConnection.rssi = status.rssi;
        wifiConnection.cause = status.error;
        return  wifiConnection;
    }

    // accessor
    public boolean isConnected() { return isConnectedState(this.status); }

    public boolean isConnecting() { return isConnectingState(this.status); }

    public boolean isConnectionFixed() { return isConnectionFixedState(this.status); }

    /**
     * Needs both a four-part IP string and an RSSI above -200.
     */
    public boolean isValid() { return (isValidIp() && isValidRssi()); }

    public boolean isValidIp() {
        return isIpv4Format(this.ip);
    }

    public boolean isValidRssi() {
        return isRssiValid(this.rssi);
    }

    // override
    @Override
    public String toString() {
        return String.format("[WifiConnection(ssid:%s/status:%s/ip:%s/rssi:%d/error:%d)]",
                this.ssid, this.status, this.ip, this.rssi, this.cause);
    }
}
