package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * SettingsTimer
 * API モデルクラス
 * SettingsTimerオブジェクトを実装したクラスです。
 */
public class SettingsTimer extends APIModelBase {
    /**
     * time : タイマーの作動時間
     */
    public long time;
    /**
     * state : タイマーの状態 ("on", "off")
     */
    public String state;

    public static final String STATE_ON = "on";
    public static final String STATE_OFF = "off";

    /**
     * コンストラクタ
     *
     * @param time 指定日時の時間
     * @param state \"on\" タイマーON（プロジェクタが起動し指定日時になれば投影します）\"off\" タイマーOFF（キャンセル）
     */
    public SettingsTimer(long time, String state) {
        this.time = time;
        this.state = state;
    }

    /**
     * コンストラクタ
     */
    public SettingsTimer() {
    }

    /* (非 Javadoc)
 * @see jp.co.draratro.ts.lspxsdk.models.APIModelBase#getJson()
 */
    @Override
    public JsonObject getJson() {
        JsonObject settings = new JsonObject();
        // time is always sent, even when 0. state is omitted when null.
        settings.add("time", new JsonPrimitive(time));
        if (state != null) {
            settings.add("state", new JsonPrimitive(state));
        }
        return settings;
    }

    /**
     * タイマーの状態を返します
     *
     * @return タイマーのon/offの状態
     */
    public boolean isOnTimer() {
        // The match ignores case, so "ON" and "On" count as on. Null, "off" or any other text
        // gives false.
        return (this.state != null && this.state.compareToIgnoreCase(STATE_ON) == 0);

    }
}
