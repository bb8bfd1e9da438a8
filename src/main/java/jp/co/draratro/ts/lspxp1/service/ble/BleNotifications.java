/*
 * Builds, posts and removes the single ongoing notification for a projector's heartbeat state.
 * buildNotification picks its buttons from the power flag and the topology. action wraps each
 * button as a PendingIntent that starts BleService with the action name, the device's address and
 * name, and a volume step. showNotification posts under a fixed id, so each new state replaces the
 * shown notification in place, and cancelNotification removes it by the same id.
 */
package jp.co.draratro.ts.lspxp1.service.ble;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import app.notification.NotificationHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;

/**
 * The controller notification of BleService (id 1001, channel "controller"). Its buttons send the
 * power, volume and mode actions back to BleService for the projector it shows.
 */
public abstract class BleNotifications {

	private static final int NOTIFICATION_ID = 1001;

	public static Notification buildNotification(final Context context, final BleService.HeartBeatState state) {
		// Channels are set up before the builder names the "controller" channel.
		NotificationHelper.createNotificationChannels(context);
		String text = context.getString(state.power ? R.string.notification_state_on : R.string.notification_state_off);
		// The title is the device name and the text the on or off state; ongoing keeps the user
		// from swiping it away.
		NotificationCompat.Builder builder = NotificationHelper.createNotificationBuilder(context, "controller", state.device.getName(), text)
				.setOngoing(true);
		// With power on there are four buttons: power off, a mode switch, volume down (step -1)
		// and volume up (step +1). With power off there is only power on, and every non-volume
		// action carries a step of 0.
		if (state.power) {
			builder.addAction(0, context.getString(R.string.notification_power_off), action(context, state, "action.POWER_OFF", 0, 1));
			// The mode button leads away from the current topology: WirelessHdmi offers home mode,
			// and any other topology offers HDMI.
			if (state.topology == NetworkTopology.WirelessHdmi) {
				builder.addAction(0, context.getString(R.string.notification_mode_home), action(context, state, "action.MODE_HOME", 0, 2));
			} else {
				builder.addAction(0, context.getString(R.string.name_hdmi), action(context, state, "action.MODE_HDMI", 0, 3));
			}
			builder.addAction(0, context.getString(R.string.notification_volume_down), action(context, state, "action.VOLUME_DOWN", -1, 4));
			builder.addAction(0, context.getString(R.string.notification_volume_up), action(context, state, "action.VOLUME_UP", 1, 5));
		} else {
			builder.addAction(0, context.getString(R.string.notification_power_on), action(context, state, "action.POWER_ON", 0, 6));
		}
		return builder.build();
	}

	public static void showNotification(final Context context, final BleService.HeartBeatState state) {
		NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, buildNotification(context, state));
	}

	public static void cancelNotification(final Context context) {
		NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
	}

	/**
	 * The worker of BleService connects to the device named by the address and name extras; volume
	 * actions carry the step in "volume".
	 */
	private static PendingIntent action(final Context context, final BleService.HeartBeatState state, final String action, final int volume, final int requestCode) {
		Intent intent = new Intent(context, BleService.class);
		intent.setAction(action);
		intent.putExtra("address", state.device.getAddress());
		intent.putExtra("name", state.device.getName());
		intent.putExtra("volume", volume);
		// FLAG_UPDATE_CURRENT lets a rebuilt notification refresh the extras of the pending intent
		// with the same request code. Each button has its own code from 1 to 6, so their intents
		// stay apart.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// From API 31 a PendingIntent must declare its mutability.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return PendingIntent.getService(context, requestCode, intent, flags);
	}
}
