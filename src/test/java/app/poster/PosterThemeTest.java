/*
 * Uses PosterThemeController on a PhoneWithProjector activity in two ways. It changes the home
 * poster, and it reads back the projector's current poster. Each test checks both what the
 * projector holds and what the app saves as its current theme. Only the last test's Config lists
 * the projector shadows; that test opens MainActivity and its poster selection screen. tearDown
 * closes the shared phone after each test.
 */
package app.poster;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import android.support.v4.view.ViewPager;

import app.PhoneWithProjector;
import app.ble.BleCommandDefs.BleCommandType;
import app.poster2.PosterUtils;
import app.util.Prefs;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.ble.PosterThemeUtils.PosterType;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;

/** Applying posters and reading the projector's current one (PosterThemeController, web path). */
@RunWith(RobolectricTestRunner.class)
public class PosterThemeTest {
    private final PhoneWithProjector phone = new PhoneWithProjector();
    /**
     * Built from the phone field above, which Java initialises first because fields are
     * initialised in declaration order.
     */
    private final PosterThemeController controller = new PosterThemeController(phone.activity);

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void clockWeatherAndAmbientPostersAreShownOnTheProjector() throws Exception {
        controller.changeHome(new PosterItem("c", PosterType.Analog2));
        // An Analog2 clock poster must leave the projector on poster 8.
        assertEquals(8, phone.projector.poster);

        // upload returns the name that the selected group's contents are compared with below.
        String rain = phone.upload("weather_0007");
        // Saved before changeHome, so that a weather number is already stored when the weather
        // poster is chosen.
        Prefs.putInt(phone.context, "latest_weather_number", 12);
        controller.changeHome(new PosterItem("w", PosterType.Weather));
        assertEquals(11, phone.projector.poster);
        // The selected group must hold exactly the one uploaded name, written as a one-element
        // JSON array.
        assertEquals("[\"" + rain + "\"]", phone.projector.groups.get(phone.projector.selectedGroup()).get("contents").toString());

        controller.changeHome(new PosterItem("a", PosterType.Ambient2));
        assertEquals(4, phone.projector.poster);
        // Besides projector poster 4, the ambient choice must be saved in the preferences as
        // ambient_4.
        assertEquals("ambient_4", PosterUtils.getCurrentThemeFromPreference(phone.activity));
    }

    @Test
    public void currentDistributedPosterIsReportedAsItIsSaved() throws Exception {
        // Sets up group 30001 on the projector with one uploaded photo, a title and a state, and
        // makes it current. All of this happens before the controller is asked anything.
        PosterCoordinator coordinator = phone.coordinator();
        String photo = phone.upload(null);
        coordinator.addImageContentToDistributedPosterGroup("30001", Collections.singletonList(photo));
        coordinator.updateDistributedPoster("30001", "Nature", "done");
        coordinator.changeDistributedPoster("30001");

        AtomicReference<String> reported = new AtomicReference<>();
        // Only onNotifyCurrentPoster matters here; the other callbacks stay empty.
        controller.setListener(new PosterThemeController.PosterThemeListener() {
            public void onNotifyPosterChanged() { }
            public void onNotifyPosterCount(String path, int count) { }
            public void onNotifyPosterTitle(String title, String slotId) { }
            public void onNotifyBleError(BleCommandType command, BleError error) { }
            public void onNotifyCurrentPoster(String theme) {
                reported.set(theme);
            }
        });
        controller.fetchCurrentTheme();
        // The answer arrives asynchronously, so the test waits until the listener has stored a
        // value.
        PhoneWithProjector.await(() -> reported.get() != null);
        // Group 30001 must be reported as Distributed001, and that same name must already be saved
        // as the current theme.
        assertEquals("Distributed001", reported.get());
        assertEquals(reported.get(), PosterUtils.getCurrentThemeFromPreference(phone.activity));
    }

    @Test
    @Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
    public void selectionScreenOpensOnTheTabOfTheProjectorsPoster() throws Exception {
        // Puts an Ambient3 poster on the projector before the saved theme is set to a clock. This
        // makes the two sources disagree.
        controller.changeHome(new PosterItem("a", PosterType.Ambient3));
        // The poster the app last saved is a clock (first tab); the projector shows an ambient one.
        Prefs.putString(phone.context, "current_theme", "AnalogClock1");
        MainActivity main = phone.openMain();
        // Home's poster card: "Change poster".
        main.findViewById(R.id.panel_view_poster).findViewById(R.id.panel_left_menu).performClick();
        // Gives the app 3000 ms to open the selection screen.
        PhoneWithProjector.runFor(3000);

        PosterMainFragment screen = (PosterMainFragment) phone.shown();
        // The pager opens on page 1, the second tab, following the projector's poster rather than
        // the saved clock.
        assertEquals(1, ((ViewPager) screen.getView().findViewById(R.id.poster_view_pager)).getCurrentItem());
        // Opening the screen also replaced the saved theme with the projector's, ambient_5.
        assertEquals("ambient_5", PosterUtils.getCurrentThemeFromPreference(phone.activity));
    }
}
