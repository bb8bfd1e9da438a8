/*
 * Tests the projector settings screen. Its volume and keystone bars must show the projector's
 * values, and the plus and minus buttons must change those values on the projector, whether over
 * Wi-Fi or over BLE. A held plus key must stop stepping once focus moves away or the screen is
 * left. setUp gives the projector volume 35 and keystone 5. Each test starts the host itself, so
 * it can change host state such as wifi first.
 */
package app.projector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ble.BleCache;
import app.ble.BleCommandDefs.BleCommandType;
import app.settings.ScreenHost;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.OffsetSeekBar;

import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class SettingScreenTest {
    private final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() {
        host.projector.volume = 35;
        host.projector.keystone = 5;
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private int bar(int id) {
        // OffsetSeekBar.toRangeValue converts the bar's raw progress into the setting's own range,
        // so 35 is compared with the converted value.
        OffsetSeekBar bar = (OffsetSeekBar) host.view(id);
        return bar.toRangeValue(bar.getProgress());
    }

    @Test
    public void showsTheProjectorsValuesAndWritesChanges() throws Exception {
        host.start().openSettings();
        assertTrue(String.valueOf(host.shown()), host.shown() instanceof SettingFragment);
        assertEquals(35, bar(R.id.volume_control));
        assertEquals(5, bar(R.id.keystone_control));

        // One step each: volume goes from 35 to 36, and keystone from 5 to 4.
        host.click(R.id.volume_control_plus, 1500).click(R.id.keystone_control_minus, 1500);
        assertEquals(36, host.projector.volume);
        assertEquals(4, host.projector.keystone);
        assertEquals(36, bar(R.id.volume_control));
    }

    @Test
    public void volumeStepWithNothingCachedIsRefusedAsOverBle() throws Exception {
        host.start().openSettings();
        // Drops the cached volume after the screen has opened. The plus step then has no cached
        // value, and the projector must stay at 35.
        BleCache.removeValue(host.app, BleCommandType.PROJECTOR_VOLUME_GET);
        host.click(R.id.volume_control_plus, 3000);
        assertEquals(35, host.projector.volume);
    }

    @Test
    public void withoutWifiTheValuesGoOverBle() throws Exception {
        // Set before start, so the host runs without Wi-Fi from the beginning.
        host.wifi = false;
        host.start().openSettings();
        assertEquals(35, bar(R.id.volume_control));
        host.click(R.id.volume_control_plus, 3000);
        assertEquals(36, host.projector.volume);
        assertEquals(36, bar(R.id.volume_control));
    }

    @Test
    public void aHeldStepStopsWhenFocusGoesToAnotherWindowOrTheScreenIsLeft() throws Exception {
        host.start().openSettings();
        View plus = host.view(R.id.volume_control_plus);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // A key-down with no key-up keeps the plus button held.
        plus.onKeyDown(KeyEvent.KEYCODE_ENTER, enter);
        ScreenHost.runFor(1500);
        // A dialog takes the window focus, so the key-up goes to it.
        plus.getRootView().dispatchWindowFocusChanged(false);
        int volume = host.projector.volume;
        // After 1500 ms held, the volume has risen more than one step above 35.
        assertTrue(String.valueOf(volume), volume > 36);
        ScreenHost.runFor(1500);
        // Once the window has lost focus, a further 1500 ms must leave the volume unchanged.
        assertEquals(volume, host.projector.volume);

        // Focus comes back and the key is held again, then back leaves the screen. From then on
        // the volume must stop changing too.
        plus.getRootView().dispatchWindowFocusChanged(true);
        plus.onKeyDown(KeyEvent.KEYCODE_ENTER, enter);
        ScreenHost.runFor(1000);
        host.back(1000);
        volume = host.projector.volume;
        ScreenHost.runFor(1500);
        assertEquals(volume, host.projector.volume);
    }
}
