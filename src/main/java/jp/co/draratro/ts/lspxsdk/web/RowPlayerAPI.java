package jp.co.draratro.ts.lspxsdk.web;

import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import jp.co.draratro.ts.lspxsdk.models.PlayerBGM;
import jp.co.draratro.ts.lspxsdk.models.PlayerContent;
import jp.co.draratro.ts.lspxsdk.models.PlayerState;

/**
 * Player endpoints, each built as host + "/v1/player...". Failures from getData and postData
 * escape as unchecked IOException.
 */
public class RowPlayerAPI extends RowAPI {
    /**
     * Values written to PlayerState.state. Requests built here use STATE_PLAY.
     */
    public static final String STATE_PLAY = "play";
    public static final String STATE_BUFFERING = "buffering";
    public static final String STATE_PAUSE = "pause";
    public static final String STATE_STOP = "stop";
    public static final String STATE_FINISH = "finish";

    private static boolean uploadCancelled = false;

    /**
     * Hides the inherited static method of the same name and simply delegates to it.
     */
    public static boolean isAvailable(String host) throws MalformedURLException {
        return RowAPI.isAvailable(host);
    }

    public RowPlayerAPI(String host) {
        super(host);
    }

    /**
     * host stays null here. Every request URL is built from host, so it must be set before any
     * call.
     */
    public RowPlayerAPI() {
    }

    /**
     * Create content from a file.
     * <p>
     * Throws IO exceptions if the file can't be uploaded.
     *
     * @param filename Path to the file to be uploaded
     * @return PlayerContent returned by the server
     */
    public PlayerContent createContentFromFile(File filename) throws IOException {
        // A null or missing file returns null without a request. A non-2xx reply throws
        // IOException.
        PlayerContent content = null;
        String url = host + "/v1/player/contents";
        if (filename != null && filename.exists()) {
            RowAPIResponse resp = postFile(url, filename);
            if (resp != null && resp.result != null) {
                content = gson.fromJson(resp.result, PlayerContent.class);
            }
        }
        return content;
    }

    public static void uploadCancel() {
        uploadCancelled = true;
    }

    /**
     * Create content from a file with a progress listener.
     * <p>
     * Throws IO exceptions if the file can't be uploaded.
     *
     * @param filename Path to the file to be uploaded
     * @param contentType Mime type for the file being uploaded
     * @param listener Upload Listener which will receive updates
     * @return PlayerContent returned by the server
     */
    public PlayerContent createContentFromFile(File filename, String contentType, TransferProgressListener listener) throws IOException {
        // A null name makes postFile use the file's own name, with ".jpe" turned into ".jpg".
        return createContentFromFile(filename, contentType, listener, null);
    }

    /**
     * Create content from a file with a progress listener and new filename.
     * <p>
     * Throws IO exceptions if the file can't be uploaded.
     *
     * @param filename Path to the file to be uploaded
     * @param contentType Mime type for the file being uploaded
     * @param listener Upload Listener which will receive updates
     * @param newFileName The new name specified by the user
     * @return PlayerContent returned by the server
     */
    public PlayerContent createContentFromFile(File filename, String contentType, TransferProgressListener listener, @Nullable String newFileName) throws IOException {
        // A non-2xx reply goes to listener.failed and yields null. I/O errors from the call itself
        // still throw.
        PlayerContent content = null;
        String url = host + "/v1/player/contents";
        if (filename != null && filename.exists()) {
            RowAPIResponse resp = postFile(url, filename, contentType, listener, newFileName);
            if (resp != null && resp.result != null) {
                content = gson.fromJson(resp.result, PlayerContent.class);
            }
        }
        return content;
    }

    /**
     * Create content from a file with a progress listener and new filename.
     * <p>
     * Throws IO exceptions if the file can't be uploaded.
     *
     * @param filename Path to the file to be uploaded
     * @param contentType Mime type for the file being uploaded
     * @param listener Upload Listener which will receive updates
     * @param newFileName The new name specified by the user
     * @return PlayerContent returned by the server
     */
    public PlayerContent createContentFromFile_tmp(File filename, String contentType, final TransferProgressListener listener, @Nullable String newFileName) throws IOException {
        // Sends the same request as the four-argument createContentFromFile.
        PlayerContent content = null;
        String url = host + "/v1/player/contents";
        if (filename != null && filename.exists()) {
            RowAPIResponse resp = postFile(url, filename, contentType, listener, newFileName);
            if (resp != null && resp.result != null) {
                content = gson.fromJson(resp.result, PlayerContent.class);
            }
        }
        return content;
    }

    /**
     * Create content from the URL and type of a given content.
     *
     * @param content PlayerContent holding the URL and type
     * @return PlayerContent returned by the server
     */
    public PlayerContent createContent(PlayerContent content) {
        // Posts a PlayerState built from content's url and type with state "play", not the content
        // object itself.
        if (content == null) {
            return null;
        }

        PlayerContent ret = null;
        // gson is used before postData would create it, so it must be initialized first.
        if (gson == null) {
            initClients();
        }

        PlayerState state = new PlayerState();
        state.url = content.url;
        state.type = content.type;
        state.state = STATE_PLAY;
        String json = gson.toJson(state);
        RowAPIResponse resp = postData(host + "/v1/player/contents", json);
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerContent.class);
        }
        return ret;
    }

    /**
     * Delete content
     *
     * @param id of a displayed poster.
     */
    public void deleteContent(String id) throws IOException {
        // A null or empty id sends nothing. A 404 reply throws
        // MultipleDeleteNotSupportedException.
        if (id == null || id.isEmpty()) {
            return;
        }
        deleteData(host + "/v1/player/contents/" + id);
    }

    /**
     * Get the list of contents on the player.
     *
     * @return array of PlayerContent objects
     */
    public PlayerContent[] getContentsList() {
        PlayerContent[] ret = null;
        RowAPIResponse resp = getData(host + "/v1/player/contents");
        if (resp != null && resp.result != null) {
            // The result must be a JSON array. A single object fails to parse.
            ret = gson.fromJson(resp.result, PlayerContent[].class);
        }
        return ret;
    }

    /**
     * Update Content with a given Content from server.
     *
     * @param content PlayerContent with updated values
     * @return PlayerContent from server with updated values
     */
    public PlayerContent updateContent(PlayerContent content) {
        if (content == null) {
            return null;
        }

        PlayerContent ret = null;

        if (gson == null) {
            initClients();
        }
        // Serializes the whole PlayerContent object and sends it with POST rather than PUT to
        // contents/<id>.
        String json = gson.toJson(content);
        RowAPIResponse resp = postData(host + "/v1/player/contents/" + content.id, json);
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerContent.class);
        }
        return ret;
    }

    /**
     * Get a single poster content.
     *
     * @param id ID of the content
     * @return PlayerContent object
     */
    public PlayerContent getContent(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }

        PlayerContent ret = null;
        RowAPIResponse resp = getData(host + "/v1/player/contents/" + id);
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerContent.class);
        }
        return ret;
    }

    /**
     * Plays the content at the given URL on the device.
     *
     * @param url  URL of the content to play on the device
     * @param type String containing the mime-type of the url for playing
     * @return PlayerState object resulting from playing content
     */
    public PlayerState playContentFromURL(String url, String type) {
        if (url == null) {
            return null;
        }

        PlayerState ret = null;
        PlayerState playerSettings = new PlayerState();
        playerSettings.url = url;
        playerSettings.state = STATE_PLAY;
        // A null type leaves the PlayerState default in place.
        if (type != null) {
            playerSettings.type = type;
        }
        if (gson == null) {
            initClients();
        }
        String json = gson.toJson(playerSettings.getJson());
        RowAPIResponse resp = postData(host + "/v1/player", json);

        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerState.class);
        }
        return ret;
    }

    /**
     * Sends a command to the player.
     *
     * @param playerState PlayerState object of the request
     * @return PlayerState object resulting from playing content
     */
    public PlayerState sendRequestForPlayer(PlayerState playerState) {
        if (playerState == null) {
            return null;
        }

        PlayerState ret = null;
        if (gson == null) {
            initClients();
        }

        // Only the object's getJson() form is sent, not every field of PlayerState.
        String json = gson.toJson(playerState.getJson());
        RowAPIResponse resp = postData(host + "/v1/player", json);
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerState.class);
        }
        return ret;
    }

    /**
     * Reads what the player is doing now.
     *
     * @return PlayerState reported by the server, or null
     */
    public PlayerState getPlayerState() {
        PlayerState ret = null;
        RowAPIResponse resp = getData(host + "/v1/player");
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerState.class);
        }
        return ret;
    }

    /**
     * Delete the BGM from the server.
     */
    public void deleteBGM() throws IOException {
        // A 404 reply throws MultipleDeleteNotSupportedException.
        deleteData(host + "/v1/player/bgm");
    }

    /**
     * Get the BGM from the server.
     */
    public PlayerBGM getBGM() {
        PlayerBGM ret = null;

        RowAPIResponse resp = getData(host + "/v1/player/bgm");
        if (resp != null && resp.result != null) {
            ret = gson.fromJson(resp.result, PlayerBGM.class);
        }
        return ret;
    }

    /**
     * Update the BGM content to a file
     *
     * @param filename Path to the BGM to be uploaded
     * @return PlayerBGM object
     */
    public PlayerBGM uploadBGM(File filename) throws IOException {
        // A null or missing file returns null without a request. The upload uses the same
        // two-argument postFile as content uploads.
        PlayerBGM bgm = null;
        String url = host + "/v1/player/bgm";
        if (filename != null && filename.exists()) {
            RowAPIResponse resp = postFile(url, filename);
            if (resp != null && resp.result != null) {
                bgm = gson.fromJson(resp.result, PlayerBGM.class);
            }
        }
        return bgm;
    }
}
