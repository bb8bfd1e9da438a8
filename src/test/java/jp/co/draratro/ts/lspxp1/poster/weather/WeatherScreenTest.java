/*
 * Drives the weather poster through the main activity, with the projector reached through shadowed
 * Bluetooth classes and a local WeatherServer answering the weather requests. The first test
 * grants location, opens the poster list from the poster panel's left menu and taps the weather
 * poster. It then asks for an update, accepts two agreements and feeds a GPS fix. It checks the
 * label and the stored weather number, then leaves, taps again and checks the projector's poster
 * and group contents. The second test stores the agreement, a place key and an old update time, so
 * opening the main screen alone pushes the weather content.
 */
package jp.co.draratro.ts.lspxp1.poster.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.PhoneWithProjector;
import app.poster.ThemePosterListFragment;
import app.util.Prefs;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import projector.ShadowProjectorAdapter;
import projector.ShadowProjectorDevice;
import projector.ShadowProjectorGatt;
import standin.WeatherServer;

/** Weather from MainActivity: agreements, location, the stand-in's conditions shown and pushed as the poster code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowProjectorAdapter.class, ShadowProjectorDevice.class, ShadowProjectorGatt.class})
public class WeatherScreenTest {
    // JUnit builds a new test instance for each test method, so each test gets its own phone and
    // weather server.
    private final PhoneWithProjector phone = new PhoneWithProjector();
    private final WeatherServer weather = new WeatherServer();

    @After
    public void tearDown() {
        // Runs after every test, even after a failed assertion, so both the phone and the weather
        // server are released before the next test starts.
        phone.close();
        weather.stop();
    }

    /** Taps the weather poster in the first tab of the poster selection screen. */
    private void tapWeatherPoster() throws InterruptedException {
        // Clicks row 0 of every ThemePosterListFragment among the shown fragment's children. If
        // none is attached, nothing is clicked and only the wait below runs.
        for (Fragment tab : phone.shown().getChildFragmentManager().getFragments()) {
            if (tab instanceof ThemePosterListFragment) {
                ListView list = tab.getView().findViewById(R.id.poster_list);
                list.performItemClick(list.getChildAt(0), 0, 0);
            }
        }
        // Gives the click 3000 ms through runFor, so the next screen is in place before the caller
        // reads phone.shown().
        PhoneWithProjector.runFor(3000);
    }

    @Test
    public void placeWithoutLocationOpensWeatherThenItsCodeIsShownOnTheProjector() throws Exception {
        // The server is started before the upload and before the app can ask it for the weather.
        weather.start();
        // The returned id is what the projector's selected group must list at the end of the test.
        String showers = phone.upload("weather_0007");
        MainActivity main = phone.openMain();
        // Both fine and coarse location are granted, so no permission request stands between the
        // update button and the location fix.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so that simulateLocation below has a provider to report
        // through.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main.findViewById(R.id.panel_view_poster).findViewById(R.id.panel_left_menu).performClick();
        PhoneWithProjector.runFor(3000);

        tapWeatherPoster();
        // The failure message is the shown fragment's string, so a failing run names the screen
        // that was displayed instead.
        assertTrue(String.valueOf(phone.shown()), phone.shown() instanceof WeatherPosterFragment);
        phone.click(R.id.button_weather_update, 500);
        // Two agreement dialogs are accepted in turn, and the location is fed only after both are
        // accepted.
        PhoneWithProjector.agree();
        PhoneWithProjector.agree();
        // A GPS fix at latitude 34.7 and longitude 135.5; the test expects this place to come back
        // as "Showers".
        Location osaka = new Location(LocationManager.GPS_PROVIDER);
        osaka.setLatitude(34.7);
        osaka.setLongitude(135.5);
        shadowOf(locations).simulateLocation(osaka);
        PhoneWithProjector.runFor(3000);
        // Both the label and latest_weather_number in Prefs are checked, so the fetched weather
        // must have reached both the screen and the stored settings.
        assertEquals("Showers", ((TextView) phone.shown().getView().findViewById(R.id.text_update_weather)).getText().toString());
        assertEquals(12, Prefs.getInt2(main, "latest_weather_number", -1));

        // Leaving the weather poster and tapping it again is the step after which the projector's
        // poster number and group contents are checked.
        phone.back(3000);
        tapWeatherPoster();
        PhoneWithProjector.runFor(3000);
        assertEquals(11, phone.projector.poster);
        // The contents are compared as JSON text: a one-element array holding the uploaded id in
        // quotes, so any extra or missing content fails.
        assertEquals("[\"" + showers + "\"]", phone.projector.groups.get(phone.projector.selectedGroup()).get("contents").toString());
    }

    @Test
    public void startPushesTheWeatherOnceAnHourHasPassed() throws Exception {
        weather.start();
        String showers = phone.upload("weather_0007");
        // The agreement is stored beforehand, so this run has no dialog to accept.
        Prefs.putBoolean(phone.context, "accuweather_legal_agreed", true);
        // A stored place key stands in place of a location fix, so no location permission or
        // provider is set up here.
        Prefs.putString(phone.context, "latest_weather_location_key", "106770");
        // 3,700,000 ms is 61 minutes 40 seconds before now, just past the 3,600,000 ms of one hour
        // that the test name speaks of.
        Prefs.putLong(phone.context, "last_update_weather", System.currentTimeMillis() - 3_700_000L);
        phone.openMain();
        // Waits until any group's contents mention the uploaded id, so the test passes whichever
        // group the push lands in.
        PhoneWithProjector.await(() -> phone.projector.groups.values().stream()
                .anyMatch(g -> g.has("contents") && g.get("contents").toString().contains(showers)));
        assertEquals(12, Prefs.getInt2(phone.context, "latest_weather_number", -1));
    }
}
