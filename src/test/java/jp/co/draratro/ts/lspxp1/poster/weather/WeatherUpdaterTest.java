/*
 * Runs WeatherUpdater directly, with no screen, against a local projector HTTP face and a
 * WeatherServer. setUp starts both servers and stores the projector's host with
 * DeviceAddressStore. tearDown clears the static updater and the PosterCoordinator connection
 * before stopping the servers, so no later test inherits either one. One test expects no updater
 * without the stored agreement. The other uploads a poster, stores the agreement and a place key,
 * starts a check and polls the projector until a group lists that poster.
 */
package jp.co.draratro.ts.lspxp1.poster.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.util.DeviceAddressStore;
import app.util.Prefs;
import jp.co.draratro.ts.lspxsdk.PosterCoordinator;
import projector.ProjectorHttpFace;
import projector.ProjectorState;
import standin.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherUpdaterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ProjectorState projector = new ProjectorState();
    private final WeatherServer weather = new WeatherServer();
    private ProjectorHttpFace face;

    @Before
    public void setUp() throws Exception {
        weather.start();
        face = ProjectorHttpFace.start(projector);
        DeviceAddressStore.saveAddress(context, projector.endpointHost);
    }

    @After
    public void tearDown() {
        // The updater is held in a static field; nulling it makes the next test's createUpdater
        // start again from the stored settings.
        WeatherUpdater.instance = null;
        PosterCoordinator.clear();
        face.stop();
        weather.stop();
    }

    /**
     * Matches the id with its surrounding quotes, so an id of "7" does not count as shown inside a
     * group that lists "17".
     */
    private boolean weatherGroupShows(String contentId) {
        for (JsonObject group : projector.groups.values()) {
            if (group.has("contents") && group.get("contents").toString().contains("\"" + contentId + "\"")) return true;
        }
        return false;
    }

    @Test
    public void withoutTheAgreementNoUpdaterIsMade() {
        // No Prefs are written in this test, so accuweather_legal_agreed is unset and
        // createUpdater must return null.
        assertNull(WeatherUpdater.createUpdater(context));
    }

    @Test
    public void storedPlacePushesItsWeatherPosterToTheProjector() throws Exception {
        File showers = File.createTempFile("weather", ".png");
        // Uploads an empty temp PNG under the title weather_0007 through a fresh PosterCoordinator
        // connection; the returned id is what a projector group must come to list.
        String showersId = PosterCoordinator.connect(face.address(), true)
                .addContentFixPriority(showers, "image/png", null, "weather_0007").id;
        Prefs.putBoolean(context, "accuweather_legal_agreed", true);
        // Osaka: weather icon 12 (showers), poster code 7.
        Prefs.putString(context, "latest_weather_location_key", "106770");
        // The check runs in the background; the loop below waits for its result rather than
        // asserting at once.
        WeatherUpdater.createUpdater(context).checkUpdate(true);

        // Tries at most 500 rounds, each of which idles the main looper so work posted to it runs,
        // then sleeps 10 ms. The limit is about five seconds plus idle time.
        for (int i = 0; i < 500 && !weatherGroupShows(showersId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(weatherGroupShows(showersId));
        assertEquals(12, Prefs.getInt2(context, "latest_weather_number", -1));
    }
}
