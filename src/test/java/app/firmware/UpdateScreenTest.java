package app.firmware;

import static org.junit.Assert.assertEquals;

import app.settings.ScreenHost;
import java.util.Random;
import app.util.Prefs;

import jp.co.draratro.lspx001.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import updateserver.UpdateServer;

/** The update screens, reached from home's settings icon, against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class UpdateScreenTest {
    private final ScreenHost host = new ScreenHost();
    private UpdateServer server;
    private final byte[] firmware = new byte[20000];

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(firmware);
        server = new UpdateServer("3.2.0", firmware, "Terms of the firmware");
        Prefs.putString(host.app, SystemUpdateChecker.KEY_SERVER_URL, server.getInfoUrl());
        host.start().openSettings();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
        server.close();
    }

    @Test
    public void checkFindsTheNewerVersion() throws Exception {
        host.click(R.id.link_setting_update, 3000).click(R.id.button_update, 6000);
        assertEquals("3.1.0", host.text(R.id.text_update_current_version));
        assertEquals("3.2.0", host.text(R.id.text_update_next_version));
        assertEquals(host.main.getString(R.string.setting_info_update_available), host.text(R.id.text_update_message));
    }
}
