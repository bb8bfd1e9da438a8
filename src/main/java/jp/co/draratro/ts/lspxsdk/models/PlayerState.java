/*
 * Holds the player's state: the content or URL, the position, the repeat flag and the volume.
 * getJson turns it into a request body. mediaState maps the free-text state string onto a fixed
 * enum, using the STATE_ strings as the accepted values.
 */
package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jp.co.draratro.ts.lspxsdk.ContentsPlayer;

public class PlayerState extends APIModelBase {
    public static final String STATE_PLAY = "play";
    public static final String STATE_STOP = "stop";
    public static final String STATE_PAUSE = "pause";
    public static final String STATE_FINISHED = "finished";
    public static final String STATE_BUFFERING = "buffering";

    public enum MEDIA_STATE {UNKNOWN, PLAY, STOP, PAUSE, FINISHED, BUFFERING}

    public String url;
    public String content;
    public int position;
    public String state;
    public String type;
    public boolean repeat;
    public int volume;
    public ContentsPlayer.MediaState mediaState;

    public PlayerState(String content, String url, String state, int position, boolean repeat, int volume, int modification, int creation, String tag) {
        // A player state has no id of its own, so the base id is null.
        super(null, creation, modification, tag);
        this.content = content;
        this.url = url;
        this.state = state;
        this.position = position;
        this.repeat = repeat;
        this.volume = volume;
    }

    public PlayerState() { }

    public JsonObject getJson() {
        JsonObject jsonObj = new JsonObject();
        // When content is non-null it wins, and url is then left out even if it is set.
        if (content != null)
            jsonObj.add("content", new JsonPrimitive(content));
        else if (url != null)
            jsonObj.add("url", new JsonPrimitive(url));
        if (type != null)
            jsonObj.add("type", new JsonPrimitive(type));
        if (state != null)
            jsonObj.add("state", new JsonPrimitive(state));
        // A negative position leaves the field out; 0 is still sent.
        if (position >= 0)
            jsonObj.add("position", new JsonPrimitive(position));
        // repeat is always sent, false included. volume is never part of the body.
        jsonObj.add("repeat", new JsonPrimitive(repeat));
        return jsonObj;
    }

    public MEDIA_STATE mediaState() {
        // Null or empty text maps to UNKNOWN before the switch is reached.
        if (state == null || state.isEmpty())
            return MEDIA_STATE.UNKNOWN;
        // Matching ignores case, so "PLAY" and "Play" both give PLAY. Any other text falls through
        // to UNKNOWN.
        switch (state.toLowerCase()) {
            case STATE_BUFFERING:
                return MEDIA_STATE.BUFFERING;
            case STATE_FINISHED:
                return MEDIA_STATE.FINISHED;
            case STATE_PAUSE:
                return MEDIA_STATE.PAUSE;
            case STATE_PLAY:
                return MEDIA_STATE.PLAY;
            case STATE_STOP:
                return MEDIA_STATE.STOP;
        }
        return MEDIA_STATE.UNKNOWN;
    }
}
