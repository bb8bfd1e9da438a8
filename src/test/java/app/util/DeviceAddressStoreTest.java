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
        DeviceController.clear();
        if (face != null) face.stop();
    }

    @Test
    public void theSavedHostIsTheAddressDeviceControllerReachesAndClearingItLeavesNone() throws Exception {
        face = ProjectorHttpFace.start(projector);
        projector.name = "Living room";
        // The projector reports its bare host over BLE; the stand-in runs on this machine.
        DeviceAddressStore.saveAddress(context, "127.0.0.1");

        assertEquals("Living room", DeviceController.connect(DeviceAddressStore.getDeviceAddress(context)).getName());

        DeviceAddressStore.saveAddress(context, "");
        assertFalse(DeviceAddressStore.hasDeviceAddress(context));
        assertNull(DeviceAddressStore.getDeviceAddress(context));
    }
}
