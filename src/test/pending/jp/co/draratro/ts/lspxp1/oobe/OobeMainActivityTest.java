package jp.co.draratro.ts.lspxp1.oobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.time.Duration;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import projector.ProjectorBle;
import projector.ProjectorHttpFace;
import projector.ProjectorState;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class OobeMainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ProjectorState projector;
    private ProjectorHttpFace http;
    private OobeMainActivity oobe;

    @Before
    public void setUp() throws Exception {
        projector = new ProjectorState();
        ProjectorBle.start(projector);
        http = ProjectorHttpFace.start(projector);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = new Intent(app, OobeMainActivity.class).putExtra("OobeMainActivity.key_init", true);
        oobe = Robolectric.buildActivity(OobeMainActivity.class, intent).setup().get();
        runFor(500);
    }

    @After
    public void tearDown() throws Exception {
        Thread breaker = new Thread(BleConnector::breakCurrentConnection);
        breaker.start();
        while (breaker.isAlive()) {
            runFor(50);
        }
        ProjectorBle.stopAll();
        http.stop();
    }

    private static void runFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private Fragment shown() {
        return oobe.getSupportFragmentManager().findFragmentById(R.id.oobe_fragment_root);
    }

    /** Taps a footer button once it is enabled, as a user can only then. */
    private void press(int button, long millis) throws InterruptedException {
        View view = shown().getView().findViewById(button).findViewById(R.id.footer_button);
        for (int i = 0; i < 100 && !view.isEnabled(); i++) {
            runFor(100);
        }
        assertTrue(view.isEnabled());
        view.performClick();
        runFor(millis);
    }

    @Test
    public void setupWalksToPairingWithTheProjectorAndOnToItsWifi() throws Exception {
        assertTrue(shown() instanceof StartFragment);
        press(R.id.oobe_start_button, 300);
        assertTrue(String.valueOf(shown()), shown() instanceof EulaFragment);
        press(R.id.oobe_eula_agree_button, 300);
        assertTrue(String.valueOf(shown()), shown() instanceof ConnectionIntroFragment);
        press(R.id.oobe_next_button, 300);
        assertTrue(String.valueOf(shown()), shown() instanceof BluetoothPairingFragment);
        press(R.id.bt_connect_button, 500);
        assertTrue(String.valueOf(shown()), shown() instanceof WifiConnectFragment);
        assertEquals(1, projector.controllers.size());
    }
}
