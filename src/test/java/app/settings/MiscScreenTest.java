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

/** The misc screen (reset), reached from home's settings icon. */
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
        host.projector.staSsid = "Home";
        host.start().openSettings().click(R.id.link_setting_misc, 3000).click(R.id.layout_lspxp1_reset, 500).confirm(3000);
        assertNull(host.projector.staSsid);
        // the setup starts again 10 s later
        Thread.sleep(8000);
        ScreenHost.runFor(1000);
        Intent next = shadowOf(host.main).getNextStartedActivity();
        assertEquals(OobeMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("OobeMainActivity.key_init", false));
    }
}
