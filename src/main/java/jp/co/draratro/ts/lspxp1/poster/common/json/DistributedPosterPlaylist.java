/*
 * Holds the file name arrays for a distributed poster's content and BGM.
 */
package jp.co.draratro.ts.lspxp1.poster.common.json;

public class DistributedPosterPlaylist {

    //配信ポスターコンテンツファイル名一覧
    public String[] content;

    //配信ポスターBGMファイル名一覧
    public String[] bgm;
}
