package jp.co.draratro.ts.lspxsdk.models;

/**
 * （内部処理用）
 * フォーカス自動設定オブジェクトの
 * APIモデルクラスです。<br>
 * <pre>{@code
 * {
 *   フォーカス：与える値（例）“focus”:[-3,-1]
 * }
 * }</pre>
 */
public class SettingsFocus {

    /**
     * フォーカス：与える値
     */
    public int[] focus;

    /**
     * コンストラクタ<br>
     *
     * @param focus focus
     */
    public SettingsFocus(int[] focus) {
        // The caller's array is stored by reference and is not copied.
        this.focus = focus;
    }
}
