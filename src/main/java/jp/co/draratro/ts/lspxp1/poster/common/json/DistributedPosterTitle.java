/*
 * Holds a distributed poster's titles as language and title pairs.
 */
package jp.co.draratro.ts.lspxp1.poster.common.json;

public class DistributedPosterTitle {

    public Description[] descriptions;

    public static class Description {
        //言語
        public String language;
        //名称
        public String title;
    }
}
