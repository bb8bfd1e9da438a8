/*
 * Constants holding the resource paths of the settings endpoints: setting Wi-Fi, scanning Wi-Fi
 * and reading network info.
 */
package jp.co.draratro.ts.lspxsdk.ble.characteristic.web;

public class WebApiPath {
    public static final class Settings  {
        public static final String SetWifi = "/settings/setWifi";
        public static final String ScanWifi = "/settings/scanWifi";
        public static final String GetNetworkInfo = "/settings/getNetworkInfo";
    }
}
