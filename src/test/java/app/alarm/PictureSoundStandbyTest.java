/*
 * Drives the picture quality, sound and on-standby settings screens through ScreenHost. Each test
 * taps its way there and then checks two things: the field the projector state recorded, and the
 * switch or checkbox the screen shows. Most taps wait a fixed time for the app's command to reach
 * the projector. The timer test instead polls with Phone.await for up to 60 s, because the time
 * editor first reads the projector's timers. It decodes the stored timers with timerOf.
 */
package app.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import app.settings.ScreenHost;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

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
import start.Phone;

/** Picture quality, sound and on-standby screens, reached from home's settings icon. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class PictureSoundStandbyTest {
    // One host per test instance; JUnit builds a new instance for each test, so projector state
    // never carries over.
    private final ScreenHost host = new ScreenHost();

    @Before
    public void setUp() throws Exception {
        // Every test starts on the settings screen, so its first click targets a settings link.
        host.start().openSettings();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    // Casts the shown view to CompoundButton, so the id must name a switch, checkbox or radio
    // button, or the cast throws ClassCastException.
    private boolean checked(int id) {
        return ((CompoundButton) host.view(id)).isChecked();
    }

    @Test
    public void xLoudSwitchTurnsItOn() throws Exception {
        // click returns the host, so taps chain; each waits 3000 ms before the next.
        host.click(R.id.link_setting_sound, 3000).click(R.id.layout_xloud, 3000);
        // The projector field shows the command arrived, and the switch below shows the screen
        // reflects it.
        assertTrue(host.projector.xloud);
        assertTrue(checked(R.id.switch_xloud));
    }

    @Test
    public void pictureModeIsChosen() throws Exception {
        host.click(R.id.link_setting_screen_quality, 3000);
        // Preset 1 is the mode the screen shows checked before any tap.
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
        // Only index 1 of the projector's autoSleep array is checked; it drops to 0 once the
        // suspend switch is turned off.
        assertEquals(0, host.projector.autoSleep[1]);
        assertFalse(checked(R.id.switch_auto_laser_suspend));
    }

    @Test
    public void customModeIsResetAndSavedOnLeaving() throws Exception {
        // Set before the screen opens, so the slider must show the value read from the projector,
        // not a default.
        host.projector.saturation = 70;
        host.click(R.id.link_setting_screen_quality, 3000).click(R.id.button_setting_custom1, 4000);
        assertEquals(0x10, host.projector.pictureMode);
        OffsetSeekBar saturation = (OffsetSeekBar) host.view(R.id.slider_saturation);
        // toRangeValue maps the bar's raw progress into the slider's range; the raw progress
        // itself is not compared.
        assertEquals(70, saturation.toRangeValue(saturation.getProgress()));
        host.click(R.id.button_reset, 4000);
        // Reset moves the slider to 50 at once, but the projector still holds 70 until the screen
        // is left.
        assertEquals(50, saturation.toRangeValue(saturation.getProgress()));
        host.back(4000);
        // Element 0 of the values stored for mode 0x10 holds saturation; it reaching 50 shows
        // leaving the screen sent the reset value.
        assertEquals(50, host.projector.customPictures.get(0x10)[0]);
    }

    /** The time of day the projector keeps for its timers of that tag, or null without one. */
    private String timerOf(String tag) {
        // Iterates the timers while holding the projector object's monitor, so code locking the
        // same object cannot change the map mid-loop.
        synchronized (host.projector) {
            for (JsonObject timer : host.projector.timers.values()) {
                // Skips timers with no tag or another tag; the first match in the map's iteration
                // order wins.
                if (!timer.has("tag") || !tag.equals(timer.get("tag").getAsString())) continue;
                // The app writes the local wall clock as seconds in UTC.
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Seconds become milliseconds before formatting. For example, time 27000 gives
                // 27,000,000 ms, which prints as 07:30 in UTC.
                return format.format(new Date(timer.get("time").getAsLong() * 1000));
            }
        }
        return null;
    }

    /** Opens the time editor from its row, switches the timer on and picks the time. */
    private void setTimer(int row, int hour, int minute) throws Exception {
        // No fixed wait here; the await below polls until the editor is ready.
        host.click(row, 0);
        // the time editor reads the projector's timers first
        assertTrue(Phone.await(() -> host.shown() instanceof AlarmTimeFragment
                && host.view(R.id.progress).getVisibility() != View.VISIBLE, 60000));
        // The switch is turned on before the time is picked. The caller then waits for the
        // projector's timer to show that time before going back.
        host.click(R.id.container_switch_auto_laser_picker, 0);
        TimePicker picker = (TimePicker) host.view(R.id.picker_auto_laser);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    @Test
    public void onAndOffTimersAreSetWithTheTimePicker() throws Exception {
        host.click(R.id.link_setting_on_standby, 0);
        // Each navigation waits for the expected fragment with a 60 s limit instead of a fixed
        // delay.
        assertTrue(Phone.await(() -> host.shown() instanceof SettingOnStandbyFragment, 60000));
        host.click(R.id.link_setting_auto_laser, 0);
        assertTrue(Phone.await(() -> host.shown() instanceof AutoLaserFragment, 60000));
        setTimer(R.id.layout_auto_laser_on_time, 7, 30);
        // Waits until the projector holds an on-timer reading 07:30, decoded by timerOf.
        assertTrue(Phone.await(() -> "07:30".equals(timerOf("timer_on")), 60000));
        host.back(0);
        assertTrue(Phone.await(() -> host.shown() instanceof AutoLaserFragment
                && host.text(R.id.text_auto_laser_on_time).equals("07:30"), 60000));
        setTimer(R.id.layout_auto_laser_off_time, 23, 15);
        assertTrue(Phone.await(() -> "23:15".equals(timerOf("timer_off")), 60000));
        host.back(0);
        assertTrue(Phone.await(() -> host.shown() instanceof AutoLaserFragment
                && host.text(R.id.text_auto_laser_off_time).equals("23:15"), 60000));
        // Checked again after the off-timer is set, so writing one timer must not overwrite the
        // other.
        assertEquals("07:30", timerOf("timer_on"));
    }
}
