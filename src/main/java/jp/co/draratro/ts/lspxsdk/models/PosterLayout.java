/*
 * Pairs a layout id with its URL and times; tag stays null when built with the four-argument
 * constructor.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PosterLayout extends APIModelBase {
    public String url;

    public PosterLayout(String id, String url, int creation, int modification) {
        this.id = id;
        this.url = url;
        this.creation = creation;
        this.modification = modification;
    }

    public PosterLayout() { }
}
