package app.firmware;

import app.log.Logger;

/**
 * Progress of a firmware transfer (download or upload) in progress-bar units and in percent;
 * messages of failed steps go to the log.
 */
public class UpdateLog {
    private int max = 100;
    private long total;
    private long current;

    public synchronized void append(String message) {
        Logger.error("SystemUpdate", message);
    }

    public synchronized void setMax(int max) {
        this.max = max;
    }

    public synchronized void setTotal(long total) {
        this.total = total;
    }

    public synchronized void setDownloaded(long downloaded) {
        current = downloaded;
    }

    public synchronized void setUploaded(long uploaded) {
        current = uploaded;
    }

    /**
     * Records a download sample; true when the percentage changed with it.
     */
    public synchronized boolean addSample(long downloaded) {
        int before = getPercent();
        setDownloaded(downloaded);
        return getPercent() != before;
    }

    public synchronized long getProgress() {
        return total <= 0 ? 0 : Math.min(current, total) * max / total;
    }

    public synchronized int getPercent() {
        return total <= 0 ? 0 : (int) (Math.min(current, total) * 100 / total);
    }
}
