package jp.co.draratro.ts.lspxsdk.models;

/**
 * （内部処理用）
 * マナーモード設定オブジェクトのAPIモデルクラスです。<br>
 * <pre>{@code
 * {
 * //マナーモード
 * //本モデルクラスは意図的に中身なく定義されています。
 * //サーバがbodyを要求してこないので（レスポンスとしてstatusCodeを返すため）
 * "mode":"normal"
 * }
 * }</pre>
 */
public class SettingsSound {
}
