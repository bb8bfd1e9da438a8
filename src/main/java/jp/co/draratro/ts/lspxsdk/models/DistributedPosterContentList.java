/*
 * Adds the poster contents to the base fields as a raw Gson element.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonElement;

public class DistributedPosterContentList extends APIModelBase {
    public JsonElement contents;
}
