package app.util;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;

/**
 * The projector's address on the LAN and this phone's own network. The projector reports its
 * host over BLE (end point); it is saved bare ("192.0.2.10") and handed out in the
 * "http://host" form that DeviceController, ContentsPlayer, PosterCoordinator and the Row*API
 * clients take (they append the port and the API paths themselves).
 */
public abstract class DeviceAddressStore {

    /**
     * The same key is shown as the device IP on the debug settings screen.
     */
    private static final String KEY_ADDRESS = "lspxp1_address";

    /**
     * Port of the phone's own media server (HttpServerService).
     */
    private static final int MEDIA_SERVER_PORT = 8080;

    public interface AddressCallback {
        void onResult(String ip, boolean isSuccess);
    }

    /**
     * Saves the projector host. Null or an empty string forgets it.
     */
    public static void saveAddress(Context context, String host) {
        if (TextUtils.isEmpty(host)) {
            Prefs.removePref(context, KEY_ADDRESS);
        } else {
            Prefs.putString(context, KEY_ADDRESS, host.trim());
        }
    }

    public static boolean hasDeviceAddress(Context context) {
        return !TextUtils.isEmpty(Prefs.getString2(context, KEY_ADDRESS, null));
    }

    /**
     * @return "http://host" of the saved projector, or null when none is saved
     */
    public static String getDeviceAddress(Context context) {
        String host = Prefs.getString2(context, KEY_ADDRESS, null);
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return "http://" + host;
    }

    /**
     * Asks the connected projector for its end point over BLE on a worker thread. A valid host is
     * saved and passed on; otherwise the callback (may be null) gets null and false.
     */
    public static void requestAddress(final Context context, final AddressCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EndPoint ep = BleConnector.getIpNoException(context);
                boolean success = ep != null && ep.isValid();
                if (success) {
                    saveAddress(context, ep.host);
                }
                if (callback != null) {
                    callback.onResult(success ? ep.host : null, success);
                }
            }
        }).start();
    }

    /**
     * When no address is saved (first start, or it was cleared), fetches it again from the
     * projector in the background.
     */
    public static void restoreDeviceAddress(Context context) {
        if (!hasDeviceAddress(context)) {
            requestAddress(context.getApplicationContext(), null);
        }
    }

    /**
     * Whether the saved projector answers within timeoutMs.
     */
    public static boolean isReachable(Context context, int timeoutMs) {
        return hasDeviceAddress(context) && isReachable(getDeviceAddress(context), timeoutMs);
    }

    /**
     * Opens (and closes) a TCP connection to the address: a URL ("http://host", "https://host/..")
     * on its port or the scheme's default, or a bare host on port 80.
     */
    public static boolean isReachable(String address, int timeoutMs) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        Socket socket = new Socket();
        try {
            String host = address;
            int port = 80;
            if (address.contains("://")) {
                URL url = new URL(address);
                host = url.getHost();
                port = url.getPort() >= 0 ? url.getPort() : url.getDefaultPort();
            }
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } finally {
            IoUtils.closeQuietly(socket);
        }
    }

    /**
     * Whether the address (bare host or "http://host") is a valid IPv4 address in this phone's
     * Wi-Fi subnet, so that it can be reached over the LAN. This machine itself always counts.
     */
    public static boolean isHostOnSameNetwork(Context context, String address) {
        String host = toHost(address);
        if (!EndPoint.isValid(new EndPoint(host, ""))) {
            return false;
        }
        int target;
        try {
            InetAddress inet = InetAddress.getByName(host);
            if (inet.isLoopbackAddress()) {
                return true;
            }
            byte[] b = inet.getAddress();
            if (b.length != 4) {
                return false;
            }
            // DhcpInfo holds addresses with the first octet in the lowest byte.
            target = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        } catch (IOException e) {
            return false;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
        if (dhcp == null || dhcp.ipAddress == 0) {
            return false;
        }
        // Without a reported netmask a /24 network is assumed.
        int mask = dhcp.netmask != 0 ? dhcp.netmask : 0x00ffffff;
        return (dhcp.ipAddress & mask) == (target & mask);
    }

    /**
     * SSID of the Wi-Fi network this phone is on, without quotes; "" when it is not known.
     */
    public static String getStoredSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        return info.getSSID().replace("\"", "");
    }

    /**
     * This phone's IPv4 address on Wi-Fi, or null without one.
     */
    public static String getMyAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    /**
     * Base URL of this phone's media server as the projector reaches it
     * ("http://phone-ip:8080"); paths "/content/<type>/<id>" follow.
     */
    public static String getBaseUrl(Context context) {
        return "http://" + getMyAddress(context) + ":" + MEDIA_SERVER_PORT;
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    private static String toHost(String address) {
        if (address == null || !address.contains("://")) {
            return address;
        }
        try {
            return new URL(address).getHost();
        } catch (IOException e) {
            return null;
        }
    }
}
