package app.ble;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import app.ble.BleCommandDefs.BleCommandType;
import app.util.DeviceAddressStore;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import projector.ProjectorBle;
import projector.ProjectorState;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The BLE command layer (BleCommandHandler, BleCache, BleAccess) under a BLE fragment, against the stand-in projector. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class BleCommandLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ProjectorState projector;
    private Screen screen;

    /** A BLE screen recording what its hooks get. */
    public static class Screen extends BaseFragment {
        final List<String> seen = new ArrayList<>();

        @Override
        protected void onTopologyReceived(NetworkTopology topology, boolean fromCache, boolean pending, boolean fromSet) {
            seen.add(topology + (fromCache ? " cached" : "") + (fromSet ? " set" : ""));
        }

        @Override
        protected boolean onCommandError(BleCommandType command, BleError error) {
            seen.add(command + " " + error.code);
            return true;
        }
    }

    @Before
    public void select() throws Exception {
        projector = new ProjectorState();
        ProjectorBle.start(projector);
        // BleService binds to itself: Robolectric hands its binder over when told it
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BleService.class),
                Robolectric.buildService(BleService.class).get().onBind(null));
        BleCache.clearCache(context);
        BleCache.clearHistory(context);
        // the screens live in MainActivity, which holds the application loading while resumed
        ((AppGlobals) context).setLoading(true);
        run(() -> BleAccess.switchBle(context, new BleDevice(projector.address)));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        screen = new Screen();
        activity.getSupportFragmentManager().beginTransaction().add(screen, "screen").commitNow();
    }

    @After
    public void stopProjector() {
        BleService.stopService(context);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Lets the main looper run until the screen's hooks were called n times in all. */
    private List<String> awaitHooks(int n) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (screen.seen.size() < n && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return screen.seen;
    }

    @Test
    public void runsGetAndSetAndHandsResultsToTheScreen() throws Exception {
        screen.sendCommand(BleCommandType.SOC_TOPOLOGY_GET);
        screen.requestTopology(NetworkTopology.GuestMode);
        assertEquals(List.of("Home", "GuestMode set"), awaitHooks(2));
        assertEquals(NetworkTopology.GuestMode.value(), projector.topology);
        assertEquals(NetworkTopology.GuestMode, BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET));
    }

    @Test
    public void retriesAFailingCommandUpToItsRetryCount() throws Exception {
        int attempts = BleCommandType.SOC_TOPOLOGY_GET.getRetryCount();
        projector.lostCommands = attempts - 1;
        screen.sendCommand(BleCommandType.SOC_TOPOLOGY_GET);
        assertEquals(List.of("Home"), awaitHooks(1));

        projector.lostCommands = attempts + 2;
        screen.sendCommand(BleCommandType.SOC_TOPOLOGY_GET);
        assertEquals("SOC_TOPOLOGY_GET LOW_LAYER_UNKNOWN", awaitHooks(2).get(1));
        assertEquals(2, projector.lostCommands);
        // a failed topology read drops the cached topology
        assertNull(BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET));
    }

    @Test
    public void cachedValuesComeBackAfterARestart() throws Exception {
        screen.sendCommand(BleCommandType.SOC_TOPOLOGY_GET);
        screen.sendCommand(BleCommandType.PROJECTOR_VOLUME_GET);
        screen.sendCommand(BleCommandType.SOC_TOPOLOGY_GET);
        awaitHooks(2);
        BleCache.saveCache(context);
        BleCache.loadCache(context);

        // the volume is one of the readings never restored
        assertNull(BleCache.getValue(BleCommandType.PROJECTOR_VOLUME_GET));
        projector.topology = NetworkTopology.GuestMode.value();
        screen.sendCommand(BleCommandType.SOC_TOPOLOGY_GET, true);
        assertEquals(List.of("Home", "Home", "Home cached", "GuestMode"), awaitHooks(4));
    }

    @Test
    public void switchesTheSelectedDevice() throws Exception {
        ProjectorState other = new ProjectorState();
        other.address = "F8:00:00:00:00:02";
        other.endpointHost = "127.0.0.2";
        ProjectorBle.start(other);
        BleCache.putValue(BleCommandType.SOC_TOPOLOGY_GET, NetworkTopology.Home);

        BleDevice selected = run(() -> BleAccess.switchBle(context, new BleDevice(other.address)));

        assertEquals(other.address, selected.getAddress());
        assertEquals(selected, BleAccess.getSelectedDevice(context));
        assertEquals(other.address, BleConnector.getCurrentConnection().getDevice().getAddress());
        assertEquals("http://127.0.0.2", DeviceAddressStore.getDeviceAddress(context));
        // the values read from the other projector are gone
        assertNull(BleCache.getValue(BleCommandType.SOC_TOPOLOGY_GET));
        assertArrayEquals(new BleDevice[]{selected, new BleDevice(projector.address)}, BleCache.getHistory());
    }
}
