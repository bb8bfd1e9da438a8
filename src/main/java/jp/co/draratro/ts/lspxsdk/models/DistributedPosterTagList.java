/*
 * Wraps a poster tag list as an unparsed Gson element.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonElement;

public class DistributedPosterTagList {
    public JsonElement list;

    public DistributedPosterTagList(JsonElement list) {
        this.list = list;
    }
}
