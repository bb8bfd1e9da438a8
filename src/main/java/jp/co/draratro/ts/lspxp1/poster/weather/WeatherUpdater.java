/*
 * Refreshes the stored weather in the background and sends it to a connected poster device.
 * checkUpdate runs at most once an hour unless forced. With a saved location key it goes straight
 * to gotLocationKey; otherwise it gets a position through WeatherLocationProvider, and
 * updateLocation turns that position into a key. gotLocationKey fetches the current conditions,
 * stores the icon id, time and key, and converts the icon id to a poster code, which
 * applyWeatherCode sends to the device off the main thread. createUpdater shares a single instance
 * and only creates it after the weather terms are agreed.
 */
package jp.co.draratro.ts.lspxp1.poster.weather;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import app.log.Logger;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.ts.lspxsdk.PosterCoordinator;

import weather.model.CurrentConditions;
import weather.model.GeoPosition;
import weather.model.Location;

public class WeatherUpdater {

    private final WeatherAPI.API weatherApi = new WeatherAPI().newAPI();
    private WeatherLocationProvider locationProvider;
    /**
     * lastLocation, locationKey and weatherIcon hold this instance's latest results; weatherIcon
     * is -1 after a failed fetch.
     */
    GeoPosition lastLocation = null;
    String locationKey = null;
    int weatherIcon = -1;
    Context context;
    /**
     * volatile makes an instance set by one thread visible to quickUpdate's worker thread.
     */
    static volatile WeatherUpdater instance;

    private void gotLocationKey(String key) {
        Logger.debug("WEATHER_DEBUG", "gotLocationKey enter");
        // An empty key clears the cached key and stops without sending a request.
        if (TextUtils.isEmpty(key)) {
            locationKey = null;
            return;
        }
        locationKey = key;

        Logger.debug("WEATHER_DEBUG", "getCurrentWeather start");
        weatherApi.getCurrentWeather(locationKey, false, false,
                new WeatherAPICallback<ArrayList<CurrentConditions>>() {

                    @Override
                    public void onResponse(@Nullable ArrayList<CurrentConditions> result, int status) {
                        // All four preferences are written before the device is contacted, so the
                        // stored weather is current even if sending fails.
                        if (status == STATUS_OK && !result.isEmpty()) {
                            weatherIcon = result.get(0).weatherIcon;
                            Prefs.putLong(context, "last_update_weather", System.currentTimeMillis());
                            int weatherCode = putLatestWeatherCode(context, weatherIcon);
                            Prefs.putString(context, "latest_weather_location_key", locationKey);
                            Logger.debug("WEATHER_DEBUG", "getCurrentWeather succeeded : " + weatherIcon);
                            applyWeatherCode(weatherCode);
                        } else {
                            weatherIcon = -1;
                        }
                    }
                });
    }


    private void applyWeatherCode(final int weatherCode) {
        Logger.debug("WEATHER_DEBUG", "applyWeather enter : " + weatherCode);
        // On the main thread the method restarts itself on a new thread, so the device connection
        // and applyWeather call run off the main thread; on that new thread this check is false
        // and it carries on.
        if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("WEATHER_DEBUG", "applyWeather execute : " + weatherCode);
                    applyWeatherCode(weatherCode);
                }
            })
            .start();
            return;
        }

        String address = DeviceAddressStore.getDeviceAddress(context);
        // With no stored device address, or when connect returns null, nothing is sent and the
        // weather only stays stored.
        if (!TextUtils.isEmpty(address)) {
            PosterCoordinator coord = PosterCoordinator.connect(
                    address, AppHelper.isAtLeastVersion2(context));
            if (coord == null) {
                return;
            }
            try {
                Logger.debug("WEATHER_DEBUG", "applyWeather execute : " + weatherCode);
                // An IOException from the send is printed and otherwise dropped.
                coord.applyWeather(weatherCode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Converts an AccuWeather weather icon id to the weather code of the poster (1-11).
     * Ids that are not listed are converted to 1.
     */
    public static int convertWeatherCodeToPosterCode(int apiWeatherIconId) {

        // Several ids share one code; for example, 3, 4 and 34 all give 2, and -1, the default
        // when nothing is stored, falls through to 1.
        switch (apiWeatherIconId) {
            case 33:
            case 1:
            case 2:
                return 1;

            case 3:
            case 4:
            case 34:
                return 2;

            case 5:
            case 35:
            case 36:
                return 3;

            case 6:
            case 30:
                return 4;

            case 7:
            case 31:
            case 38:
                return 5;

            case 8:
            case 11:
            case 32:
            case 37:
                return 6;

            case 12:
            case 13:
            case 14:
                return 7;

            case 18:
            case 24:
            case 25:
            case 26:
            case 29:
            case 39:
            case 40:
                return 8;

            case 19:
            case 20:
            case 21:
            case 43:
                return 9;

            case 15:
            case 16:
            case 17:
            case 41:
            case 42:
                return 10;

            case 22:
            case 23:
            case 44:
                return 11;
        }
        return 1;
    }


    private WeatherUpdater(@NonNull Context context) {
        this.context = context;
        locationProvider = new WeatherLocationProvider(context);
    }

    /**
     * Returns the existing instance whenever there is one; otherwise it creates nothing and
     * returns null while the terms are not agreed.
     */
    public static WeatherUpdater createUpdater(@NonNull Context context) {
        if (instance != null) {
            return instance;
        }
        if (!Prefs.getBoolean2(context, "accuweather_legal_agreed", false)) {
            return null;
        }
        instance = new WeatherUpdater(context);
        return instance;
    }

    /**
     * Get the poster code of the latest stored weather
     * @param context context to read the preferences with
     * @return poster weather code
     */
    public static int getLatestWeatherPosterCode(@NonNull Context context) {
        // With nothing stored, -1 is read and converted to poster code 1.
        return convertWeatherCodeToPosterCode(Prefs.getInt2(context, "latest_weather_number", -1));
    }

    /**
     * Store the weather code in the preferences
     * @param context context to write the preferences with
     * @param weatherCode AccuWeather weather icon id
     * @return poster weather code
     */
    public static int putLatestWeatherCode(@NonNull Context context, int weatherCode) {
        // Stores the raw icon id and returns its poster code, so readers of the preference convert
        // it again.
        Prefs.putInt(context, "latest_weather_number", weatherCode);

        return convertWeatherCodeToPosterCode(weatherCode);
    }


    /**
     * Update weather.
     * If an hour has elapsed after last update, update automatically.
     */
    public static void quickUpdate() {
        // Does nothing until createUpdater has made the instance.
        if (instance == null) {
            return;
        }

        Thread update = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs on its own thread, so the preference read and any network or device
                    // work stay off the caller's thread; every exception is dropped.
                    instance.checkUpdate(false);
                } catch (Exception e) {
                    // Silent.
                }
            }
        });
        update.start();
    }

    /**
     * Check update weather
     */
    public void checkUpdate(boolean force) {
        Logger.debug("WEATHER_DEBUG", "checkUpdate enter");
        if (context == null) {
            return;
        }

        boolean checkUpdate = false;
        synchronized (this) {
            // 3600000 ms is one hour, so a last update 3,000,000 ms ago gives false and one
            // 4,000,000 ms ago gives true; with no stored time the default 0 makes any current
            // time qualify.
            long lastUpdateTime = Prefs.getLong(context, "last_update_weather", 0);
            // Update at most once an hour unless forced
            checkUpdate = (System.currentTimeMillis() - lastUpdateTime) > 3600000L;
        }

        if (!force && !checkUpdate) {
            return;
        }
        Logger.debug("WEATHER_DEBUG", "checkUpdate start");

        // A key saved by this class or by the weather screen skips the location lookup entirely.
        String locationKey = Prefs.getString2(context, "latest_weather_location_key", null);
        if (locationKey != null) {
            gotLocationKey(locationKey);
        } else {
            // After 10 seconds the fallback reads the stored position; if a live fix also arrives,
            // both lead to a lookup.
            ScheduledExecutorService fallback = Executors.newScheduledThreadPool(1);
            fallback.schedule(new Runnable() {
                @Override
                public void run() {
                    GeoPosition location = locationProvider.getLastLocation();
                    if (location != null) {
                        updateLocation(location);
                    }
                }
            }, 10, TimeUnit.SECONDS);
            fallback.shutdown();
            locationProvider.startLocationUpdate(new WeatherLocationProvider.LocationCallback() {
                @Override
                public void onLocationChanged(GeoPosition location) {
                    updateLocation(location);
                }
            });
        }
    }

    private void updateLocation(GeoPosition location) {
        Logger.debug("WEATHER_DEBUG", "updatedLocation enter");
        if (location == null) {
            return;
        }
        lastLocation = location;

        // Any lookup that is not OK clears the cached key, so gotLocationKey is not reached for
        // this position.
        weatherApi.getLocationKey(location, new WeatherAPICallback<Location>() {
            @Override
            public void onResponse(@Nullable Location result, int status) {
                if (status == STATUS_OK) {
                    gotLocationKey(result.key);
                } else {
                    locationKey = null;
                }
            }
        });
    }

}
