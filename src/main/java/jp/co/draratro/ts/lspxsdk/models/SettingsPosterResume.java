package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsPosterResume
 * API モデルクラス
 * SettingsPosterResumeオブジェクトを実装したクラスです。
 */
public class SettingsPosterResume extends APIModelBase {

    /**
     * posterResume : 再開の有効/無効
     */
    public boolean posterResume;

    /**
     * コンストラクタ
     *
     * @param posterResume 再開の有効/無効
     */
    public SettingsPosterResume(boolean posterResume) {
        // There is no no-argument constructor, so every instance is built with an explicit flag.
        this.posterResume = posterResume;
    }

}
