/*
 * Holds a distributed poster's id and tag; the empty constructor leaves both null.
 */
package jp.co.draratro.ts.lspxp1.poster.common.json;

/**
 * 配信ポスターのパーサークラス.
 */
public class DistributedPosterIdAndTag {

    public String id;
    public String tag;

    public DistributedPosterIdAndTag(String id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    public DistributedPosterIdAndTag() {
    }
}
