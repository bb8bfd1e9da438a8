/*
 * Builds the Retrofit client for the weather REST service. newAPI configures a RestAdapter with
 * the host from a system property, turns logging off and adds an interceptor, then creates an
 * implementation of the API interface. That interface's asynchronous methods report through
 * WeatherAPICallback. The interceptor adds the API key and the device language as query parameters
 * to every request. Callers first look up a location key for a position and then pass that key to
 * the condition and forecast calls.
 */
package jp.co.draratro.ts.lspxp1.poster.weather;

import java.util.ArrayList;
import java.util.Locale;

import weather.model.CurrentConditions;
import weather.model.GeoPosition;
import weather.model.Location;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class WeatherAPI {

    /** System property naming the host of the weather API, by default its public host. */
    public static final String ENDPOINT_PROPERTY = "weather.api.url";

    private API api;

    /**
     * Runs once per request, so it reads language when each request is made; field initializers
     * have finished by then, because newAPI can only be called on a constructed object.
     */
    private RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addQueryParam("apikey", "YOUR_ACCUWEATHER_API_KEY");
            request.addQueryParam("language", language);
        }
    };
    private String language = Locale.getDefault().getLanguage();

    public interface API {
        /**
         * With encodeValue false, the position's string form is placed in q without URL escaping.
         */
        @GET("/locations/v1/cities/geoposition/search.json")
        void getLocationKey(@Query(value = "q", encodeValue = false) GeoPosition location,
                WeatherAPICallback<Location> callback);

        @GET("/currentconditions/v1/{location_key}.json")
        void getCurrentWeather(@Path("location_key") String locationKey,
                @Query("details") boolean details, @Query("getphotos") boolean getPhotos,
                WeatherAPICallback<ArrayList<CurrentConditions>> callback);

        @GET("/forecasts/v1/daily/5day/{location_key}?metric=true")
        void getForecastDaily(@Path("location_key") String locationKey,
                WeatherAPICallback<Object> callback);

        @GET("/forecasts/v1/hourly/12hour/{location_key}?metric=true")
        void getForecastHourly(@Path("location_key") String locationKey,
                WeatherAPICallback<ArrayList<Object>> callback);
    }

    public API newAPI() {
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setRequestInterceptor(requestInterceptor);
        builder.setEndpoint(System.getProperty(ENDPOINT_PROPERTY, "https://api.accuweather.com"));
        builder.setLog(RestAdapter.Log.NONE);
        builder.setLogLevel(RestAdapter.LogLevel.NONE);
        RestAdapter adapter = builder.build();
        api = adapter.create(API.class);
        return api;
    }



}
