package jp.co.draratro.ts.lspxsdk.models;

/**
 * WelraRoOrder
 * API モデルクラス
 * WelraRoOrderオブジェクトを実装したクラスです。
 */
public class WelraRoOrder extends APIModelBase {
    /**
     * value : スライド順序
     * 例えば、2枚目のスライドの直後にスライド8を投影したい場合は
     * value:[0, 1, 8, 2, 3, 4, 5, 6, 7, 9, 10]
     * - 「起動時」 常時起動 再開可能
     * - 「再開時」 常時起動 再開可能
     */
    public String value;


    /**
     * 文字列の値を取得します
     *
     * @return 文字列の値
     */
    public String getValue() {
        // Returns the slide order as raw text, and parsing it into a list is left to the caller.
        return value;
    }
}
