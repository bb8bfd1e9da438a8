package app.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import app.ble.AutoDisconnectTimer;
import app.util.DeviceAddressStore;
import app.util.Prefs;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import projector.ProjectorBle;
import projector.ProjectorHttpFace;
import projector.ProjectorState;
import start.Phone;

/**
 * Shared setup of the settings screen tests: the projector stand-in (BLE and HTTP), paired and saved
 * as the app saves it after setup, and MainActivity opened on home. Tests use it with
 * {@code @Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})}.
 */
public class ScreenHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ProjectorState projector = new ProjectorState();
    public ProjectorHttpFace http;
    public ActivityController<MainActivity> controller;
    public MainActivity main;
    /** The phone on the projector's Wi-Fi: the app talks HTTP to it; else BLE only. */
    public boolean wifi = true;

    /** Projectors used before, as the app keeps them (most recent first, the stand-in's first). */
    public BleDevice[] history = {};

    public ScreenHost start() throws Exception {
        projector.packageVersion = "3.1.0";
        ProjectorBle.start(projector);
        http = ProjectorHttpFace.start(projector);
        BleConnection connection = BleConnector.connectNearest(app);
        run(() -> {
            connection.getPairingIfs().pair(app, "Test phone");
            return null;
        });
        Prefs.putString(app, "BleCache.BleAddress", new Gson().toJson(new BleDevice(projector.address, projector.name)));
        Prefs.putString(app, "BleCache.BleHistory", new Gson().toJson(history));
        DeviceAddressStore.saveAddress(app, projector.endpointHost);
        Prefs.putBoolean(app, "oobe_finished", true);
        Prefs.putLong(app, "last_update_log_time", System.currentTimeMillis());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));
        if (wifi) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        runFor(2000);
        return this;
    }

    public void stop() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        // The activity's own disconnect runs on a thread of its own: let it end first.
        runFor(1500);
        AutoDisconnectTimer.getInstance().stop();
        // The command handlers' threads of this activity's screens: the next test's must not meet them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread) ((HandlerThread) thread).quit();
        }
        // The support library keeps the first application's job scheduler per service: later tests need their own.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        run(() -> {
            BleConnector.breakCurrentConnection();
            return null;
        });
        ProjectorBle.stopAll();
        http.stop();
    }

    /** Home's settings icon: the settings screen. */
    public ScreenHost openSettings() throws Exception {
        return click(R.id.setting_icon, 3000);
    }

    public ScreenHost back(long millis) throws Exception {
        main.onBackPressed();
        runFor(millis);
        return this;
    }

    /** Answers the dialog shown last with its positive button. */
    public ScreenHost confirm(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(millis);
        return this;
    }

    /** Taps a view of the shown screens and lets the app work for a while. */
    public ScreenHost click(int id, long millis) throws Exception {
        View view = view(id);
        if (view == null) throw new AssertionError("no view " + main.getResources().getResourceEntryName(id) + " on " + shown());
        // A hold-down button answers the accessibility click only.
        if (!view.performClick()) view.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null);
        runFor(millis);
        return this;
    }

    public View view(int id) {
        return shown().getView().findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.root_fragment);
    }

    public static <T> T run(Callable<T> call) throws Exception {
        return Phone.run(call);
    }

    /** Lets the main looper and the app's workers run for the given time. */
    public static void runFor(long millis) throws InterruptedException {
        Phone.runFor(millis);
    }
}
