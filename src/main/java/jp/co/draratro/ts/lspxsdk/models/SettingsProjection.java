package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsProjection
 * API モデルクラス
 * SettingsProjectionオブジェクトを実装したクラスです。
 */
public class SettingsProjection {
    /**
     * power : Projection Power設定(On or Off)
     */
    public boolean power;
    /**
     * direction : Projection Direction設定
     * (0： FRONT DESK、1： REAR DESK、2： FRONT CEILING、3： REAR CEILING)
     */
    public int direction;
    /**
     * focus : 自動フォーカス状態(0:Manual Mode, 1：Auto Mode)
     */
    public int focus;
    /**
     * keystone_angle : 台形補正 (-30～30)
     */
    public int keystone_angle;
    /**
     * luminance : 明るさ設定
     */
    public int luminance;
    /**
     * white_balance : ホワイトバランス
     */
    public int white_balance;
    /**
     * reset_auto_focus : 自動フォーカス初期化フラグ (true or false)
     */
    public boolean reset_auto_focus;

    /**
     * コンストラクタ
     *
     * @param power Projection Power設定
     * @param direction Projection Direction設定
     * @param focus 自動フォーカス状態
     * @param luminance 明るさ
     * @param keystone_angle 台形補正
     * @param white_balance ホワイトバランス
     * @param reset_auto_focus 自動フォーカス初期化フラグ
     */
    public SettingsProjection(boolean power, int direction, int focus, int luminance, int keystone_angle, int white_balance, boolean reset_auto_focus) {
        // The parameter order puts luminance before keystone_angle, which differs from the field
        // order, and swapped ints still compile. direction here is one value from 0 to 3, not the
        // pair notation used in SettingsControlPanel.
        this.power = power;
        this.direction = direction;
        this.focus = focus;
        this.luminance = luminance;
        this.keystone_angle = keystone_angle;
        this.white_balance = white_balance;
        this.reset_auto_focus = reset_auto_focus;
    }

    /**
     * コンストラクタ
     */
    public SettingsProjection() {
    }
}
