/*
 * Holds a list of poster conditions as a raw Gson array, with the count and updated values beside
 * it.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonArray;

public class PosterConditionList extends APIModelBase {
    public JsonArray list;
    public int count;
    public int updated;

    public PosterConditionList(int count, int updated, JsonArray list)
    {
        this.count = count;
        this.updated = updated;
        this.list = list;
    }

    public PosterConditionList() {

    }
}
