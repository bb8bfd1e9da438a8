/*
 * Carries the total number of photos as a single count.
 */
package jp.co.draratro.ts.lspxsdk.models;

public class PosterCount extends APIModelBase {
    public int num_photos; // Number of total photos

    public PosterCount(int numOfPhotos) {
        this.num_photos = numOfPhotos;
    }
}
