package app.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import app.ble.BleAccess;
import app.settings.ScreenHost;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ProjectorBle;
import projector.ProjectorState;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

/** The projector list, reached from home's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class DeviceListScreenTest {
    private final ScreenHost host = new ScreenHost();
    private final ProjectorState other = new ProjectorState();

    @Before
    public void setUp() throws Exception {
        other.address = "F8:00:00:00:00:02";
        other.name = "Bedroom";
        ProjectorBle.start(other);
        // The history order sets the list order: the host's projector is at row 0 and the second
        // one at row 1, which the switch test taps.
        host.history = new BleDevice[]{new BleDevice(host.projector.address, host.projector.name), new BleDevice(other.address, other.name)};
        host.start().openSettings().click(R.id.link_setting_select, 4000);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void listsTheProjectorsAndSwitchesToAnother() throws Exception {
        ListView list = (ListView) host.view(R.id.listview);
        assertEquals(2, list.getCount());
        list.performItemClick(list, 1, 1);
        ScreenHost.runFor(6000);
        assertEquals(other.address, BleAccess.getSelectedDevice(host.app).getAddress());
        assertEquals(other.address, BleConnector.getCurrentConnection().getDevice().getAddress());
        assertFalse(other.controllers.isEmpty());
    }

    @Test
    public void addOpensTheSetup() throws Exception {
        ((Toolbar) host.view(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_item_device_add, 0);
        ScreenHost.runFor(3000);
        Intent next = shadowOf(host.main).getNextStartedActivity();
        assertEquals(OobeMainActivity.class.getName(), next.getComponent().getClassName());
        // With a default of true, the extra must be present and false, unlike the true that the
        // misc screen's reset sends.
        assertFalse(next.getBooleanExtra("OobeMainActivity.key_init", true));
    }
}
