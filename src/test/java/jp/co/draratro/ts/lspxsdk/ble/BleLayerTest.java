package jp.co.draratro.ts.lspxsdk.ble;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BatteryLevel;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureParameters;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import projector.FakeProjector;
import projector.ProjectorBle;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The BLE layer as the app calls it, against the stand-in projector over Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class BleLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FakeProjector projector;

    @Before
    public void startProjector() {
        projector = new FakeProjector();
        ProjectorBle.start(projector);
    }

    @After
    public void stopProjector() {
        BleConnector.breakCurrentConnection();
        ProjectorBle.stopAll();
    }

    /** Runs a call on a worker, as the app does, while the main looper delivers broadcasts. */
    private static <T> T run(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    private BleConnection paired() throws Exception {
        BleConnection connection = BleConnector.connectNearest(context);
        run(() -> {
            connection.getPairingIfs().pair(context, "Test phone");
            return null;
        });
        return connection;
    }

    private static BleError.BleErrorCode errorOf(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (BleError e) {
            return e.code;
        }
        fail("no BleError");
        return null;
    }

    @Test
    public void findsNearestProjectorAndPairs() throws Exception {
        FakeProjector far = new FakeProjector();
        far.address = "F8:00:00:00:00:02";
        far.name = "Far";
        far.rssi = -65;
        ProjectorBle.start(far);
        projector.rssi = -40;

        BleConnection connection = paired();

        assertEquals(projector.address, connection.getDevice().getAddress());
        assertEquals("Test phone", projector.controllers.get(0).name);
        assertTrue(far.controllers.isEmpty());
        assertEquals("Test phone", connection.getPairingIfs().getMyName());
        assertEquals(1, connection.getPairingIfs().getPairedControllers().length);
    }

    @Test
    public void setsPowerAndVolume() throws Exception {
        BleConnection connection = paired();
        assertTrue(connection.getDeviceIfs().setPower(true));
        assertTrue(projector.powerOn);
        assertTrue(connection.getDeviceIfs().getPower());
        // the volume range is 0..100: a larger value is written as 100
        assertEquals(100, connection.getProjectorIfs().setVolume(150).value);
        assertEquals(100, projector.volume);
        projector.volume = 35;
        assertEquals(35, connection.getProjectorIfs().getVolume().value);
    }

    @Test
    public void readsBatteryAndRegion() throws Exception {
        projector.batteryLevel = 42;
        projector.chargeState = 2;
        projector.region = "US";
        BleConnection connection = paired();
        BatteryLevel battery = connection.getDeviceIfs().getBatteryLevel();
        assertEquals(42, battery.level.value);
        assertEquals(BatteryLevel.BatteryState.Full, battery.state);
        assertEquals(Region.USA, connection.getDeviceIfs().getRegion());
    }

    @Test
    public void tunesPicture() throws Exception {
        projector.pictureRanges[3] = 80;
        BleConnection connection = paired();
        assertEquals(80, connection.getPictureTuneIfs().setBrightness(90).value);
        assertEquals(80, projector.brightness);
        projector.contrast = 33;
        PictureParameters all = connection.getPictureTuneIfs().getAllParams();
        assertEquals(80, all.brightness.value);
        assertEquals(80, all.brightness.max);
        assertEquals(33, all.contrast.value);
    }

    @Test
    public void setsPoster() throws Exception {
        BleConnection connection = paired();
        assertEquals(PosterTheme.V10.Window, connection.getPosterIfs().setPoster(PosterTheme.V10.Window));
        assertEquals(PosterTheme.V10.Window.value(), projector.poster);
        projector.poster = PosterTheme.V10.Day.value();
        assertEquals(PosterTheme.V10.Day, connection.getPosterIfs().getPoster());
    }

    @Test
    public void readsWifiStatusAndEndPoint() throws Exception {
        projector.staSsid = "Home";
        projector.staIp = "10.0.0.7";
        projector.endpointPort = 18080;
        BleConnection connection = paired();
        WifiConnection wifi = connection.getDeviceIfs().getWifiStatus();
        assertTrue(wifi.isConnected());
        assertEquals("Home", wifi.ssid);
        assertEquals("127.0.0.1", BleConnector.getIp(context).host);
        assertEquals("18080", BleConnector.getIp(context).port);
    }

    @Test
    public void passesWebApiThrough() throws Exception {
        projector.name = "A projector with a name long enough to need more than one chunk of the reply";
        BleConnection connection = paired();
        connection.getWebApiPassThroghtIfs().setLanguage("en_US");
        assertEquals("en_US", projector.language);
        assertEquals(projector.name, connection.getWebApiPassThroghtIfs().getSettingsGeneral().name);
    }

    @Test
    public void disconnectsAndConnectsAgain() throws Exception {
        BleConnection connection = paired();
        connection.disconnect();
        assertFalse(BleConnector.isConnected());
        assertEquals(BleError.BleErrorCode.NOT_CONNECTED, errorOf(() -> connection.getDeviceIfs().getPower()));
        assertTrue(connection.autoConnect());
        assertFalse(connection.getDeviceIfs().getPower());
    }

    @Test
    public void findsNoProjectorOutOfRange() throws Exception {
        projector.inRange = false;
        assertEquals(BleError.BleErrorCode.NOT_FOUND, errorOf(() -> BleConnector.connectNearest(context)));
    }

    @Test
    public void refusedControllerIsDeniedAccess() throws Exception {
        BleConnection connection = paired();
        projector.controllers.get(0).enabled = false;
        assertEquals(BleError.BleErrorCode.ACCESS_DENIED, errorOf(() -> connection.getDeviceIfs().getPower()));
        assertEquals(BleError.BleErrorCode.ACCESS_DENIED, errorOf(() -> connection.getWebApiPassThroghtIfs().getSettingsGeneral()));
    }

    @Test
    public void connectTimesOutAndAbortCancels() throws Exception {
        projector.inRange = false;
        assertEquals(BleError.BleErrorCode.TIMEOUT_INTERNAL,
                errorOf(() -> BleConnector.connect(context, projector.address, false)));
        projector.inRange = true;
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            BleConnector.abort();
        }).start();
        assertEquals(BleError.BleErrorCode.CANCELED, errorOf(() -> BleConnector.connectNearest(context)));
    }
}
