/*
 * Carries a poster playback interval as a single long value.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PosterPlaybackInterval extends APIModelBase {
    public long value;
}
