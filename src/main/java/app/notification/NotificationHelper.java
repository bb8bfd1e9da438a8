/*
 * Builds notifications that reopen MainActivity when tapped and registers two low-importance
 * notification channels on Android 8.0 and later. createNotificationChannels should run before
 * posting, since each builder names a channel id such as controller or firm_update, and on those
 * versions a notification only shows in a channel that already exists.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import android.support.v4.content.ContextCompat;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;

/**
 * 通知ヘルパー
 */
public abstract class NotificationHelper {

    /** Notification builder */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String channelId, String contentTitle, String contentText) {
        // Android 12 (API 31) and later require a PendingIntent to declare its mutability, so
        // FLAG_IMMUTABLE is set there and no flags are set below it.
        int pendingFlag = 0;
        if(Build.VERSION.SDK_INT >= 31) {
            pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same intent on each call, so every builder resolves to one
        // matching PendingIntent that brings up MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), pendingFlag);
        // setOnlyAlertOnce keeps repeated updates of a posted notification from sounding or
        // vibrating again.
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.primary_color))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true);
    }

    /** Notification manager */
    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Create notification channel */
    private static void createChannel(Context context, String channelId, String channelName) {
        // Channels exist only from API 26; older versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager == null) {
            return;
        }
        // Creating a channel whose id already exists only updates its name, so calling this on
        // every start does not duplicate channels; IMPORTANCE_LOW posts without sound.
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW));
    }

    /** Notification channels */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        createControllerChannel(context);
        createFirmUpdateChannel(context);
    }

    /** Controller notification channel */
    private static void createControllerChannel(Context context) {
        createChannel(context, "controller", context.getString(R.string.app_name));
    }

    /** FirmUpdate notification channel */
    private static void createFirmUpdateChannel(Context context) {
        createChannel(context, "firm_update", context.getString(R.string.setting_item_update_notification));
    }
}
