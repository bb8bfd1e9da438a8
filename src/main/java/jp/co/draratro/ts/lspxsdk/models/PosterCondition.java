/*
 * Describes a poster display condition with a title, a display time and a target. getJson builds
 * its request body and fills in a default time.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class PosterCondition extends APIModelBase {
    public String layout;
    public String title;     // Title
    public long time;
    public String target;

    /**
     * Base fields are assigned directly instead of through the base constructor; layout
     * starts null.
     */
    public PosterCondition(String id, String title, long time, String target, int creation, int modification, String tag) {
        this.id = id;
        this.title = title;
        this.time = time;
        this.target = target;
        this.creation = creation;
        this.modification = modification;
        this.tag = tag;
    }

    public PosterCondition() { }

    /**
     * title, target and tag are sent only when non-null. layout and the base id are never sent.
     */
    public JsonObject getJson() {
        JsonObject jsonObj = new JsonObject();

        if (title != null) {
            jsonObj.add("title", new JsonPrimitive(title));
        }
        if (target != null) {
            jsonObj.add("target", new JsonPrimitive(target));
        }
        if (tag != null) {
            jsonObj.add("tag", new JsonPrimitive(tag));
        }
        // A time of 0 or less is replaced by 10 and written back to the field, so later reads of
        // time also see 10.
        if (time <= 0)
            time = 10;
        jsonObj.add("time", new JsonPrimitive(time));
        return jsonObj;
    }

}
