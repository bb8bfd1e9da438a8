package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonArray;

/**
 * WelraRoBgmList
 * API モデルクラス
 * WelraRoBgmListオブジェクトを実装したクラスです。
 */
public class WelraRoBgmList extends APIModelBase {
    /**
     * titles : 楽曲タイトルの種類リスト ["籠の中の鳥のワルツ", ・・・]
     */
    public JsonArray titles;
    /**
     * contents : 各楽曲に対応した楽曲識別子コードの種類リスト ([0, 1, 2],[5, 6],〜)
     */
    public JsonArray contents;
    /**
     * tags : 各楽曲に関連したタグOn/Offリスト ([true, false, false, ...], ...)
     */
    public JsonArray tags;

    /**
     * コンストラクタ
     */
    public WelraRoBgmList() {

    }
}
