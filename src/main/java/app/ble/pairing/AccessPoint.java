/*
 * Holds one Wi-Fi network for the pairing list. It is built either from an Android scan result or
 * from a device-reported settings entry, and the caller sets its connected flag afterwards through
 * the chainable setter.
 */
package app.ble.pairing;

import android.net.wifi.ScanResult;

import jp.co.draratro.ts.lspxsdk.models.SettingsAp;

public class AccessPoint {
    private String ssid;
    private boolean secured;
    private boolean connected;

    public String getSsid() {
        return ssid;
    }

    public boolean isSecured() {
        return secured;
    }

    public boolean isConnected() {
        return connected;
    }

    public AccessPoint setConnected(boolean connected) {
        this.connected = connected;
        return this;
    }

    public AccessPoint(ScanResult result) {
        // Scan SSIDs may arrive wrapped in double quotes; every quote character is removed, not
        // only the outer pair.
        ssid = result.SSID.replace("\"", "");
        secured = hasSecurity(result);
        connected = false;
    }

    public AccessPoint(SettingsAp ap) {
        ssid = ap.essid;
        // Device entries carry no capability data, so they are always treated as secured.
        secured = true;
        connected = false;
    }

    // 1: WEP, 2: PSK, 3: EAP, 0: open
    private static int getSecurityType(ScanResult result) {
        // Checks run in this order and the first match wins: "[WPA2-PSK-CCMP][ESS]" yields 2, and
        // a string naming none of the three yields 0.
        if (result.capabilities.contains("WEP")) {
            return 1;
        }
        if (result.capabilities.contains("PSK")) {
            return 2;
        }
        if (result.capabilities.contains("EAP")) {
            return 3;
        }
        return 0;
    }

    private static boolean hasSecurity(ScanResult result) {
        return getSecurityType(result) != 0;
    }
}
