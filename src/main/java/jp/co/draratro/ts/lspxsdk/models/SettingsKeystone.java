package jp.co.draratro.ts.lspxsdk.models;

/**
 * （内部処理用）
 * 台形補正設定オブジェクトの
 * APIモデルクラスです。<br>
 * <pre>{@code
 * {
 *    水平・垂直の補正値：与える値（例）"keystone":[0,0]
 * }
 * }</pre>
 */
public class SettingsKeystone {
    /**
     * keystone : 水平・垂直の補正値
     */
    public int[] keystone;

    /**
     * コンストラクタ
     *
     * @param keystone 水平・垂直の補正値
     */
    public SettingsKeystone(int[] keystone) {
        // The caller's array is stored by reference and is not copied.
        this.keystone = keystone;
    }
}
