package jp.co.draratro.ts.lspxp1.poster.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

import standin.WeatherServer;
import weather.model.CurrentConditions;
import weather.model.GeoPosition;
import weather.model.Location;

@RunWith(RobolectricTestRunner.class)
public class WeatherAPITest {
    private final WeatherServer server = new WeatherServer();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.JAPANESE);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        Locale.setDefault(locale);
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until one has arrived. */
    private static Object[] await(Object[] box) throws InterruptedException {
        // Tries up to 500 rounds of 10 ms, about 5 s. box[0] holds the status and stays null until
        // the callback runs, so on a timeout the box comes back unchanged and the assertions fail.
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return box;
    }

    /**
     * Builds a callback that stores the status in box[0] and the result in box[1].
     */
    private static <T> WeatherAPICallback<T> into(final Object[] box) {
        return new WeatherAPICallback<T>() {
            @Override
            public void onResponse(T result, int status) {
                box[0] = status;
                box[1] = result;
            }
        };
    }

    @Test
    public void positionGivesTheNearestPlaceAndItsCurrentWeather() throws Exception {
        WeatherAPI.API api = new WeatherAPI().newAPI();
        Object[] location = new Object[2];
        api.getLocationKey(new GeoPosition(34.70, 135.49), WeatherAPITest.<Location>into(location));
        await(location);
        assertEquals(WeatherAPICallback.STATUS_OK, location[0]);
        assertEquals("大阪", ((Location) location[1]).localizedName);

        Object[] weather = new Object[2];
        api.getCurrentWeather(((Location) location[1]).key, false, false,
                WeatherAPITest.<ArrayList<CurrentConditions>>into(weather));
        await(weather);
        @SuppressWarnings("unchecked")
        ArrayList<CurrentConditions> conditions = (ArrayList<CurrentConditions>) weather[1];
        assertEquals(12, conditions.get(0).weatherIcon);
        // Request 0 is the location lookup, carrying the coordinates as given. Request 1 is the
        // conditions call, carrying the locale's language.
        assertTrue(server.getRequests().get(0).contains("q=34.70,135.49"));
        assertTrue(server.getRequests().get(1).contains("language=ja"));
    }

    @Test
    public void positionFarFromAnyPlaceIsAnError() throws Exception {
        Object[] location = new Object[2];
        // Only the status is checked; nothing relies on the result in location[1].
        new WeatherAPI().newAPI().getLocationKey(new GeoPosition(-60.0, 10.0), WeatherAPITest.<Location>into(location));
        await(location);
        assertNotEquals(WeatherAPICallback.STATUS_OK, location[0]);
    }
}
