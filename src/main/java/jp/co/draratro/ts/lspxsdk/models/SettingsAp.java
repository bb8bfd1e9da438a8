/*
 * Describes a registered access point by id, ESSID, BSSID and registration value. getJson builds
 * its request body.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class SettingsAp  extends APIModelBase {
    public String bssid;
    public long registration;
    public String essid;

    public SettingsAp(String id, String essid, String bssid, long registration)
    {
        this.id = id;
        this.essid = essid;
        this.bssid = bssid;
        this.registration = registration;
    }

    public SettingsAp() { }

    public JsonObject getJson() {
        JsonObject jsonObj = new JsonObject();
        // id is always added, while essid and bssid are added only when non-null. registration is
        // added only when above 0, so a value of 0 leaves it out.
        jsonObj.add("id", new JsonPrimitive(id));
        if (essid != null)
            jsonObj.add("essid", new JsonPrimitive(essid));
        if (bssid != null)
            jsonObj.add("bssid", new JsonPrimitive(bssid));
        if (registration > 0)
            jsonObj.add("registration", new JsonPrimitive(registration));
        return jsonObj;
    }
}
