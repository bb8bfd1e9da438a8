package jp.co.draratro.ts.lspxsdk.models;

/**
 * （内部処理用）
 * SettingsVideo<br>
 * 映像設定情報を示すオブジェクトのAPIモデルクラスです。<br>
 *<pre>{@code
 * {
 * //明るさ
 * "brightness"
 * //コントラスト
 * "contrast":
 * "hue":
 * "saturation":
 * }
 * }</pre>
 */
public class SettingsVideo extends APIModelBase {
    /**
     * brightness : 取得されるJSONの中身です。
     * 範囲値は-4095～4095
     */
    public int brightness;
    /**
     * contrast : 取得されるJSONの中身です。
     * 範囲値は0～4095
     */
    public int contrast;
    /**
     * hue : 取得されるJSONの中身です。
     * 範囲値は-180～-1
     */
    public int hue;
    /**
     * saturation : 取得されるJSONの中身です。
     * 範囲値は0～255
     */
    public int saturation;

    /**
     * コンストラクタ
     *
     * @param brightness  brightness
     * @param contrast    contrast
     * @param hue hue
     * @param saturation saturation
     */
    public SettingsVideo(int brightness, int contrast, int hue, int saturation) {
        // Values are stored as passed. The documented ranges, such as -4095 to 4095 for brightness
        // and 0 to 255 for saturation, are not enforced here.
        this.brightness = brightness;
        this.contrast = contrast;
        this.hue = hue;
        this.saturation = saturation;
    }

    /**
     * コンストラクタ<br>
     */
    public SettingsVideo() {
    }
}
