package jp.co.draratro.ts.lspxp1.poster.weather;

import android.support.annotation.Nullable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Folds Retrofit's success and failure callbacks into one onResponse(result, status) call.
 */
public abstract class WeatherAPICallback<T> implements Callback<T> {

    public static final int STATUS_OK = 200;
    public static final int STATUS_NG = -1;

    /**
     * Successful HTTP response.
     *
     * @param result Deserialized body split into appropriate types. Will be `null` if there is no
     *            content.
     * @param response HTTP success response.
     */
    @Override
    public void success(@Nullable T result, @Nullable Response response) {
        // A success with no deserialized result is reported as STATUS_NG. A success whose response
        // has no body is also STATUS_NG, so callers can read the result whenever they get
        // STATUS_OK.
        onResponse(result, result != null && response.getBody() != null ? STATUS_OK : STATUS_NG);
    }

    /**
     * Unsuccessful HTTP response due to network failure, non-2XX status code, or unexpected
     * exception.
     *
     * @param error the error; its HTTP status is passed on when there is a response
     */
    @Override
    public void failure(@Nullable RetrofitError error) {
        // Network errors have no response and map to STATUS_NG. HTTP errors pass their real
        // status, for example 401 or 503, so status != STATUS_OK covers every failure.
        onResponse(null, error != null && error.getResponse() != null ? error.getResponse()
                .getStatus() : STATUS_NG);
    }

    /**
     * @param result Deserialized body split into appropriate types. Will be `null` if there is no
     *            content, or for some failure.
     * @param status {@link #STATUS_OK} on success, otherwise the HTTP status of the failure or
     *            {@link #STATUS_NG}.
     */
    public abstract void onResponse(@Nullable T result, int status);

}
