package app.ble.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import app.base.BaseFragment;
import app.settings.ScreenHost;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.FakeProjector;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

/** The network settings screens, reached from home's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class NetworkScreenTest {
    private final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() throws Exception {
        host.start().openSettings().click(R.id.link_setting_network, 3000);
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private EditText nameEdit() {
        return (EditText) host.view(R.id.settings_ble_name).findViewById(R.id.edit_text);
    }

    @Test
    public void deviceNameIsRenamedOnLeaving() throws Exception {
        assertEquals("Projector", host.text(R.id.text_network_device_name));
        host.click(R.id.button_network_device_name, 3000);
        assertEquals("Projector", nameEdit().getText().toString());
        nameEdit().setText("Living-room");
        host.back(4000);
        assertEquals("Living-room", host.projector.name);
        assertEquals("Living-room", host.text(R.id.text_network_device_name));
    }

    @Test
    public void invalidNameShowsTheInlineErrorAndIsNotTaken() throws Exception {
        host.click(R.id.button_network_device_name, 3000);
        nameEdit().append("!");
        // shown at once, for 5 s
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Projector", nameEdit().getText().toString());
        assertEquals(View.VISIBLE, host.view(R.id.text_error).getVisibility());
        assertTrue(host.text(R.id.text_error).length() > 0);
    }

    @Test
    public void wpsPinScreenShowsTheProjectorsPin() throws Exception {
        ((BaseFragment) host.shown()).replaceFragment(new WpsPinFragment());
        ScreenHost.runFor(3000);
        host.click(R.id.wps_button_start, 4000);
        assertTrue(host.projector.wpsPin != null);
        assertEquals(host.projector.wpsPin, host.text(R.id.wps_text_pin));
        // the user ends the waiting session
        host.click(R.id.wps_button_cancel, 2000);
    }

    @Test
    public void pinAccessLimitIsSwitchedOn() throws Exception {
        host.click(R.id.button_network_ble_access_limit, 3000);
        assertTrue(host.projector.pinRequired);
        assertTrue(((CompoundButton) host.view(R.id.switch_network_ble_access_limit)).isChecked());
    }

    /** The view whose tag is the paired phone with that id, in the shown list. */
    private static View row(View view, int id) {
        if (view.getTag() instanceof BlePairingDevice && ((BlePairingDevice) view.getTag()).id == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void phoneAllowedToAccessIsDeniedThenDeleted() throws Exception {
        host.projector.controllers.add(new FakeProjector.Controller(9, "Other phone"));
        host.click(R.id.button_network_access_device_list, 4000);
        row(host.shown().getView(), 9).performClick();
        ScreenHost.runFor(3000);
        host.click(R.id.checkbox_access_disable, 3000);
        assertFalse(host.projector.findController(9).enabled);
        host.click(R.id.button_access_delete, 4000);
        assertNull(host.projector.findController(9));
        assertTrue(host.shown() instanceof PairedDeviceListFragment);
        assertNull(row(host.shown().getView(), 9));
    }
}
