/*
 * Downloads a file over HTTP on a background thread into a local file, resuming from the existing
 * file's length with a Range header, and reports progress and completion to a DownloadListener.
 * The static flags downloading and cancelled are shared by every instance. A new run therefore
 * waits for a previous one, and a cancel reaches whichever run is copying. start2 starts a thread
 * running downloadTask; the copy loop and stopDownload synchronize on the shared lock. setDigest
 * should be called before start2, because downloadTask uses expectedDigest to decide whether the
 * cached file belongs to this firmware, and finishDownload2 checks the finished file against it.
 */
package app.firmware;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;

import app.log.Logger;
import app.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;

public class FirmwareDownloader {
  public static final AtomicBoolean downloading = new AtomicBoolean(false);
  public static final AtomicBoolean cancelled = new AtomicBoolean(false);

  private final Context context;
  private final String url;
  private final String fileName;
  private String expectedDigest;
  private String digestAlgorithm;
  private DownloadListener listener;
  /**
   * Identifies the only thread whose finishDownload2 call delivers a result; stopDownload and
   * finishDownload2 clear it.
   */
  private volatile Thread downloadThread;

  public Handler handler;
  
  private static final Object lock = new Object();

  private Runnable downloadTask = new Runnable() {
    public void run() {
      // waits up to 60 s for a running download; proceeds either way
      waitForIdle(60000);
      downloading.set(true);
      cancelled.set(false);

      // A stored digest that differs from expectedDigest means the partial file is for another
      // firmware, so resetCache deletes it and records the new digest before any resume.
      String lastDigest = AlarmTimerManager.loadString(context, "current_download_hash");
      if (TextUtils.isEmpty(lastDigest) || !lastDigest.equals(expectedDigest)) {
        resetCache();
      }
      
      File output = AlarmTimerManager.getDownloadFile(context, fileName);
      // A file already matching the digest skips the network; verify is false because it was just
      // checked.
      if (AlarmTimerManager.verifyFile(output, digestAlgorithm, expectedDigest)) {
        Logger.debug("SystemUpdate", "FWDownload: already downloaded");
        finishDownload2(output.getAbsolutePath(), null, false);
        return;
      }
      HttpURLConnection connection = null;
      InputStream input = null;
      OutputStream output2 = null;
      try {
        connection = (HttpURLConnection) (new URL(url)).openConnection();
        connection.setDoInput(true);
        // The existing file length is the resume offset: 4096 bytes on disk sends "bytes=4096-"
        // and appends to the file.
        long position = output.length();
        OutputStream output3 = null;
        if (position > 0L) {
          Logger.debug("SystemUpdate", "FWDownload: position resume.");
          connection.setRequestProperty("Range", String.format("bytes=%d-", Long.valueOf(position)));
          output3 = new FileOutputStream(output, true);
        } else {
          Logger.debug("SystemUpdate", "FWDownload: cache not found.");
          resetCache();
          output = AlarmTimerManager.getDownloadFile(context, fileName);
          connection.setRequestProperty("Range", "bytes=0-");
          output3 = new FileOutputStream(output);
        } 
        output2 = output3;
        // With a Range request the content length counts only the remaining bytes. Progress
        // therefore adds position back: 4096 cached plus 6000 remaining reports a total of 10096.
        long totalLength = connection.getContentLength();
        Logger.debug("SystemUpdate", "FWDownload: download start : " + totalLength);
        // getContentLength gives -1 when the length is unknown; the IOException goes to the
        // generic handler below.
        if (totalLength <= 0L)
          throw new IOException("No network: content length is -1");  
        input = connection.getInputStream();
        long bytesRead = position;
        int read = 0;
        byte[] data = new byte[10240];
        while ((read = input.read(data, 0, data.length)) > 0) {
          // Holding lock makes each write and listener call atomic with stopDownload, which sets
          // cancelled and clears listener under the same lock.
          synchronized(lock) {
            if (cancelled.get()) {
              // After a cancel, stopDownload has already nulled downloadThread, so finishDownload2
              // from this thread only clears downloading and posts nothing.
              throw new InterruptedException("canceled");
            } 
            output2.write(data, 0, read);
            bytesRead += read;
            if (listener != null) {
              listener.onProgress(bytesRead, totalLength + position);
            }
          }
        }
        Logger.debug("SystemUpdate", "FWDownload: download end");
        finishDownload2(output.getAbsolutePath(), null, true);
      } catch (RuntimeException e) {
        Logger.error("SystemUpdate", "fatal error:" + e.toString());
        throw e;
      } catch (FileNotFoundException e) {
        resetCache();
        finishDownload2(fileName, e.toString(), false);
      } catch (Exception e) {
        String path = Environment.getDataDirectory().getAbsolutePath();
        StatFs fs = new StatFs(path);
        Logger.debug("SystemUpdate", "space left " + fs.getAvailableBytes());
        // Below 2097152 bytes (2 MiB) free on the data directory, the error reported is "DISKFULL"
        // instead of the exception text.
        if (fs.getAvailableBytes() < 2097152L) {
          finishDownload2(fileName, "DISKFULL", false);
        } else {
          finishDownload2(fileName, e.toString(), false);
        } 
      } finally {
        if (connection != null)
          connection.disconnect(); 
        IoUtils.closeQuietly(input);
        IoUtils.closeQuietly(output2);
      } 
    }
  };

  public interface DownloadListener {
    void onFinished(String path, String error);

    void onProgress(long downloaded, long total);
  }

  public FirmwareDownloader(Context context, String url, String fileName, DownloadListener listener) {
    this.context = context;
    this.url = url;
    this.fileName = fileName;
    this.listener = listener;
  }
  
  /**
   * Polls once a second while a download runs. With 60000, waitTime reaches 61000 before the check
   * fails, so it sleeps about 61 s before returning false.
   */
  private boolean waitForIdle(int timeOut) {
    int waitTime = 0;
    while (downloading.get()) {
      if (waitTime > timeOut)
        return false; 
      ThreadUtil.sleep(1000L);
      waitTime += 1000;
    } 
    return true;
  }

  public void cancel() {
    stopDownload();
  }
  
  /**
   * Deletes the cached file and records expectedDigest as the digest the cache now belongs to.
   */
  private void resetCache() {
    AlarmTimerManager.deleteDownloadFile(context, fileName);
    AlarmTimerManager.saveString(context, "current_download_hash", expectedDigest);
  }
  
  /**
   * A call from any thread but downloadThread only clears downloading. With verify set and no
   * error, a hash mismatch replaces message and deletes the file. listener is read when the posted
   * Runnable runs, so a later stopDownload suppresses the callback.
   */
  public void finishDownload2(String result, String message, boolean verify) {
    if (!downloading.get())
      return; 
    if (Thread.currentThread() != downloadThread) {
      downloading.set(false);
      return;
    }
    downloadThread = null;
    if (verify && TextUtils.isEmpty(message)) {
      File file = new File(result);
      if (!AlarmTimerManager.verifyFile(file, digestAlgorithm, expectedDigest)) {
        message = "FWDownload: hash not matched.";
        if (!file.delete())
          Logger.error("SystemUpdate", "finishDownload() : file delete failed"); 
      } 
    } 
    Handler handler = this.handler;
    if (handler != null) {
      final String path = result;
      final String errorMessage = message;
      handler.post(new Runnable() {
            public void run() {
              if (listener != null)
                listener.onFinished(path, errorMessage); 
            }
          });
    } 
    downloading.set(false);
  }

  /**
   * handler and listener are cleared so no further progress or finish callbacks are delivered.
   */
  public void stopDownload() {
    synchronized (lock) {
      cancelled.set(true);
      if (downloadThread != null) {
        downloadThread.interrupt();
        downloadThread = null;
      } 
      handler = null;
      listener = null;
    } 
  }
  
  public void setDigest(String algorithm, String digest) {
    digestAlgorithm = algorithm;
    expectedDigest = digest;
  }
  
  /**
   * If a download is active it is cancelled, but the listener is kept because stopDownload clears
   * it. The new thread starts either way, and its task waits in waitForIdle for the old run to
   * clear downloading.
   */
  public void start2(Handler uiHandler) {
    if (downloadThread == null && !downloading.get()) {
      handler = uiHandler;
    } else {
      DownloadListener l = listener;
      cancel();
      listener = l;         
      handler = uiHandler;
    }
    downloadThread = new Thread(downloadTask);
    downloadThread.start();
  }
}
