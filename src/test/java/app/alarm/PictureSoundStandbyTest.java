package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import app.settings.ScreenHost;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.OffsetSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

/** Picture quality, sound and on-standby screens, reached from home's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class PictureSoundStandbyTest {
    private final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() throws Exception {
        host.start().openSettings();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private boolean checked(int id) {
        return ((CompoundButton) host.view(id)).isChecked();
    }

    @Test
    public void xLoudSwitchTurnsItOn() throws Exception {
        host.click(R.id.link_setting_sound, 3000).click(R.id.layout_xloud, 3000);
        assertTrue(host.projector.xloud);
        assertTrue(checked(R.id.switch_xloud));
    }

    @Test
    public void pictureModeIsChosen() throws Exception {
        host.click(R.id.link_setting_screen_quality, 3000);
        assertTrue(checked(R.id.checkbox_preset1));
        host.click(R.id.checkbox_preset3, 3000);
        assertEquals(0x02, host.projector.pictureMode);
        assertTrue(checked(R.id.checkbox_preset3));
    }

    @Test
    public void posterModeOnStandbyIsSet() throws Exception {
        host.click(R.id.link_setting_on_standby, 3000).click(R.id.setting_on_mode, 3000);
        assertTrue(checked(R.id.radio_button_mode_resume));
        host.click(R.id.radio_button_poster, 3000);
        assertTrue(host.projector.posterResume);
        assertTrue(checked(R.id.radio_button_poster));
    }

    @Test
    public void autoOffOnSuspendIsTurnedOff() throws Exception {
        host.click(R.id.link_setting_on_standby, 3000).click(R.id.link_setting_auto_laser, 3000);
        assertTrue(checked(R.id.switch_auto_laser_suspend));
        host.click(R.id.layout_auto_laser_suspend, 3000);
        assertEquals(0, host.projector.autoSleep[1]);
        assertFalse(checked(R.id.switch_auto_laser_suspend));
    }

    @Test
    public void customModeIsResetAndSavedOnLeaving() throws Exception {
        host.projector.saturation = 70;
        host.click(R.id.link_setting_screen_quality, 3000).click(R.id.button_setting_custom1, 4000);
        assertEquals(0x10, host.projector.pictureMode);
        OffsetSeekBar saturation = (OffsetSeekBar) host.view(R.id.slider_saturation);
        assertEquals(70, saturation.toRangeValue(saturation.getProgress()));
        host.click(R.id.button_reset, 4000);
        assertEquals(50, saturation.toRangeValue(saturation.getProgress()));
        host.back(4000);
        assertEquals(50, host.projector.customPictures.get(0x10)[0]);
    }
}
