/*
 * Callback base for transfer progress: subclasses implement transferred; other hooks default to
 * no-ops.
 */
package jp.co.draratro.ts.lspxsdk.web;

public abstract class TransferProgressListener {

    public abstract void transferred(long total, long bytes);
    public void started() {}
    public void completed() {  }
    public void failed(Exception e) {}

    public boolean needCancel;
}
