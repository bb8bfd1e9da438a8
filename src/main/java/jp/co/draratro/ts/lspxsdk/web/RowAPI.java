/*
 * Static HTTP helpers built on a shared OkHttp client and Gson instance. Most calls create these
 * lazily through initClients, send the request with "Connection: close", and treat a status
 * outside 200–299 as a failure. On success they parse the body into a RowAPIResponse. Subclasses
 * keep a host base URL, append their own paths to it, and pass the full URL to these helpers.
 * isAvailable uses its own client with a short connect timeout.
 */
package jp.co.draratro.ts.lspxsdk.web;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import app.log.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.StringUtil;

class RowAPI {
    // Connect, read and write timeout of the shared client
    private static final int TIME_TO_WAIT_IN_SECONDS = 30;
    private static final String WEB_API_LOG_TAG = "WEB_API";

    /**
     * Base URL that subclasses join to paths by plain string concatenation, so a trailing slash
     * here ends up doubled in the built URLs.
     */
    protected String host;

    /**
     * Static fields, so every instance and subclass shares them. They stay null until initClients
     * runs, and each call to initClients replaces both objects.
     */
    protected static OkHttpClient httpClient;
    protected static Gson gson;

    /**
     * Turns any URL parse error into an IOException, so callers handle bad URLs and network
     * failures in one place. The message and cause of the original error are carried over.
     */
    protected static URL toUrl(String s) throws IOException {
        try {
            return new URL(s);
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e.getCause());
        }
    }

    /**
     * Returns null for null or empty text and for JSON that Gson rejects (the stack trace is
     * printed). Otherwise it returns a RowAPIResponse filled by field name.
     */
    protected static RowAPIResponse parseResponse(String response) {
        RowAPIResponse json = null;

        // parseResponse is static and can run before any request has created the shared Gson, so
        // it is created here on demand.
        if (gson == null) {
            initClients();
        }

        if (response != null && !response.isEmpty()) {
            try {
                json = gson.fromJson(response, RowAPIResponse.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    protected static void initClients() {
        gson = new Gson();
        httpClient = new OkHttpClient();
        // Connect, read and write each get 30 seconds, and OkHttp retries a failed connection
        // attempt on its own.
        httpClient.setConnectTimeout(TIME_TO_WAIT_IN_SECONDS, TimeUnit.SECONDS);
        httpClient.setReadTimeout(TIME_TO_WAIT_IN_SECONDS, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(TIME_TO_WAIT_IN_SECONDS, TimeUnit.SECONDS);
        httpClient.setRetryOnConnectionFailure(true);
    }

    /**
     * Renames only a ".jpe" ending. For example "photo.jpe" (9 chars) loses its last 4 chars to
     * give "photo", then becomes "photo.jpg". "a.jpeg" and null or empty names come back
     * unchanged.
     */
    private static String toJpgName(String srcName) {
        String jpgName;

        if (TextUtils.isEmpty(srcName)) {
            jpgName = srcName;
        } else {
            if (srcName.endsWith(".jpe")) {
                jpgName = srcName.substring(0, srcName.length() - 4) + ".jpg";
            } else {
                jpgName = srcName;
            }
        }

        return jpgName;
    }

    /**
     * Releases the body of a failed response before the caller throws or returns. A failure while
     * closing is ignored, so the caller reports the HTTP failure instead.
     */
    private static void closeQuietly(Response response) {
        if (response.body() != null) {
            try {
                response.body().close();
            } catch (IOException ignored) {
            }
        }
    }
    // Requires permission "android.permission.INTERNET"
    public static RowAPIResponse postFile(String url, File file) throws IOException {
        RowAPIResponse ret = null;
        if (httpClient == null) {
            initClients();
        }
        // Sends a multipart form with a single "file" field, using the file's own name and a fixed
        // image/jpeg type whatever the file holds.
        RequestBody requestBody = new MultipartBuilder()
            .type(MultipartBuilder.FORM)
            .addFormDataPart("file", file.getName(),
                RequestBody.create(MediaType.parse("image/jpeg"), file))
            .build();

        Request request = new Request.Builder()
            .url(url)
            .header("Connection", "close")
            .post(requestBody)
            .build();

        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            closeQuietly(response);
            // Non-2xx responses throw. A 2xx response with a missing or unparsable body returns
            // null instead.
            throw new IOException("[Web API] Failed to post " + response);
        }

        if (response.body() != null) {
            ret = parseResponse(response.body().string());
            response.body().close();
        }
        return ret;
    }

    // Requires permission "android.permission.INTERNET"
    public static RowAPIResponse postFile(String url, File file, String contentType, TransferProgressListener listener, @Nullable String newFileName) throws IOException {
        RowAPIResponse ret = null;
        if (httpClient == null) {
            initClients();
        }

        // If no name is given, the file's own name is used, with a ".jpe" ending changed to ".jpg"
        // by toJpgName.
        if (StringUtil.isNullOrEmpty(newFileName)) {
            newFileName = toJpgName(file.getName());
        }

        // RowFileRequestBody reads the file in chunks while the request is written and reports
        // progress to the listener.
        RequestBody requestBody = new MultipartBuilder()
            .type(MultipartBuilder.FORM)
            .addFormDataPart("file", newFileName,
                new RowFileRequestBody(
                    file, contentType, listener))
            .build();

        Request request = new Request.Builder()
            .url(url)
            .header("Connection", "close")
            .post(requestBody)
            .build();

        Response response = httpClient.newCall(request).execute();
        // In this overload a non-2xx status does not throw: the listener, if any, gets failed and
        // the method returns null. An IOException from execute itself still reaches the caller.
        if (!response.isSuccessful()) {
            closeQuietly(response);
            IOException ioException = new IOException("Failed to post " + response);
            if (listener != null) {
                listener.failed(ioException);
            }
        } else {
            if (response.body() != null) {
                ret = parseResponse(response.body().string());
                response.body().close();
            }
        }
        return ret;
    }

    public static RowAPIResponse deleteData(String url) throws IOException  {
        if (httpClient == null) {
            initClients();
        }
        Logger.debug(WEB_API_LOG_TAG, "[DELETE] " + url);
        URL urlTmp = toUrl(url);
        Request request = new Request.Builder()
            .url(urlTmp)
            .header("Connection", "close")
            .delete()
            .build();
        RowAPIResponse ret = null;
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            closeQuietly(response);
            // A 404 becomes MultipleDeleteNotSupportedException, a subclass of IOException, so
            // code that catches IOException still receives it. Any other failing status gives a
            // plain IOException.
            if (response.code() == 404) {
                throw new MultipleDeleteNotSupportedException("Unexpected code " + response);
            }
            throw new IOException("Unexpected code " + response);
        }

        if (response.body() != null) {
            ret = parseResponse(response.body().string());
            response.body().close();
        }

        return ret;
    }

    /**
     * The signature declares no checked exception, yet URL, network and HTTP errors reach the
     * caller unchanged as IOException through sneakyThrow.
     */
    public static RowAPIResponse getData(String url)  {
        try {
            if (httpClient == null) {
                initClients();
            }
            Logger.debug(WEB_API_LOG_TAG, "[GET] " + url);
            URL urlTmp = toUrl(url);
            Request request = new Request.Builder()
                .url(urlTmp)
                .header("Connection", "close")
                .get()
                .build();
            RowAPIResponse ret = null;
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                closeQuietly(response);
                throw new IOException("Unexpected code " + response);
            }
            if (response.body() != null) {
                ret = parseResponse(response.body().string());
                response.body().close();
            }
            return ret;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the response body to outputFile, replacing its contents, and returns normally without
     * writing anything when there is no body.
     */
    public static void getFile(@NonNull String url, @NonNull File outputFile, @Nullable TransferProgressListener listener) throws IOException {
        if (httpClient == null) {
            initClients();
        }

        int bufferSize = 2048;
        URL urlTmp = toUrl(url);
        Request request = new Request.Builder()
                .url(urlTmp)
                .header("Connection", "close")
                .get()
                .build();

        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            closeQuietly(response);
            throw new IOException("Unexpected code " + response);
        }

        if (response.body() != null) {
            InputStream is = response.body().byteStream();
            try {
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    byte[] b = new byte[bufferSize];
                    int read;
                    long totalRead = 0L;
                    // This is OkHttp's declared body length, which is -1 when the server sends
                    // none, so listeners may receive -1 as the total.
                    long total = response.body().contentLength();

                    // A read may return fewer than 2048 bytes. The listener gets the running byte
                    // count after each write, so for a 5000-byte body the last call is
                    // transferred(5000, 5000).
                    while ((read = is.read(b)) != -1) {
                        fos.write(b, 0, read);
                        totalRead += read;
                        if (listener != null) {
                            listener.transferred(totalRead, total);
                        }
                    }
                    fos.flush();
                } finally {
                    // The nested finally blocks close both streams even if a read or write fails
                    // partway through.
                    fos.close();
                }
            } finally {
                is.close();
            }
        }
    }

    /**
     * Returns the raw body text without parsing it. A malformed URL, a non-2xx status, a missing
     * body or an IOException each give null, and no checked exception is thrown.
     */
    public static String getString(String urlString) {
        String ret = null;
        if (httpClient == null) {
            initClients();
        }

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        Request request = new Request.Builder()
            .url(url)
            .header("Connection", "close")
            .get()
            .build();

        try {
            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                closeQuietly(response);
                return null;
            }
            if (response.body() != null) {
                ret = response.body().string();
                response.body().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A separate client, created on first use, so availability probes fail after 4 seconds instead
     * of the shared 30-second timeout. Its other timeouts stay at OkHttp's defaults.
     */
    static OkHttpClient availabilityClient = null;

    public static boolean isAvailable(String url) throws MalformedURLException {
        if (url == null || url.isEmpty()) {
            return false;
        }
        boolean available = false;

        String urlString = url.trim() + "/v1/settings/time";
        URL urlTmp = new URL(urlString);
        if (availabilityClient == null) {
            availabilityClient = new OkHttpClient();
            availabilityClient.setConnectTimeout(4, TimeUnit.SECONDS);
        }
        Request request = new Request.Builder()
            .url(urlTmp)
            .header("Connection", "close")
            .get()
            .build();

        // Returns true only for a 2xx reply. Any IOException, such as an unreachable host, counts
        // as not available, but a malformed URL is thrown to the caller.
        try {
            Response response = availabilityClient.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    available = true;
                }
                closeQuietly(response);
            }
        } catch (IOException ignored) {
            // Unreachable host counts as not available
        }
        return available;
    }

    /**
     * Posts a JSON body. As in getData, failures reach the caller as IOException through
     * sneakyThrow although no checked exception is declared.
     */
    public static RowAPIResponse postData(String url, String json) {
        RowAPIResponse ret = null;
        try {
            if (httpClient == null) {
                initClients();
            }
            Logger.debug(WEB_API_LOG_TAG, "[POST] " + url + " " + json);
            URL urlTmp = toUrl(url);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
            Request request = new Request.Builder()
                .url(urlTmp)
                .header("Connection", "close")
                .post(requestBody)
                .build();

            Response response = httpClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                closeQuietly(response);
                throw new IOException("Request failed " + response);
            }

            if (response.body() != null) {
                ret = parseResponse(response.body().string());
                response.body().close();
                if (ret == null) {
                    if (response.code() == 200) {
                        ret = new RowAPIResponse(null, "200", "OK");
                    }
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return ret;
    }

    public static RowAPIResponse putData(String url, String json) throws IOException  {
        if (httpClient == null) {
            initClients();
        }
        URL urlTmp = toUrl(url);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), json);
        Request request = new Request.Builder()
            .url(urlTmp)
            .header("Connection", "close")
            .put(requestBody)
            .build();
        RowAPIResponse ret = null;
        Response response = httpClient.newCall(request).execute();
        // PUT, unlike postData, declares its IOException and throws it for any non-2xx status.
        if (!response.isSuccessful()) {
            closeQuietly(response);
            throw new IOException("Unexpected code " + response);
        }

        if (response.body() != null) {
            ret = parseResponse(response.body().string());
            response.body().close();
        }

        return ret;
    }

    protected RowAPI(String host) {
        this.host = host;
    }

    /**
     * Leaves host null.
     */
    protected RowAPI() {
    }

    public String getHost() {
        return host;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic types are erased at runtime, so this cast does nothing and the original checked
        // exception is thrown as it is. The RuntimeException return type exists only so callers
        // can write "throw sneakyThrow(e)"; the method never returns.
        throw (T) thrown;
    }
}
