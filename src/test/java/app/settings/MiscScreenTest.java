package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.oobe.OobeMainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import start.Phone;

/** The misc screen (reset, wireless HDMI pairing), reached from home's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class MiscScreenTest {
    private final ScreenHost host = new ScreenHost();

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    @Test
    public void resetSettingsClearsTheProjectorAndRestartsSetup() throws Exception {
        // A saved station SSID gives the reset something to clear, and it must be null afterwards.
        host.projector.staSsid = "Home";
        host.start().openSettings().click(R.id.link_setting_misc, 3000).click(R.id.layout_lspxp1_reset, 500).confirm(3000);
        assertNull(host.projector.staSsid);
        // the setup starts again 10 s later
        assertTrue(Phone.await(() -> {
            // Peeks rather than takes, so the poll can repeat without consuming the intent read
            // below.
            Intent started = shadowOf(host.main).peekNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(OobeMainActivity.class.getName());
        }, 60000));
        Intent next = shadowOf(host.main).getNextStartedActivity();
        // With a default of false, the extra must be present and true.
        assertTrue(next.getBooleanExtra("OobeMainActivity.key_init", false));
    }

    @Test
    public void wirelessHdmiPairingJoinsTheTransmitter() throws Exception {
        host.projector.wirelessHdmiTransmitter = "HDMI-TX";
        host.start().openSettings().click(R.id.link_setting_misc, 1000).click(R.id.text_hdmi_paring, 1000).click(R.id.button_start, 500);
        // The result button's tag turning "OK" marks the pairing as finished.
        assertTrue(Phone.await(() -> "OK".equals(host.view(R.id.button).getTag()), 60000));
        // The test expects topology 0x30, wireless HDMI enabled and status 4 afterwards.
        assertEquals(0x30, host.projector.topology);
        assertTrue(host.projector.wirelessHdmiEnabled);
        assertEquals(4, host.projector.wirelessHdmiStatus);
        assertEquals(String.format(host.main.getString(R.string.setting_info_hdmi_connected), host.main.getString(R.string.name_wireless_hdmi)),
                host.text(R.id.text_paring_info));
        host.click(R.id.button, 1000);
        // The result's button leads to the reinitialize screen.
        assertTrue(String.valueOf(host.shown()), host.shown() instanceof ReinitializeFragment);
    }
}
