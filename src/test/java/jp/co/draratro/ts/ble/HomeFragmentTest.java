package jp.co.draratro.ts.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.util.Prefs;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import projector.ProjectorBle;
import projector.ProjectorHttpFace;
import projector.ProjectorState;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class HomeFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProjectorState projector;
    private ProjectorHttpFace http;

    @Before
    public void setUp() throws Exception {
        projector = new ProjectorState();
        ProjectorBle.start(projector);
        http = ProjectorHttpFace.start(projector);
        BleConnection connection = BleConnector.connectNearest(app);
        run(() -> {
            connection.getPairingIfs().pair(app, "Test phone");
            return null;
        });
        Prefs.putString(app, "BleCache.BleAddress", new Gson().toJson(new BleDevice(projector.address, projector.name)));
        Prefs.putBoolean(app, "oobe_finished", true);
        // Waking hours and system log were read a moment ago.
        Prefs.putLong(app, "last_update_log_time", System.currentTimeMillis());
        // Robolectric hands bindService no binder of its own: BleService's, as on a phone.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    @After
    public void tearDown() throws Exception {
        run(() -> {
            BleConnector.breakCurrentConnection();
            return null;
        });
        ProjectorBle.stopAll();
        http.stop();
    }

    private static <T> T run(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get();
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void homeShowsTheProjectorsBatteryAndPowersItOn() throws Exception {
        projector.chargeState = 0;
        projector.batteryLevel = 5;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        runFor(5000);
        String battery = ((TextView) main.findViewById(R.id.battery_percentage)).getText().toString();
        main.findViewById(R.id.home_power_base).performClick();
        runFor(3000);
        boolean powered = projector.powerOn;
        controller.pause().stop().destroy();
        assertEquals(main.getString(R.string.top_battery_low), battery);
        assertTrue(powered);
    }
}
