package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsStorage
 * API モデルクラス
 * SettingsStorageオブジェクトを実装したクラスです。
 */
public class SettingsStorage extends APIModelBase {
    /**
     * title : title of device
     */
    public String title;
    /**
     * size : Capacity in bytes
     */
    public long size;
    /**
     * used : Capacity in use in bytes
     */
    public long used;
    /**
     * avail : Capacity available in bytes
     */
    public long avail;

    /**
     * コンストラクタ
     *
     * @param title title of device
     * @param size Capacity in bytes
     * @param used Capacity in use in bytes
     * @param avail Capacity available in bytes
     */
    public SettingsStorage(String title, long size, long used, long avail) {
        // Sizes are longs, so byte counts beyond the int range fit. The values are not checked to
        // make used plus avail equal size.
        this.title = title;
        this.size = size;
        this.used = used;
        this.avail = avail;
    }

    /**
     * コンストラクタ
     */
    public SettingsStorage() {
    }
}
