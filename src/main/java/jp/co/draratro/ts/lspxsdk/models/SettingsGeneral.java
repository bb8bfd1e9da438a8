package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsGeneral
 * API モデルクラス
 * SettingsGeneralオブジェクトを実装したクラスです。
 */
public class SettingsGeneral extends APIModelBase {

    /**
     * name : 型式名称
     */
    public String name;
    /**
     *  manufacture : メーカ名
     */
    public String manufacture;
    /**
     * soc_version : SOC側のソフトウェアバージョン
     */
    public String soc_version;
    /**
     * system_version : Projection SOC/CONのshort Versionが混在
     */
    public String system_version;
    /**
     * projection_version : Projection SOC/CONのLong Versionが混在
     */
    public String projection_version;
    /**
     * language : 現在の表示言語
     */
    public String language;

    /**
     * コンストラクタ
     *
     * @param name 型式名称
     * @param manufacture メーカ名
     * @param soc_version SOC側のソフトウェアバージョン
     * @param system_version Projection SOC/CONのshort Versionが混在
     * @param projection_version Projection SOC/CONのLong Versionが混在
     * @param language 現在の表示言語
     */
    public SettingsGeneral(String name, String manufacture, String soc_version, String system_version, String projection_version, String language) {
        // All six values are stored as passed, nulls included. None is derived from another, so
        // both version strings must be supplied separately.
        this.name = name;
        this.manufacture = manufacture;
        this.soc_version = soc_version;
        this.system_version = system_version;
        this.projection_version = projection_version;
        this.language = language;
    }

    /**
     * コンストラクタ
     */
    public SettingsGeneral() {
    }
}
