/*
 * Requests one location fix from both the GPS and the network provider and hands it on.
 * startLocationUpdate registers this listener and stores the callback. onLocationChanged saves a
 * valid fix to preferences, passes it to the callback and unregisters, so each start leads to at
 * most one callback. getLastLocation reads the saved fix back, which lets callers fall back to it
 * when no fresh fix arrives.
 */
package jp.co.draratro.ts.lspxp1.poster.weather;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import app.util.Prefs;

import java.util.Locale;

import weather.model.GeoPosition;

public class WeatherLocationProvider implements LocationListener {

    private LocationManager locationManager;
    private LocationCallback callback;
    private Context context;

    public interface LocationCallback {
        /**
         * A location has been received.
         *
         * @param location the received position
         */
        void onLocationChanged(GeoPosition location);
    }

    public GeoPosition getLastLocation() {
        // Returns null both when nothing was saved and when the saved text is empty.
        String latest = Prefs.getString2(context, "last_update_location", null);
        if (TextUtils.isEmpty(latest)) {
            return null;
        }
        return new GeoPosition(latest);
    }

    public WeatherLocationProvider(@NonNull Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
    }

    /**
     * Checks whether the GPS or the network provider can be used.
     * @return <tt>true</tt> if one of them is currently enabled,
     * <tt>false</tt> otherwise
     */
    public boolean isEnabledProvider() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        // A fix with a latitude or longitude of exactly zero is ignored, and updates keep running.
        if (location.getLatitude() == 0 || location.getLongitude() == 0) return;
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // Locale.ENGLISH keeps the decimal point a dot, so the comma only separates the two
        // values; 35.6895 and 139.6917 are stored as "35.69,139.69".
        Prefs.putString(context, "last_update_location",
                String.format(Locale.ENGLISH, "%.2f,%.2f", lat, lon)
        );
        if (callback != null) {
            callback.onLocationChanged(new GeoPosition(lat, lon));
        }
        stopLocationUpdate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     *
     * @param callback call back when current location is changed.
     */
    public void startLocationUpdate(LocationCallback callback) {
        // Nothing is registered while a callback is still set, so a second start before a fix or a
        // stop has no effect; it is also skipped off the main thread, because these overloads
        // deliver fixes on the calling thread's looper.
        if (this.callback != null || context == null
                || !Thread.currentThread().equals(context.getMainLooper().getThread())) {
            return;
        }
        // Zero time and distance thresholds ask for fixes as often as the provider has them.
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, this);
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0, this);
        this.callback = callback;
    }

    public void stopLocationUpdate() {
        // Clearing the callback lets the next startLocationUpdate register again.
        locationManager.removeUpdates(this);
        callback = null;
    }

}
