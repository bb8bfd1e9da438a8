package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ble.AutoDisconnectTimer;
import app.ble.BleCache;
import app.util.DeviceAddressStore;
import app.util.Prefs;
import hdmi.HdmiConnectionManager;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import projector.ProjectorBle;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

/** Shared test setup: the phone on Wi-Fi with the projector stand-in saved as its device. */
public final class PhoneWithProjector implements AutoCloseable {
    public final Context context = RuntimeEnvironment.getApplication();
    public final ProjectorState projector = new ProjectorState();
    public final ProjectorHttpFace face;
    private ActivityController<MainActivity> main;
    public final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

    public PhoneWithProjector() {
        try {
            face = ProjectorHttpFace.start(projector);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        DeviceAddressStore.saveAddress(context, projector.endpointHost);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The projector's web API, as the app opens it. */
    public PosterCoordinator coordinator() {
        return PosterCoordinator.connect(face.address(), true);
    }

    /** Puts a small picture into the projector's poster store; returns its content id. */
    public String upload(String tag) throws IOException {
        File file = File.createTempFile("poster", ".png");
        return coordinator().addContentFixPriority(file, "image/png", null, tag).id;
    }

    /** Lets the main looper run until the condition holds (at most 5 s). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * MainActivity on home, as after setup: the projector paired over BLE (the test class runs with
     * the projector's Bluetooth shadows) and saved as the app saves it.
     */
    public MainActivity openMain() throws Exception {
        ProjectorBle.start(projector);
        BleConnection connection = BleConnector.connectNearest(context);
        Thread pairing = new Thread(() -> {
            try {
                connection.getPairingIfs().pair(context, "Test phone");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        pairing.start();
        await(() -> !pairing.isAlive());
        Prefs.putString(context, "BleCache.BleAddress", new Gson().toJson(new BleDevice(projector.address, projector.name)));
        Prefs.putBoolean(context, "oobe_finished", true);
        Prefs.putLong(context, "last_update_log_time", System.currentTimeMillis());
        Application app = (Application) context;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(2000);
        return main.get();
    }

    /** The screen MainActivity shows. */
    public Fragment shown() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.root_fragment);
    }

    /** Taps a view of the shown screen, then lets the app work for the given time. */
    public View click(int id, long millis) throws InterruptedException {
        View view = shown().getView().findViewById(id);
        assertTrue(shown() + " has no " + context.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        runFor(millis);
        return view;
    }

    /** Answers the dialog on top with its positive button. */
    public static void agree() throws InterruptedException {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(500);
    }

    public void back(long millis) throws InterruptedException {
        main.get().onBackPressed();
        runFor(millis);
    }

    /** Lets the main looper and the app's workers run for the given time. */
    public static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * What ends with the app's process: its timer, its command threads (commands still queued there
     * would run over the next test's link), the values cached in memory and the HDMI monitor bound to
     * the first activity (its command handler would see this test's app as not loading and drop the
     * BLE link after each command).
     */
    public static void endProcess(Context context) {
        AutoDisconnectTimer.getInstance().stop();
        List<Thread> workers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().equals("behind_the_scenes")) {
                ((HandlerThread) thread).quit();
                workers.add(thread);
            }
        }
        try {
            Field entries = AutoDisconnectTimer.class.getDeclaredField("entries");
            entries.setAccessible(true);
            ((List<?>) entries.get(AutoDisconnectTimer.getInstance())).clear();
            Field hdmi = HdmiConnectionManager.class.getDeclaredField("instance");
            hdmi.setAccessible(true);
            hdmi.set(null, null);
            for (int i = 0; i < 600 && workers.stream().anyMatch(Thread::isAlive); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        BleCache.clearCache(context);
    }

    @Override
    public void close() {
        if (main != null) {
            main.pause().stop().destroy();
            endProcess(context);
            BleConnector.breakCurrentConnection();
            ProjectorBle.stopAll();
        }
        PosterCoordinator.clear();
        face.stop();
    }
}
