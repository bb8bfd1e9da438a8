package jp.co.draratro.ts.lspxsdk.models;

/**
 * <pre>
 * SettingsTopScreenSoc
 * API モデルクラス
 * SettingsTopScreenSocオブジェクトを実装したクラスです。<br>
 *
 * 本オブジェクトは内部処理にのみ使われます。
 * </pre>
 */
public class SettingsTopScreenSoc {
    /**
     * app : アプリ表示状態 0,3
     */
    public int app;
    /**
     * poster : 配置アプリ表示 0,3
     */
    public int poster;
    /**
     * ip : IPアドレス "xxx.xxx.xxx.xx"
     */
    public String ip;

    /**
     * The three values are stored unchanged. ip is kept as given text and is neither parsed nor
     * validated.
     */
    public SettingsTopScreenSoc(int app, int poster, String ip) {
        this.app = app;
        this.poster = poster;
        this.ip = ip;
    }

    /**
     * コンストラクタ
     */
    public SettingsTopScreenSoc() {
    }

}
