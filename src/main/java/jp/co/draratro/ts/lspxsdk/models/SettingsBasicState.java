/*
 * Holds a screen flag and a volume, and builds a JSON body from them that carries exactly one of
 * the two.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * [CP-ABI]SettingsBasicState
 *<br>
 * 電源状態のステータスのリクエストオブジェクトを実装したクラスです。
 */
public class SettingsBasicState extends APIModelBase {
    public boolean screen;
    public int volume;

    /**
     * コンストラクタ
     *
     * @param screen スクリーン状態
     * @param volume 音量
     */
    public SettingsBasicState(boolean screen, int volume) {
        this.screen = screen;
        this.volume = volume;
    }

    /**
     * コンストラクタ
     */
    public SettingsBasicState() {
    }

    @Override
    public JsonObject getJson() {
        JsonObject settings = new JsonObject();
        // Volume wins whenever it is 0 or more: (true, 5) gives {"volume":5} and (true, -1) gives
        // {"screen":true}. The no-arg constructor leaves volume at 0, so it sends volume.
        if (volume >= 0) {
            settings.add("volume", new JsonPrimitive(volume));
        } else {
            settings.add("screen", new JsonPrimitive(screen));
        }
        return settings;
    }
}
