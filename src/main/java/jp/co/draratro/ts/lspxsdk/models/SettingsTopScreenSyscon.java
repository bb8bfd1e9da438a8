package jp.co.draratro.ts.lspxsdk.models;

/**
 * <pre>
 * SettingsTopScreenSyscon
 * API モデルクラス
 * SettingsTopScreenSysconオブジェクトを実装したクラスです。<br>
 *
 * 本オブジェクトは内部処理にのみ使われます。
 * </pre>
 */

public class SettingsTopScreenSyscon {
    /**
     * screen : スクリーン状態
     */
    public boolean screen;
    /**
     * volume : 音量状態
     */
    public int volume;
    /**
     * battery : バッテリー状態
     */
    public int battery;
    /**
     * charge : チャージ状態
     */
    public int charge;

    /**
     * The four values are stored unchanged, and no range is applied to volume, battery or charge
     * here.
     */
    public SettingsTopScreenSyscon(boolean screen, int volume, int battery, int charge) {
        this.screen = screen;
        this.volume = volume;
        this.battery = battery;
        this.charge = charge;
    }

    /**
     * コンストラクタ
     */
    public SettingsTopScreenSyscon() {
    }

}
