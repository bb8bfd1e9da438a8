package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsLanguage
 * API モデルクラス
 * SettingsLanguageオブジェクトを実装したクラスです。
 */
public class SettingsLanguage extends APIModelBase {

    /**
     * selected : 選択されている言語
     */
    public String selected;
    /**
     * available : 対応言語
     */
    public String[] available;

    /**
     * コンストラクタ
     *
     * @param selected 選択されている言語
     */
    public SettingsLanguage(String selected) {
        // available stays null with this constructor, so readers must allow for a missing language
        // list.
        this.selected = selected;
    }

    /**
     * コンストラクタ
     *
     * @param selected 選択されている言語
     * @param available 対応言語
     */
    public SettingsLanguage(String selected, String[] available) {
        this.selected = selected;
        this.available = available;
    }

    /**
     * コンストラクタ
     */
    public SettingsLanguage() {
    }
}
