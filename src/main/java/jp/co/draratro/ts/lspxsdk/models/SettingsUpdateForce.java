package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsUpdateForce
 * API モデルクラス
 * SettingsUpdateForceオブジェクトを実装したクラスです。
 */
public class SettingsUpdateForce extends APIModelBase {

    /**
     * code : 0:アップデートの強制開始
     */
    public String code;

    /**
     * コンストラクタ
     *
     * @param code 強制開始コード 0:アップデートの強制開始
     */
    public SettingsUpdateForce(String code) {
        // code is a String, so the documented 0 must be passed as "0".
        this.code = code;
    }

    /**
     * コンストラクタ
     */
    public SettingsUpdateForce() {
    }
}
