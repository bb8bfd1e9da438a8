/*
 * Describes a playable content item. getJson sends only the fields a play request needs, and
 * toString builds a short label from the id and title.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class PlayerContent extends APIModelBase {
    public String url;
    public String type;
    public String title;
    public int duration;
    public int file_size;
    public int uploaded;

    public PlayerContent(String id, String title, String type, String url, int duration, int file_size, int uploaded, String tag) {
        super(id, 0, 0, tag);
        this.title = title;
        this.url = url;
        this.type = type;
        this.duration = duration;
        this.file_size = file_size;
        this.uploaded = uploaded;
    }

    public PlayerContent() { }

    /**
     * Only type and url are sent, each omitted when null. id, title, duration, file_size and
     * uploaded never appear in the request body.
     */
    public JsonObject getJson() {
        JsonObject jsonObj = new JsonObject();
        if (type != null)
            jsonObj.add("type", new JsonPrimitive(type));
        if (url != null)
            jsonObj.add("url", new JsonPrimitive(url));
        return jsonObj;
    }

    /**
     * Prints the title when present. Otherwise it prints the type in brackets, or nothing after
     * the id when both are null.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID : " + id + "  ");
        if (title == null) {
            if (type != null) {
                sb.append("[" + type + "]");
            }
        } else {
            sb.append(title);
        }
        return sb.toString();
    }
}
