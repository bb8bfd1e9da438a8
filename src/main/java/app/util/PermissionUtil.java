package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks. Callers pick the media permission by API level themselves
 * (READ_MEDIA_* from API 33, READ_EXTERNAL_STORAGE below).
 */
public abstract class PermissionUtil {

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasImagePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_MEDIA_IMAGES);
    }

    public static boolean hasVideoPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_MEDIA_VIDEO);
    }

    public static boolean hasAudioPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_MEDIA_AUDIO);
    }

    /**
     * Fine location: Wi-Fi scan results and Bluetooth pairing need it; coarse alone is not enough.
     */
    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Both Bluetooth permissions of Android 12 (connect and scan).
     */
    public static boolean hasBluetoothPermissions(Context context) {
        return isGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
                && isGranted(context, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Notifications need a runtime grant only from Android 13.
     */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }
}
