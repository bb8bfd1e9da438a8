/*
 * Tracks Wi-Fi state in two ways: a broadcast receiver forwards connect and disconnect events to
 * named ReachabilityListener objects, and a one-shot scan reports the current SSID with whether
 * its network is secured. The state receiver is registered when the first listener is added and
 * unregistered when the last is removed, both under lock. startMonitoring answers at once from
 * existing scan results. Otherwise it stores a ScanCallback and starts a scan whose receiver
 * delivers once and unregisters itself. A cached reachable flag is kept in Prefs and refreshed by
 * checkReachability.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public abstract class WifiMonitor {

    private static final BroadcastReceiver stateReceiver;

    private static final BroadcastReceiver scanReceiver;

    private static final Object lock;

    /**
     * Listeners keyed by name; adding an existing name replaces its listener.
     */
    private static Map listeners;

    /**
     * Pending scan callback; a later startMonitoring call replaces it and the scan receiver clears
     * it after delivering.
     */
    private static ScanCallback callback;

    public static class WifiStatus {
        private final String ssid;
        private final boolean connected;

        /**
         * connected receives the result of isConnectedSecured, so isConnected reports whether the
         * matching network is secured.
         */
        private WifiStatus(String ssid2, boolean connected2) {
            ssid = ssid2;
            connected = connected2;
        }

        public String getSsid() {
            return ssid;
        }

        public boolean isConnected() {
            return connected;
        }
    }

    public interface ReachabilityListener {
        void onReachabilityChanged(boolean z);
    }

    public interface ScanCallback {
        void onResult(WifiStatus wifiStatus);
    }

    /**
     * Checked in the order WEP, PSK, EAP, so the first match wins; "[WPA2-PSK-CCMP][ESS]" gives 2,
     * and an open network gives 0.
     */
    private static int getSecurityType(ScanResult scanResult) {
        if (scanResult.capabilities.contains("WEP")) {
            return 1;
        }
        if (scanResult.capabilities.contains("PSK")) {
            return 2;
        }
        if (scanResult.capabilities.contains("EAP")) {
            return 3;
        }
        return 0;
    }

    static {
        lock = new Object();
        listeners = new HashMap();
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.compareTo("android.net.wifi.STATE_CHANGE") != 0) {
                    return;
                }
                NetworkInfo nInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                if (!nInfo.getTypeName().equals("WIFI")) {
                    return;
                }
                // CONNECTING is skipped; every other Wi-Fi state is reported, true only for
                // CONNECTED.
                if (nInfo.getState() == NetworkInfo.State.CONNECTING) {
                    return;
                }
                notifyReachability(nInfo.getState() == NetworkInfo.State.CONNECTED);
            }
        };
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
                String ssid = getCurrentSsid(wifiManager);
                boolean secured = isConnectedSecured(context, wifiManager, ssid);
                if (callback != null) {
                    // Android returns "<unknown ssid>" when the name cannot be read; callers get
                    // an empty string instead.
                    if ("<unknown ssid>".equals(ssid)) {
                        ssid = "";
                    }
                    callback.onResult(new WifiStatus(ssid, secured));
                }
                callback = null;
                // Swallowing the exception keeps an already unregistered receiver from failing the
                // broadcast.
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                }
            }
        };
    }

    private static void registerStateReceiver(Context context) {
        if (context == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.STATE_CHANGE");
        context.registerReceiver(stateReceiver, filter);
    }

    public static boolean isReachable(Context context) {
        return Prefs.getBoolean2(context, "KEY_CACHE_REACHABLE", true);
    }

    /**
     * Without location permission an empty list is returned, which startMonitoring treats as
     * needing a new scan.
     */
    public static List getScanResults(Context context, WifiManager wm) {
        if (!PermissionUtil.hasLocationPermission(context)) {
            return Collections.emptyList();
        }
        List scanList = wm.getScanResults();
        if (scanList == null) {
            return Collections.emptyList();
        }
        return scanList;
    }

    private static String getCurrentSsid(WifiManager wm) {
        if (wm != null) {
            // getSSID wraps UTF-8 names in double quotes, so "\"HomeNet\"" becomes HomeNet.
            return wm.getConnectionInfo().getSSID().replace("\"", "");
        }
        return null;
    }

    /**
     * Returns null for a null context and also when a scan was started; in the second case the
     * status arrives only through cb. With existing scan results the status is returned directly,
     * and cb stays stored without being called.
     */
    public static WifiStatus startMonitoring(Context context, ScanCallback cb) {
        if (context == null) {
            return null;
        }
        callback = cb;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        if (getScanResults(context, wifiManager).isEmpty()) {
            context.registerReceiver(scanReceiver, new IntentFilter("android.net.wifi.SCAN_RESULTS"));
            wifiManager.startScan();
            return null;
        }
        String ssid = getCurrentSsid(wifiManager);
        return new WifiStatus(ssid, isConnectedSecured(context, wifiManager, ssid));
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        if (cm == null) {
            return false;
        }
        NetworkInfo activeInfo = cm.getActiveNetworkInfo();
        // Type 1 is ConnectivityManager.TYPE_WIFI, so a connected mobile network gives false.
        if (activeInfo == null || activeInfo.getType() != 1 || !activeInfo.isConnected()) {
            return false;
        }
        return true;
    }

    private static boolean isConnectedSecured(Context context, WifiManager wifiManager, String ssid) {
        if (wifiManager == null) {
            return false;
        }
        // The first scan result whose SSID matches decides; no match gives false.
        for (ScanResult scanResult : (List<ScanResult>) getScanResults(context, wifiManager)) {
            if (MessageFormatter.isSameSsid(ssid, scanResult.SSID)) {
                return isSecured(scanResult);
            }
        }
        return false;
    }

    private static boolean isSecured(ScanResult scanResult) {
        return getSecurityType(scanResult) != 0;
    }

    private static void notifyReachability(boolean isReachable) {
        synchronized (lock) {
            for (Map.Entry entry : (Set<Map.Entry>) listeners.entrySet()) {
                ((ReachabilityListener) entry.getValue()).onReachabilityChanged(isReachable);
            }
        }
    }

    private static void unregisterStateReceiver(Context context) {
        context.unregisterReceiver(stateReceiver);
    }

    public static void removeListener(Context context, String name) {
        synchronized (lock) {
            listeners.remove(name);
            if (listeners.size() == 0) {
                unregisterStateReceiver(context);
            }
        }
    }

    public static void setReachable(Context context, boolean isReachable) {
        Prefs.putBoolean(context, "KEY_CACHE_REACHABLE", isReachable);
    }

    /**
     * The receiver is registered only when moving from zero listeners, using the context passed
     * with that first listener.
     */
    public static void addListener(Context context, String name, ReachabilityListener listener) {
        synchronized (lock) {
            int size = listeners.size();
            listeners.put(name, listener);
            if (size == 0) {
                registerStateReceiver(context);
            }
        }
    }

    /**
     * Runs on a new thread pool so the caller does not wait for the checks; the result is only
     * stored, not sent to listeners.
     */
    public static void checkReachability(final Context context) {
        Executors.newCachedThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                setReachable(context, NetworkUtil.isConnected(context) && DeviceAddressStore.isReachable(context, 3000));
            }
        });
    }
}
