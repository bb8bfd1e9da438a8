/*
 * Holds an alarm timer setting as a time string and an on or off state. getJson builds the request
 * body, and isOnTimer reads the state.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class SettingsAlarm extends APIModelBase {
    public static final String STATE_ON = "on";
    public static final String STATE_OFF= "off";

    public String time;
    public String state;
    public Boolean enable;

    public SettingsAlarm(String time, String state) {
        this.time = time;
        this.state = state;
    }

    public SettingsAlarm() { }

    /**
     * time is added unconditionally, while state is added only when non-null. enable is never
     * sent.
     */
    public JsonObject getJson() {
        JsonObject jsonObj = new JsonObject();
        jsonObj.add("time", new JsonPrimitive(time));
        if (state != null)
            jsonObj.add("state", new JsonPrimitive(state));
        return jsonObj;
    }

    public boolean isOnTimer() {
        // The comparison ignores case, so "ON" and "On" count as on. A null state or any other
        // text gives false.
        return (state != null && state.compareToIgnoreCase(STATE_ON) == 0 ? true : false);
    }
}
