package jp.co.draratro.ts.lspxsdk.models;

import android.text.format.DateFormat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Date;

public class APIModelBase {
    public String id;
    public int creation;
    public int modification;
    public String tag;

    public APIModelBase(String objId, int creation, int modification, String tag) {
        this.id = objId;
        this.creation = creation;
        this.modification = modification;
        this.tag = tag;
    }

    /**
     * Leaves id and tag null and both timestamps 0.
     */
    public APIModelBase() { }

    /**
     * Request body form of the model; subclasses send only the fields their endpoint takes.
     */
    public JsonObject getJson() { return new Gson().toJsonTree(this).getAsJsonObject(); }

    /**
     * creation is in seconds and is converted to milliseconds for Date; "kk" prints hours 1 to 24.
     */
    public String creationDateString() { return DateFormat.format("yy/MM/dd kk:mm:ss", new Date(creation * 1000L)).toString(); }

    @Override
    public String toString() {
        // Without an id, falls back to the default Object representation.
        if (id != null) {
            return "ID : " + id + " " + creationDateString();
        }
        return super.toString();
    }
}
