/*
 * Describes a background-music item that can be played, with its URL, type, duration, file size
 * and upload value.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PlayerBGM extends APIModelBase {
    public String url;
    public String type;
    public int duration;
    public int file_size;
    public int uploaded;

    public PlayerBGM(String id, String type, String url, int duration, int file_size, int uploaded, String tag) {
        // Creation and modification are fixed at 0 here.
        super(id, 0, 0, tag);
        this.url = url;
        this.type = type;
        this.duration = duration;
        this.file_size = file_size;
        this.uploaded = uploaded;
    }

    public PlayerBGM() { }
}
