package jp.co.draratro.ts.lspxsdk.models;

/**
 * （内部処理用）
 * 明るさ（自動）設定オブジェクトのAPIモデルクラスです。<br>
 * 設定されるJSON:<br>
 *<pre>{@code
 * {
 *      "autoBrightness":本機の自動明るさを有効にします。[1,1]を指定します。
 * }
 * }</pre>
 */
public class SettingsAutoBrightness {
    /**
     * autoBrightness : 自動明るさ
     */
    public int[] autoBrightness;

    /**
     * コンストラクタ<br>
     *
     *  @param autoBrightness autoBrightness
     */
    public SettingsAutoBrightness(int[] autoBrightness) {
        // The caller's array is stored by reference, so later changes to it show here.
        this.autoBrightness = autoBrightness;
    }
}
