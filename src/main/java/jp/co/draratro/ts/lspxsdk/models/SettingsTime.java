package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * SettingsTime
 * API モデルクラス
 * SettingsTimeオブジェクトを実装したクラスです。
 */
public class SettingsTime extends APIModelBase {
    /**
     * time : unix epoch time in seconds.
     */
    public long time;
    /**
     * timezone : system's pre-installed timezone name.
     */
    public String timezone;

    /**
     * コンストラクタ
     *
     * @param time unix epoch time in seconds.
     * @param timezone system's pre-installed timezone name.
     */
    public SettingsTime(long time, String timezone) {
        this.time = time;
        this.timezone = timezone;
    }

    /**
     * コンストラクタ
     */
    public SettingsTime() {
    }

    /* (非 Javadoc)
 * @see jp.co.draratro.ts.lspxsdk.models.APIModelBase#getJson()
 */
    @Override
    public JsonObject getJson() {
        JsonObject settings = new JsonObject();
        // time is always sent, so an instance left at 0 sends 0. timezone is left out when null,
        // which gives {"time":0}.
        settings.add("time", new JsonPrimitive(time));
        if (timezone != null) {
            settings.add("timezone", new JsonPrimitive(timezone));
        }
        return settings;
    }
}
