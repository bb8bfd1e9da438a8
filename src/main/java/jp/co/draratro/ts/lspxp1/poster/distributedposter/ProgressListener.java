/*
 * Callback receiving a progress value given as an integer percentage.
 */
package jp.co.draratro.ts.lspxp1.poster.distributedposter;

public interface ProgressListener {
    void setProgress(final int percentage);
}
