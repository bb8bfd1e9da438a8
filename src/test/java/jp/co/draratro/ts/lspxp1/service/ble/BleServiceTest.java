/*
 * Tests BleService's notification and the IBleServiceListener binder interface. The first test
 * starts the enabled service with an update intent that carries power on. It reads notification
 * 1001 for the projector name and its first action's PendingIntent, which must target BleService
 * with action.POWER_OFF and the device address. Sending action.ACTION_CLOSE must then remove the
 * notification. The second test wraps a listener stub in a Binder that only forwards transactions,
 * so calls through asInterface's result go out as Parcels and come back.
 */
package jp.co.draratro.ts.lspxp1.service.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    /** An intent as the system hands it over: its action is not the literal the code compares. */
    private static Intent delivered(Context context, String action) {
        // The explicit component is BleService itself, as an intent delivered to that service
        // would carry.
        Intent intent = new Intent(context, BleService.class);
        // The StringBuilder round trip gives a String equal to the action but a distinct object,
        // so matching it needs equals rather than ==.
        intent.setAction(new StringBuilder(action).toString());
        // The address must come back in the power-off action's intent, and the name must come back
        // as the notification title.
        intent.putExtra("address", "F8:00:00:00:00:01");
        intent.putExtra("name", "Projector");
        return intent;
    }

    @Test
    public void notificationShowsTheProjectorAndSendsItsActionsBack() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is marked enabled before it is created and given commands.
        BleService.setServiceEnabled(app, true);
        ServiceController<BleService> service = Robolectric.buildService(BleService.class).create();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent update = delivered(app, "action.ACTION_UPDATE_NO_CONNECTION");
        update.putExtra("power", true);
        // Each command gets its own start id: 1 here, 2 for the close below.
        service.withIntent(update).startCommand(0, 1);
        Notification shown = shadowOf(manager).getNotification(1001);
        assertEquals("Projector", shown.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent reads the Intent wrapped inside the action's PendingIntent, so its
        // action, extras and component can be checked.
        Intent powerOff = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        assertEquals("action.POWER_OFF", powerOff.getAction());
        assertEquals("F8:00:00:00:00:01", powerOff.getStringExtra("address"));
        assertEquals(BleService.class.getName(), powerOff.getComponent().getClassName());

        service.withIntent(delivered(app, "action.ACTION_CLOSE")).startCommand(0, 2);
        assertNull(shadowOf(manager).getNotification(1001));
    }

    /** The service calls the app's listener from its own process: through the proxy, over the listener's binder. */
    @Test
    public void listenerCallsCrossTheBinderAndComeBack() throws Exception {
        // A final array, so the anonymous listener can record the three values for the assertion
        // after the call.
        int[] device = new int[3];
        IBleServiceListener.BleServiceListenerStub listener = new IBleServiceListener.BleServiceListenerStub() {
            @Override public void updateDevice(int volume, int max, int min) { device[0] = volume; device[1] = max; device[2] = min; }
            @Override public void setVolume(int topologyValue) { }
            @Override public void notifyPower(boolean screen) { }
            @Override public void notifyWeatherUpdateInterval() { }
            // Returns the negation of its argument, so the two calls below get different answers
            // and both the argument and the reply must travel correctly.
            @Override public boolean tryLockConnection(boolean skipWarmup) { return !skipWarmup; }
            @Override public void unlockConnection() { }
        };
        // The listener's binder as another process sees it: no local interface, each call handed on.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return listener.transact(code, data, reply, flags);
            }
        };
        IBleServiceListener proxy = IBleServiceListener.BleServiceListenerStub.asInterface(remote);
        // false must come back as true and true as false. A proxy that dropped the argument or the
        // reply would return the same value for both calls.
        assertTrue(proxy.tryLockConnection(false));
        assertFalse(proxy.tryLockConnection(true));
        // 41, 100 and 0 must arrive in this order as volume, max and min after being written to
        // and read from a Parcel.
        proxy.updateDevice(41, 100, 0);
        assertArrayEquals(new int[]{41, 100, 0}, device);
    }
}
