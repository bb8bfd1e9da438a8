package jp.co.draratro.ts.lspxsdk.poster;

import com.google.gson.JsonElement;

import jp.co.draratro.ts.lspxsdk.models.PosterGroup;

/**
 * Class for accessing a ambient signage.
 * <p>
 * Holds all configuration and file addresses for output.
 *
 */
public class Ambient extends PosterGroup {
    /**
     * ID of the ambient content.
     */
    public String ambientID;

    /**
     * Description of the ambient content.
     */
    public String description;

    /**
     * URL pointing to the thumbnail version of the ambient content.
     */
    public String thumbnailExternalURL;

    /**
     * Instantiate a new Ambient.
     */
    public Ambient() {
        // Every field keeps its default value. ambientID, description and thumbnailExternalURL
        // stay null until assigned.
        super();
    }

    /**
     * Instantiate a new Ambient.
     *
     * @param id                    unique id of content
     * @param name                  name of content
     * @param file                  url to media file
     * @param fileSize              size in bytes of file
     * @param mime                  mime type of file
     * @param duration              length of ambient
     * @param repeat                repeat setting of content
     * @param json                  actual json for content
     * @param thumbnailExternalURL  thumbnail of content
     */
    public Ambient(String id, String name, String file, int fileSize, String mime, int duration, int repeat, JsonElement json, String thumbnailExternalURL) {
        // All arguments go to PosterGroup unchanged. The ambientID, description and
        // thumbnailExternalURL fields declared in this class are not set here.
        super(id, name, file, fileSize, mime, duration, repeat, json, thumbnailExternalURL);
    }
}
