/*
 * Holds a list of poster groups as a raw Gson array, with the count and updated values. selected
 * is kept beside the list as a plain string.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonArray;

public class PosterGroupList extends APIModelBase {
    public String selected;
    public JsonArray list;
    public int count;
    public int updated;

    public PosterGroupList(String selected, int count, int updated, JsonArray list)
    {
        this.selected = selected;
        this.count = count;
        this.updated = updated;
        this.list = list;
    }

    public PosterGroupList() {

    }
}
