package jp.co.draratro.ts.lspxsdk.models;

/**
 * <pre>
 * SettingsSSID
 * API モデルクラス
 * SettingsSSIDオブジェクトを実装したクラスです。<br>
 *
 * 本オブジェクトは内部処理にのみ使われます。
 * </pre>
 */
public class SettingsSSID {
}
