/*
 * Drives MainActivity's poster settings through PhoneWithProjector clicks and checks that each
 * chosen slideshow interval reaches the projector as a duration attribute in one of its poster
 * layouts. The second number of each click is a wait in milliseconds, and each interval is checked
 * only after back.
 */
package poster;

import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.PhoneWithProjector;
import app.poster2.PosterUtils;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums.RefreshInterval;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

/** Poster settings from MainActivity: the slideshow display interval, a preset and a custom one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class PosterSettingScreenTest {
    // A new phone for each test instance, closed in tearDown.
    private final PhoneWithProjector phone = new PhoneWithProjector();

    @After
    public void tearDown() {
        phone.close();
    }

    /** The projector's poster layouts, where the slideshow interval is written. */
    private boolean layoutsSay(String attribute) {
        // True when any layout, decoded as UTF-8, contains the attribute text.
        return phone.projector.layouts.values().stream().anyMatch(l -> new String(l.data, StandardCharsets.UTF_8).contains(attribute));
    }

    @Test
    public void presetAndCustomIntervalsReachTheProjector() throws Exception {
        phone.openMain();
        phone.click(R.id.setting_icon, 3000);
        phone.click(R.id.link_setting_poster, 3000);
        phone.click(R.id.setting_playback_interval, 1000);
        // The Minute_5 preset is expected as 300000 ms, which is five minutes.
        phone.click(PosterUtils.getItemId(RefreshInterval.Minute_5), 500);
        phone.back(3000);
        assertTrue(layoutsSay("duration=\"300000\""));

        phone.click(R.id.setting_playback_interval, 1000);
        // The custom interval is entered through the three number pickers below: 0 hours, 1 minute
        // and 30 seconds.
        phone.click(R.id.radiobutton_custom_setting, 1000);
        ((NumberPicker) phone.shown().getView().findViewById(R.id.poster_slideshow_custum_interval_hour)).setValue(0);
        ((NumberPicker) phone.shown().getView().findViewById(R.id.poster_slideshow_custum_interval_minute)).setValue(1);
        ((NumberPicker) phone.shown().getView().findViewById(R.id.poster_slideshow_custum_interval_second)).setValue(30);
        phone.click(R.id.poster_slideshow_custom_setting, 1000);
        phone.back(3000);
        // 0 h + 1 min + 30 s gives 0 + 60000 + 30000 = 90000 ms.
        assertTrue(layoutsSay("duration=\"90000\""));
    }
}
