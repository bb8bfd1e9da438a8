package jp.co.draratro.ts.lspxsdk.poster;

import com.google.gson.JsonElement;

import jp.co.draratro.ts.lspxsdk.models.PosterGroup;

/**
 * Class for accessing a stack of web signage.
 * <p>
 * Holds all configuration and file addresses for output.
 *
 */
public class WebGroup extends PosterGroup {

    /**
     * Instantiate a new WebGroup.
     *
     * @param id                    unique id of content
     * @param name                  name of content
     * @param file                  url to media file
     * @param fileSize              size in bytes of file
     * @param mime                  mime type of file
     * @param duration              length of web app
     * @param repeat                repeat setting of content
     * @param json                  actual json for content
     * @param thumbnailExternalURL  thumbnail of content
     */
    public WebGroup(String id, String name, String file, int fileSize, String mime, int duration, int repeat, JsonElement json, String thumbnailExternalURL) {
        // Every argument goes to PosterGroup unchanged. This class adds no state and differs from
        // PosterGroup only in its type.
        super(id, name, file, fileSize, mime, duration, repeat, json, thumbnailExternalURL);
    }
}
