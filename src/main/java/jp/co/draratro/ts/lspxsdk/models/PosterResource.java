/*
 * Describes a poster resource file with its title, URL, size in pixels, file size in int and
 * duration. The full constructor sets the base fields directly rather than through the base
 * constructor.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PosterResource extends APIModelBase {
    public String title;
    public String url;
    public int width;   //　Width size
    public int height;  // Height size
    public int file_size;  // Image file size
    public int duration;

    public PosterResource(String id, String title, String url, int width, int height, int file_size, int duration, int creation, int modification, String tag)
    {
        this.id = id;
        this.title = title;
        this.url = url;
        this.width = width;
        this.height = height;
        this.file_size = file_size;
        this.duration = duration;
        this.creation = creation;
        this.modification = modification;
        this.tag = tag;
    }

    public PosterResource() { }
}
