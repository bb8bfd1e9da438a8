package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import app.ble.BleAccess;
import app.util.Prefs;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import projector.ProjectorBle;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

/**
 * The phone around the app in the job tests: the projector stand-in on the air (ProjectorBle) and
 * on loopback HTTP, BleService bound as the host binds it, the permissions granted.
 * Tests using it run with {@code @Config(shadows = {ShadowProjectorAdapter.class,
 * ShadowProjectorDevice.class, ShadowProjectorGatt.class})}.
 */
public final class Phone implements AutoCloseable {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ProjectorState projector = new ProjectorState();
    public final ProjectorHttpFace http;
    private ActivityController<MainActivity> home;

    public Phone() throws Exception {
        // A fresh process: the app's in-memory BLE cache and device history start empty.
        run(() -> {
            BleAccess.reset(app);
            return null;
        });
        ProjectorBle.start(projector);
        http = ProjectorHttpFace.start(projector);
        bindBleService(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The host's part: bindService to BleService hands over its binder (Robolectric gives none). */
    public static void bindBleService(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));
    }

    /** The state after a finished setup: paired with the stand-in, its address saved. */
    public Phone paired() throws Exception {
        BleConnection connection = BleConnector.connectNearest(app);
        run(() -> {
            connection.getPairingIfs().pair(app, "Test phone");
            return null;
        });
        Prefs.putString(app, "BleCache.BleAddress", new Gson().toJson(new BleDevice(projector.address, projector.name)));
        Prefs.putBoolean(app, "oobe_finished", true);
        return this;
    }

    /** The phone on a WPA2 Wi-Fi network. */
    public void onWifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MainActivity started as after setup, the main looper run for a while. */
    public MainActivity startHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(2000);
        return home.get();
    }

    /** The screen MainActivity shows. */
    public Fragment shown() {
        return home.get().getSupportFragmentManager().findFragmentById(R.id.root_fragment);
    }

    /** Ends the phone's part as the app's process would end: service unbound, link and caches dropped. */
    @Override
    public void close() throws Exception {
        if (home != null) home.pause().stop().destroy();
        BleService.stopService(app);
        run(() -> {
            BleAccess.reset(app);
            return null;
        });
        ProjectorBle.stopAll();
        http.stop();
    }

    /** Runs a blocking call off the main thread while the main looper runs, as on a phone. */
    public static <T> T run(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    /** Lets the main looper and the app's threads run for a while. */
    public static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Whether the view is laid out inside its window at a nonzero size, where a user can tap it. */
    public static boolean onScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        return view.getWidth() > 0 && view.getHeight() > 0 && at[0] >= 0 && at[1] >= 0
                && at[0] + view.getWidth() <= window.getWidth() && at[1] + view.getHeight() <= window.getHeight();
    }

    /** Runs until the condition holds, at most the given time; returns whether it holds. */
    public static boolean await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call() && System.currentTimeMillis() < end) {
            runFor(100);
        }
        return condition.call();
    }
}
