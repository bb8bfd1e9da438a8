/*
 * Application subclass that keeps process-wide state for the app's screens, which read and write
 * it through plain getters and setters. It also owns one screen wake lock, which acquireWakeLock
 * and releaseWakeLock create and drop. The fields are neither persisted nor guarded by locks, so
 * their values last only as long as the process.
 */
package jp.co.draratro.ts.lspxp1.util;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import java.util.List;

import jp.co.draratro.ts.lspxsdk.poster.WebGroup;

/**
 * App global values.
 */
public class AppGlobals extends Application {
    private ContentUtil.MediaItem source = null;
    private String title = null;
    private String lastUrl = null;
    private String deviceId = null;
    private String serverUrl = null;
    private String lastBucketId = null;
    private List pendingList = null;
    /**
     * Invalid, like the sort order below, marks that no value has been chosen yet.
     */
    private AppEnums.RefreshInterval refreshInterval = AppEnums.RefreshInterval.Invalid;
    private AppEnums.SortOrder sortOrder = AppEnums.SortOrder.Invalid;
    private int selectedIndex = 0;
    private List pageList = null;
    private List contentList = null;
    private WebGroup webGroup = null;
    private int pageCount = 0;
    private boolean loading = false;
    private boolean initialized = false;
    private boolean forceRefresh = false;
    private boolean networkAvailable = false;
    /**
     * At most one lock is kept here, because acquireWakeLock first releases any earlier one.
     */
    private PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated processes, so on a device the lock is
        // released only by an explicit releaseWakeLock call.
        releaseWakeLock();
        super.onTerminate();
    }

    public void setPageCount(int count) {
        pageCount = count;
    }

    public void setForceRefresh(boolean refresh) {
        forceRefresh = refresh;
    }

    public void setInitialized(boolean init) {
        initialized = init;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Enable wake lock.
     */
    public void acquireWakeLock() {
        // Dropping the previous lock first means that two acquire calls in a row still leave only
        // one lock held.
        releaseWakeLock();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A screen-dim lock keeps the screen on, possibly dimmed, and acquire without a timeout
        // holds it until releaseWakeLock runs.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Lspx001");
        wakeLock.acquire();
    }

    public AppEnums.RefreshInterval getRefreshInterval() {
        return refreshInterval;
    }

    public ContentUtil.MediaItem getSource() {
        return source;
    }

    public AppEnums.SortOrder getSortOrder() {
        return sortOrder;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getTitle() {
        return title;
    }

    public List getPageList() {
        return pageList;
    }

    public List getContentList() {
        return contentList;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getLastBucketId() {
        return lastBucketId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Returns the value last passed to setDeviceId, or null before any call.
     */
    public String getDeviceIdString() {
        return deviceId;
    }

    /**
     * Only the page and content lists are reset; pageCount, selectedIndex and the other fields
     * keep their values.
     */
    public void clearLists() {
        pageList = null;
        contentList = null;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Disable wake lock.
     */
    public void releaseWakeLock() {
        // Releasing a lock that is not held throws, so the isHeld check lets releaseWakeLock be
        // called repeatedly or before any acquire.
        if ((wakeLock != null) && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Nulling the field makes later release calls no-ops and lets the next acquire build a
        // fresh lock.
        wakeLock = null;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setRefreshInterval(AppEnums.RefreshInterval interval) {
        this.refreshInterval = interval;
    }

    public void setLastBucketId(String bucketId) {
        lastBucketId = bucketId;
    }

    public void setSource(ContentUtil.MediaItem newSource) {
        source = newSource;
    }

    public void setSortOrder(AppEnums.SortOrder order) {
        this.sortOrder = order;
    }

    public void setSelectedIndex(int idx) {
        this.selectedIndex = idx;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNetworkAvailable(boolean available) {
        networkAvailable = available;
    }

    public void setPageList(List pages) {
        pageList = pages;
    }

    public void setContentList(List list) {
        contentList = list;
    }
}
