package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsConnection
 * API モデルクラス
 * SettingsConnectionオブジェクトを実装したクラスです。
 */
public class SettingsConnection extends APIModelBase {

    /**
     * bluetooth : Bluetoothの状態
     * Bluetoothの状態 (OFF, ON, none)
     */
    public String bluetooth;
    /**
     * Wifiの状態
     */
    public boolean wifi_enable;
    /**
     * ssid : 接続先SSID
     */
    public String ssid;
    /**
     * ipaddress : IPアドレス
     */
    public String ipaddress;
    /**
     * hostname : ホスト名
     */
    public String hostname;
    /**
     * wifi_rssi : Wi-Fi RSSI設定(-100 〜-50, default=-75)
     */
    public int wifi_rssi;
    /**
     * wivu_rssi : WiVu化閾値設定(-100 〜-50, default=-60)
     */
    public int wivu_rssi;

    /**
     * コンストラクタ
     *
     * @param bluetooth Bluetoothの状態
     * @param wifi_enable Wifiの状態
     * @param ssid 接続先SSID
     * @param ipaddress IPアドレス
     * @param hostname ホスト名
     * @param wifi_rssi Wi-Fi RSSI設定
     * @param wivu_rssi WiVu化閾値設定
     */
    public SettingsConnection(String bluetooth, boolean wifi_enable, String ssid, String ipaddress, String hostname, int wifi_rssi, int wivu_rssi) {
        // Fields are assigned exactly as passed. The RSSI values are not checked against their
        // documented -100 to -50 range, and the no-argument constructor leaves both at 0, which is
        // outside that range.
        this.bluetooth = bluetooth;
        this.wifi_enable = wifi_enable;
        this.ssid = ssid;
        this.ipaddress = ipaddress;
        this.hostname = hostname;
        this.wifi_rssi = wifi_rssi;
        this.wivu_rssi = wivu_rssi;
    }

    /**
     * コンストラクタ
     */
    public SettingsConnection() {
    }
}
