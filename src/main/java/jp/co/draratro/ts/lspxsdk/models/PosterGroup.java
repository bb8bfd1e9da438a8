/*
 * Describes a poster group: its title, layout, thumbnail, item count and contents as a Gson
 * element. getJson builds the body for create or update requests, and toString gives a one-line
 * summary.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class PosterGroup extends APIModelBase {
    public String title;
    public String layout;
    public int count;
    public String thumbnail;
    public JsonElement contents;

    public PosterGroup(String id, String title, String layout, int count, String thumbnail, int creation, int modification, JsonElement contents, String tag) {
        super(id, creation, modification, tag);
        this.title = title;
        this.layout = layout;
        this.count = count;
        this.thumbnail = thumbnail;
        this.contents = contents;
    }

    public PosterGroup() {
    }

    /**
     * Each field is added only when non-null. count, id, creation and modification are never sent,
     * and contents goes in as the stored JsonElement.
     */
    public JsonObject getJson() {
        JsonObject jsonObj = new JsonObject();

        if (layout != null) {
            jsonObj.add("layout", new JsonPrimitive(layout));
        }
        if (title != null) {
            jsonObj.add("title", new JsonPrimitive(title));
        }
        if (thumbnail != null) {
            jsonObj.add("thumbnail", new JsonPrimitive(thumbnail));
        }
        if (contents != null) {
            jsonObj.add("contents", contents);
        }
        if (tag != null) {
            jsonObj.add("tag", new JsonPrimitive(tag));
        }
        return jsonObj;
    }

    /**
     * Optional parts are appended in a fixed order. For id "g1", title "Trip", no tag, layout
     * "grid" and count 3 the result is "g1 : Trip Layout:grid Count:3". A count of 0 or less is
     * left out, and a null id prints as "null : ".
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(this.id + " : ");
        if (title != null) {
            sb.append("" + title);
        }
        if (tag != null) {
            sb.append(" " + tag);
        }
        if (layout != null) {
            sb.append(" Layout:" + layout);
        }
        if (count > 0) {
            sb.append(" Count:" + String.valueOf(count));
        }
        return sb.toString();
    }
}
