/*
 * Carries a poster playback order as a single string value.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PosterPlaybackOrder extends APIModelBase {

    public String value;

    public String getValue() {
        return value;
    }
}
