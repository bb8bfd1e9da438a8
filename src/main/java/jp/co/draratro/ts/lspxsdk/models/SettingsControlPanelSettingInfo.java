/*
 * Collects one setting change and turns it into JSON. getJson sends at most one of keystone,
 * autoBrightness, focus, brightness or direction. The two boolean settings each go out through
 * their own method. A null array or a -1 number means not set.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Arrays;

/**
 * 設定画面から投影画面への設定オブジェクトの
 * APIモデルクラスです。<br>
 * 設定されるJSON:<br>
 * <pre>{@code
 * {
 *      台形補正（詳細）:与える値 （例）“keystone”:[0,0]
 *      明るさ（自動）：与える値 （例）“autoBrightness”:[2,1]
 *      明るさ（自動）：与える値 （例）“autoBrightness”:[1,1]
 *      明るさ：与える値           （例）“brightness”:50～150
 *      フォーカス（自動）：与える値として
 *                        （例）“assistFocus”:として(true/false)
 *      フォーカス：与える値       （例）“focus”:[-3,-1]
 *      本体設置：与える値         （例）“direction”:-1
 *      本体設置(自動)：与える値   （例）“autoDirection”:true
 * }
 * }</pre>
 */
public class SettingsControlPanelSettingInfo {
    public int[] keystone;
    public int[] autoBrightness;
    public int brightness;
    public boolean assistFocus;
    public int[] focus;
    public int direction;
    public boolean autoDirection;

    public SettingsControlPanelSettingInfo() {
        // getJson only sends these when they are 0 or more, so -1 keeps them out until a caller
        // sets them.
        brightness = -1;
        direction = -1;
    }

    public JsonObject getJson() {

        JsonObject settings = new JsonObject();
        // Checks run in this order and stop at the first match, so with both keystone and focus
        // set, only keystone is sent.
        if (keystone != null) {
            // The array is sent as its text form: keystone {0,0} becomes the JSON string "[0, 0]",
            // not a JSON array.
            settings.add("keystone", new JsonPrimitive(Arrays.toString(keystone)));
        } else if (autoBrightness != null) {
            settings.add("autoBrightness", new JsonPrimitive(Arrays.toString(autoBrightness)));
        } else if (focus != null) {
            settings.add("focus", new JsonPrimitive(Arrays.toString(focus)));
        } else if (brightness >= 0) {
            settings.add("brightness", new JsonPrimitive(brightness));
        } else if (direction >= 0) {
            settings.add("direction", new JsonPrimitive(direction));
        }

        return settings;
    }

    /**
     * assistFocus is a primitive, so it is always sent, as false when never set.
     */
    public JsonObject getJsonForAssistFocus() {

        JsonObject settings = new JsonObject();
        settings.add("assistFocus", new JsonPrimitive(assistFocus));
        return settings;
    }
    public JsonObject getJsonForAutoDirection() {

        JsonObject settings = new JsonObject();
        settings.add("autoDirection", new JsonPrimitive(autoDirection));
        return settings;
    }

}
