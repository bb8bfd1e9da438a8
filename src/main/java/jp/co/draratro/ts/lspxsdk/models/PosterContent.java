/*
 * Describes one poster image or clip, with its size, file size, time taken, thumbnail and
 * duration. toString gives a short label.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PosterContent extends APIModelBase {
    public String title;
    public int priority;
    public String url;
    public int width;   //　Width size
    public int height;  // Height size
    public long file_size;  // Image file size
    public long taken;
    public String thumbnail;
    public int duration;
    public String type;

    /**
     * type is not a constructor parameter, so it stays null here; toString then shows only the
     * title or nothing.
     */
    public PosterContent(String id, String title, int priority, String url, int width, int height, long file_size, long taken, String thumbnail, int creation, int modification, int duration, String tag) {
        super(id, creation, modification, tag);
        this.title = title;
        this.priority = priority;
        this.url = url;
        this.width = width;
        this.height = height;
        this.file_size = file_size;
        this.taken = taken;
        this.thumbnail = thumbnail;
        this.duration = duration;
    }

    /**
     * Shows the title if set, else the type in brackets, after the id.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ID : " + id + "  ");
        if (title == null) {
            if (type != null) {
                sb.append("[" + type + "]");
            }
        } else {
            sb.append(title);
        }
        return sb.toString();
    }
}
