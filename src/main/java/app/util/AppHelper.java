/*
 * Static helpers for the app's screens: opening links, reading app and product strings, steering
 * internet traffic while Wi-Fi is held by a device link, and caching the connected device's
 * package version and region. Version and region are read from the device, over a direct
 * connection or BLE, and kept in preferences. The version checks, getVersionInfo, the region query
 * and getRegion3 then read only that cache, so they see a missing value until a refresh succeeds.
 * Help, FAQ and accessibility URLs get a region query, and language tag, privacy policy and EULA
 * file name come from the default locale.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import app.ble.BleAccess;
import app.log.Logger;
import util.VersionUtils;

public abstract class AppHelper {

    /**
     * Open an URL in the browser.
     */
    public static void openUrl(Activity activity, String url) {
        // A finishing or null activity is skipped, and a missing handler for the link is
        // swallowed, so the call never fails on either.
        if ((activity != null) && !activity.isFinishing()) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Releases the application's wake lock; a null activity or an Application that is not
     * AppGlobals throws inside the try and is swallowed.
     */
    public static void resumeAppServices(Activity activity) {
        try {
            ((AppGlobals) activity.getApplication()).releaseWakeLock();
        } catch (Exception ignored) {
        }
    }

    /**
     * Acquires the application's wake lock, with the same swallowed failures as resumeAppServices.
     */
    public static void stopAppServices(Activity activity) {
        try {
            ((AppGlobals) activity.getApplication()).acquireWakeLock();
        } catch (Exception ignored) {
        }
    }

    // APP NAME //

    public static String getAppName(Context context) {
        return (context == null) ? "" : context.getString(R.string.app_name);
    }

    public static String getAppNameDisplay(Context context) {
        return (context == null) ? "" : context.getString(R.string.app_name_disp);
    }

    public static String getProductName(Context ctx) {
        return (ctx == null) ? "" : ctx.getString(R.string.name_product);
    }

    /**
     * There is no null check here: a null context throws inside the try and, like a missing
     * package, yields "".
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getWirelessHdmiName(Context context) {
        return (context == null) ? "" : context.getString(R.string.name_wireless_hdmi);

    }

    /**
     * How far the wireless HDMI unit may be from the projector, as shown to the user.
     */
    public static String getDistanceText(Context context) {
        return (context == null) ? "" : context.getString(R.string.wireless_hdmi_distance);
    }

    // NETWORK BINDING //

    /**
     * Set while the phone's Wi-Fi is taken by a link to the projector (Miracast, Wi-Fi Direct), so
     * that internet requests must go over a network that reaches the internet.
     */
    private static boolean networkBinding = false;

    /**
     * Only the static flag changes; traffic is rerouted only when applyNetworkBinding runs next,
     * so callers must call it after this.
     */
    public static void setNetworkBinding(Context context, boolean bind) {
        networkBinding = bind;
    }

    /**
     * Binds this process to a validated internet network while the binding is set, and releases
     * any binding otherwise. Runs before requests to the update and distribution servers.
     */
    public static void applyNetworkBinding(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        // Target stays null when binding is off or no network is both internet-capable and
        // validated; binding to null clears any process binding and restores the default network.
        Network target = null;
        if (networkBinding) {
            // The first matching network in the list order returned by getAllNetworks is taken.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    target = network;
                    break;
                }
            }
        }
        // API 23 and later use bindProcessToNetwork; older releases use the static
        // setProcessDefaultNetwork, and both accept null to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cm.bindProcessToNetwork(target);
        } else {
            ConnectivityManager.setProcessDefaultNetwork(target);
        }
    }

    // VERSION INFO //

    public static boolean isAtLeastVersion2(Context context) {
        // A missing cached version turns into false, so every "at least" check fails until a
        // version has been fetched.
        try {
            return isVersionAtLeast(context, "2.0.0");
        } catch (VersionUtils.VersionFormatException e) {
            return false;
        }
    }

    public static boolean isAtLeastVersion1710(Context context) {
        try {
            return isVersionAtLeast(context, "1.7.10");
        } catch (VersionUtils.VersionFormatException e) {
            return false;
        }
    }

    public static boolean isAtLeastVersion3(Context context) {
        try {
            return isVersionAtLeast(context, "3.0.0");
        } catch (VersionUtils.VersionFormatException e) {
            return false;
        }
    }

    public static boolean isAtLeastVersion31(Context context) {
        try {
            return isVersionAtLeast(context, "3.1");
        } catch (VersionUtils.VersionFormatException e) {
            return false;
        }
    }

    public static boolean isVersionAtLeast(Context context, String version) throws VersionUtils.VersionFormatException {
        // Reads the value stored by refreshVersionFromDevice or fetchVersion; null, empty or
        // "0.0.0" throws instead of comparing.
        String current = Prefs.getString2(context, "lspxp1_version", null);
        if (!isValidVersion(current)) {
            throw new VersionUtils.VersionFormatException("Current version is not cached.");
        }
        return VersionUtils.isVersionAtLeast(current, version);
    }

    private static boolean isValidVersion(String version) {
        // TextUtils.isEmpty also covers null, so null, "" and "0.0.0" are all treated as no
        // version.
        return !TextUtils.isEmpty(version) && !"0.0.0".equals(version);
    }

    public static String getVersionInfo(Context context) {
        if (context == null) {
            return "version:null";
        }
        // Unlike isVersionAtLeast this does not validate the cache, so "0.0.0" is printed as is;
        // output looks like "Name[ver:1.0] / Product[ver:2.0.0]".
        String packageVer = Prefs.getString2(context, "lspxp1_version", "not yet get");
        return String.format("%s[ver:%s] / %s[ver:%s]", getAppName(context), getAppVersionName(context), getProductName(context), packageVer);
    }

    public static void refreshVersionDefault(Context context, boolean noCache) {
        refreshVersionFromDevice(context, noCache, null);
    }

    /**
     * All work happens on the calling thread; the callback fires only when a valid version is
     * found, and the cache is written first.
     */
    public static void refreshVersionFromDevice(Context context, boolean noCache, VersionCallback callback) {
        String version = null;

        try {
            String deviceAddress = DeviceAddressStore.getDeviceAddress(context);
            // The direct connection is tried only when an address is stored and port 3456 answers
            // the reachability check; any exception is logged and leaves version null.
            if (!MessageFormatter.isEmpty(deviceAddress) && DeviceAddressStore.isReachable(deviceAddress, 3456)) {
                DeviceController controller = DeviceController.connect(deviceAddress);
                version = controller.getPackageVersion();
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        if (isValidVersion(version)) {
            Prefs.putString(context, "lspxp1_version", version);
            Logger.debug("lspxp1 version: " + version);

            if (callback != null) {
                callback.onVersionReceived(version);
            }
        } else {
            // Fall back to asking the device over BLE
            if (noCache) {
                // Without noCache a failed direct query leaves the old cached value in place and
                // the callback never fires.
                fetchVersion(context, callback);
            }
        }
    }

    public static void fetchVersion(Context context, VersionCallback callback) {
        String version = null;
        try {
            // Only BleError is caught here, so other exceptions reach the caller, unlike
            // refreshVersionFromDevice, which catches everything.
            version = BleAccess.getConnection(context).getWebApiPassThroghtIfs().getVersion();
        } catch (BleError e) {
            // ignore
        }
        // An invalid reply writes nothing to the cache and skips the callback.
        if (isValidVersion(version)) {
            Prefs.putString(context, "lspxp1_version", version);
            Logger.debug("lspxp1 version: " + version);

            if (callback != null) {
                callback.onVersionReceived(version);
            }
        }
    }

    public static void cacheRegion(Context context) {
        try {
            // A null region leaves the cached region unchanged; any failure is logged rather than
            // thrown.
            Region region = BleAccess.getConnection(context).getDeviceIfs().getRegion();

            if (region != null) {
                Prefs.saveRegion(context, region);
                Logger.debug("lspxp1 region: " + region.code());
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    // Cached device region, else the region of the phone's country
    public static Region getRegion3(Context context) {
        Region region = Prefs.getRegion(context);
        if ((region == null) || (region == Region.Unknown)) {
            region = Region.fromCode(Locale.getDefault().getCountry());
            // Null from fromCode is normalized, so this method never returns null: with no cache
            // and an unmapped country the result is Region.Unknown.
            if ((region == null) || (region == Region.Unknown)) {
                region = Region.Unknown;
            }
        }
        return region;
    }

    // Region query // ------------------------------------------------------------------------------------------------

    private static String getRegionQuery(Context context) {
        // Get cached region code of LSPX-P1
        Region region = Prefs.getRegion(context);

        // Get region code from phone
        if ((region == null) || (region == Region.Unknown)) {
            // The two sources use different query keys: a cached region gives "?type=<code>",
            // while the phone's country gives, for example, "?region=FR"; an empty country adds no
            // query at all.
            String code = Locale.getDefault().getCountry();
            if (MessageFormatter.isEmpty(code)) {
                return "";
            }
            return String.format("?region=%s", code);
        }
        return String.format("?type=%s", region.code());
    }

    public static String getAccessibilityUrl(Context context) {
        if (context == null) {
            return "";
        }

        // The accessibility, help guide, localized and FAQ URLs are all built the same way: the
        // string resource, then the region query.
        StringBuilder sb = new StringBuilder(context.getString(R.string.accesibility_url));
        sb.append(getRegionQuery(context));
        return sb.toString();
    }

    public static String getHelpGuideUrl(Context context) {
        if (context == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(context.getString(R.string.help_guide_url));
        sb.append(getRegionQuery(context));
        return sb.toString();
    }

    public static String getLocalizedUrl(int resId, Context context) {
        if (context == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(context.getString(resId));
        sb.append(getRegionQuery(context));

        return sb.toString();
    }

    // for zh_XX
    public static String getLanguageTag() {
        Locale current = Locale.getDefault();
        final String language = current.getLanguage();
        final String country = current.getCountry();

        // English
        if ("en".equals(language)) {
            // An empty country falls to default, so plain "en" is returned; US, SG, MY and PH
            // yield "en-US".
            switch (country) {
                case "US":
                case "SG":
                case "MY":
                case "PH":
                    break;

                default:
                    return language;
            }
            return "en-US";
        } else if (!AppEnums.supportedLanguages.contains(language)) {
            // A language outside the supported list other than zh is returned as its bare code.
            if ("zh".equals(language)) {
                // On API 24 and later the locale's script is used, e.g. zh with script Hant gives
                // "zh-Hant"; older releases map by country: CN to zh-Hans, TW and HK to zh-Hant,
                // others to plain "zh".
                if (Build.VERSION.SDK_INT > 23) {
                    String script = current.getScript();
                    return language + "-" + script;
                } else {
                    switch (country) {
                        case "CN":
                            return "zh-Hans";
                        case "TW":
                        case "HK":
                            return "zh-Hant";
                        default:
                            return language;
                    }
                }
            } else {
                return language;
            }
        } else {
            return "en-US";
        }
    }

    public static String getPrivacyPolicyUrl(Context context) {
        if (context == null) {
            return "";
        }

        String code = Locale.getDefault().getCountry();
        String url = context.getString(R.string.new_privacy_policy_url_en);

        // Only the JP country picks the Japanese policy; every other country, including an empty
        // one, gets the English URL.
        if (!MessageFormatter.isEmpty(code) && code.equals("JP")) {
            url = context.getString(R.string.new_privacy_policy_url_jp);
        }
        return url;
    }

    public static String getFaqUrl(Context context) {
        if (context == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(context.getString(R.string.faq_url));
        sb.append(getRegionQuery(context));
        return sb.toString();

    }

    public static String getEulaFileName() {
        // AT and IE use the GB text, unlisted countries the INT text
        String eulaFilename = "eula_%s.txt";
        String country = Locale.getDefault().getCountry();

        // Example: DE gives "eula_DE.txt", IE gives "eula_GB.txt", and an empty country gives
        // "eula_INT.txt".
        switch (country) {
            case "JP":
            case "US":
            case "GB":
            case "FR":
            case "DE":
            case "ES":
            case "IT":
            case "BE":
            case "BG":
            case "CZ":
            case "DK":
            case "EE":
            case "FI":
            case "GR":
            case "HU":
            case "LU":
            case "NL":
            case "PL":
            case "PT":
            case "RO":
            case "SE":
            case "CH":
            case "NO":
            case "HK":
            case "TW":
            case "CN":
            case "KR":
            case "TH":
                break;

            case "AT":
            case "IE":
                country = "GB";
                break;
            default:
                country = "INT";
                break;
        }

        return String.format(eulaFilename, country);
    }

    // INTERFACE //

    public interface VersionCallback {
        /**
         * Called on the thread that ran the refresh or fetch, only with a version that passed
         * validation.
         */
        void onVersionReceived(String version);
    }
}
