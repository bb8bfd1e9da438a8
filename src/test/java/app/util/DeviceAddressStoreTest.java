package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.draratro.ts.lspxsdk.DeviceController;
import projector.ProjectorHttpFace;
import projector.ProjectorState;

@RunWith(RobolectricTestRunner.class)
public class DeviceAddressStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProjectorState projector = new ProjectorState();
    private ProjectorHttpFace face;

    @After
    public void tearDown() {
        // face stays null if start threw, hence the check before stopping it.
        DeviceController.clear();
        if (face != null) face.stop();
    }

    @Test
    public void theSavedHostIsTheAddressDeviceControllerReachesAndClearingItLeavesNone() throws Exception {
        face = ProjectorHttpFace.start(projector);
        projector.name = "Living room";
        // Saved as the projector reports it over BLE: a bare host (of this machine, under the stand-in).
        DeviceAddressStore.saveAddress(context, projector.endpointHost);

        assertEquals("Living room", DeviceController.connect(DeviceAddressStore.getDeviceAddress(context)).getName());

        // An empty value counts as clearing: afterwards no address is reported and the getter
        // returns null.
        DeviceAddressStore.saveAddress(context, "");
        assertFalse(DeviceAddressStore.hasDeviceAddress(context));
        assertNull(DeviceAddressStore.getDeviceAddress(context));
    }
}
