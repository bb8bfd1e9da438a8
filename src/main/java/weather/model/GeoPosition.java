/*
 * Holds a latitude and longitude as strings, built from doubles or parsed from a "lat,lng" string.
 */
package weather.model;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Geo position Model Class
 */

public class GeoPosition {
    public String lat;
    public String lng;

    public GeoPosition(double lat, double lng) {
        // Locale.ENGLISH keeps a dot separator; 35.6895 becomes "35.69".
        this.lat = String.format(Locale.ENGLISH, "%.2f", lat);
        this.lng = String.format(Locale.ENGLISH, "%.2f", lng);
    }

    public String toString() {
        return String.format("%s,%s", lat, lng);
    }

    /**
     * Null or empty input leaves both null; a string without a comma throws
     * ArrayIndexOutOfBoundsException.
     */
    public GeoPosition(String logLatString) {
        if (!TextUtils.isEmpty(logLatString)) {
            String[] split = logLatString.split(",");
            lat = split[0];
            lng = split[1];
        }
    }
}
