/*
 * Wraps a device's HTTP settings interface behind typed calls. Each public method joins host with
 * a fixed path, turns a model into JSON with Gson, sends it through the inherited getData,
 * postData or deleteData helpers, and maps the JSON result back into a model, an array or a
 * boolean. The OkHttp client that carries every request is static, so its connect and read
 * timeouts are shared by all instances. Several calls shorten those timeouts to 5 or 10 seconds
 * and put back 30 in a finally block. The firmware calls skip the helpers, issue raw OkHttp
 * requests, and return the response body as text; the upload is multipart and reports to a
 * progress listener.
 */
package jp.co.draratro.ts.lspxsdk.web;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.ts.lspxsdk.models.SettingsAp;
import jp.co.draratro.ts.lspxsdk.models.SettingsApplication;
import jp.co.draratro.ts.lspxsdk.models.SettingsAutoBrightness;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsConnection;
import jp.co.draratro.ts.lspxsdk.models.SettingsControlPanel;
import jp.co.draratro.ts.lspxsdk.models.SettingsControlPanelSettingInfo;
import jp.co.draratro.ts.lspxsdk.models.SettingsFocus;
import jp.co.draratro.ts.lspxsdk.models.SettingsGeneral;
import jp.co.draratro.ts.lspxsdk.models.SettingsKeystone;
import jp.co.draratro.ts.lspxsdk.models.SettingsLanguage;
import jp.co.draratro.ts.lspxsdk.models.SettingsPosterResume;
import jp.co.draratro.ts.lspxsdk.models.SettingsProjection;
import jp.co.draratro.ts.lspxsdk.models.SettingsSound;
import jp.co.draratro.ts.lspxsdk.models.SettingsStorage;
import jp.co.draratro.ts.lspxsdk.models.SettingsTime;
import jp.co.draratro.ts.lspxsdk.models.SettingsTimer;
import jp.co.draratro.ts.lspxsdk.models.SettingsTopScreenSoc;
import jp.co.draratro.ts.lspxsdk.models.SettingsTopScreenSyscon;
import jp.co.draratro.ts.lspxsdk.models.SettingsVideo;

public class RowSettingsAPI extends RowAPI {
    /**
     * Every path below is appended to host exactly as written, with no separator added, so a host
     * ending in "/" yields a double slash in each URL.
     */
    public static final String SETTINGS = "/v1/settings";

    public static final String SETTINGS_LANGUAGE = "/v1/settings/language";
    public static final String SETTINGS_SOUND = "/v1/settings/sound";
    public static final String SETTINGS_PROJECTION = "/v1/settings/projection";
    public static final String SETTINGS_GENERAL = "/v1/settings/general";
    public static final String SETTINGS_CONNECTION = "/v1/settings/connection";
    public static final String SETTINGS_APPLICATION = "/v1/settings/application";
    public static final String SETTINGS_VIDEO = "/v1/settings/video";
    public static final String SETTINGS_POSTER_RESUME = "/v1/settings/posterResume";

    /**
     * Both getBasicState and postBasicState use this path, and postBasicState serves setPower and
     * setVolume, so power and volume changes go through the same state object.
     */
    public static final String SETTINGS_BASIC = "/v1/settings/state/basic";

    /**
     * This is the timer collection; getTimer, updateTimer and deleteTimer address one timer by
     * appending "/" and its id.
     */
    public static final String SETTINGS_TIMERS = "/v1/settings/timers";

    /**
     * deleteApSettings appends "/" and an entry id to this path; getApSettings reads the whole
     * list from it.
     */
    public static final String SETTINGS_AP = "/v1/settings/ap";
    public static final String SETTINGS_TIME = "/v1/settings/time";
    public static final String SETTINGS_DIRECTORIES = "/v1/settings/directories";

    /**
     * The firmware paths are called with raw OkHttp requests rather than the RowAPI helpers, and
     * their callers get the response body text back unparsed.
     */
    public static final String SETTINGS_IS_FIRM_UPLOADED = "/v1/settings/firmwareIsUploaded";
    public static final String SETTINGS_FIRMWARE_PACKAGE_VERSION = "/v1/settings/firmwareGetPackageVersion";
    public static final String SETTINGS_FIRMWARE_UPDATE_START = "/v1/settings/firmwareUpdateForce";
    public static final String SETTINGS_FIRMWARE_UPLOAD = "/v1/settings/firmwareUpload";
    public static final String SETTINGS_SSID = "/v1/settings/ssid";

    /**
     * The given host becomes the prefix of every URL built in this class.
     */
    public RowSettingsAPI(String host) {
        super(host);
    }

    /**
     * The host is left to RowAPI's no-argument constructor; uploadFirmware returns null if host
     * ends up empty.
     */
    public RowSettingsAPI() {
        super();
    }

    /**
     * A missing member gives null instead of an exception, and a numeric member comes back as its
     * text, for example 5 becomes "5".
     */
    private static String readString(JsonObject object, String name) {
        String value = null;
        JsonElement element = object.get(name);

        if (element != null) {
            value = element.getAsString();
        }
        return value;
    }

    /**
     * A missing member gives 0, so a caller cannot tell an absent "registration" from a real value
     * of 0.
     */
    private static long readLong(JsonObject object, String name) {
        long value = 0L;
        JsonElement element = object.get(name);

        if (element != null) {
            value = element.getAsLong();
        }
        return value;
    }

    /**
     * The element must be a JSON object; each of the four members is read on its own, so missing
     * ones become null or 0. getApSettings calls this once per array element and deleteApSettings
     * once for the single deleted entry.
     */
    private static SettingsAp parseAp(JsonElement apJsonElement) {
        JsonObject apJsonObject = apJsonElement.getAsJsonObject();
        String id = readString(apJsonObject, "id");
        String essid = readString(apJsonObject, "essid");
        String bssid = readString(apJsonObject, "bssid");
        long registration = readLong(apJsonObject, "registration");

        return new SettingsAp(id, essid, bssid, registration);
    }

    /**
     * Posts a basic-state object and returns the state the device sends back, or null when there
     * is no response or no result. The 10 second timeout applies only to this post, and the
     * finally block restores 30 seconds even if serialization or the request throws. setPower and
     * setVolume compare the returned state with what they asked for.
     */
    private SettingsBasicState postBasicState(JsonObject value) {
        SettingsBasicState state = null;
        String data;

        if (gson == null) {
            initClients();
        }

        try {
            data = gson.toJson(value);
            setMediumTimeout();
            RowAPIResponse resp = postData(host + SETTINGS_BASIC, data);
            if (resp != null && resp.result != null) {
                state = gson.fromJson(resp.result, SettingsBasicState.class);
            }
        } finally {
            setLongTimeout();
        }
        return state;
    }

    /**
     * Success means the response exists and its status string is exactly "200"; a null response or
     * any other status gives false, and the response body is ignored. The 5 second timeout is
     * undone in finally, so a failure cannot leave the shared client on short timeouts.
     */
    private boolean postSettingJson(JsonObject value, String path) {
        boolean res = false;
        RowAPIResponse response;

        if (gson == null) {
            initClients();
        }

        try {
            String data = gson.toJson(value);
            setShortTimeout();
            response = postData(host + path, data);
            if (response != null && response.status.equals("200")) res = true;
        } finally {
            setLongTimeout();
        }
        return res;
    }

    /**
     * Delegates straight to RowAPI so callers can probe a host through this class.
     */
    public static boolean isAvailable(String host) throws MalformedURLException {
        return RowAPI.isAvailable(host);
    }

    /**
     * 30 seconds is the resting value that every temporarily shortened call restores; it is the
     * timeout for the remaining calls in this class, which never set one.
     */
    private void setLongTimeout() {
        int timeout_s = 30;
        setTimeout(timeout_s, timeout_s, TimeUnit.SECONDS);
    }

    /**
     * 10 seconds, used around the basic-state, control-panel and top-screen reads and around
     * postBasicState.
     */
    private void setMediumTimeout() {
        int timeout_s = 10;
        setTimeout(timeout_s, timeout_s, TimeUnit.SECONDS);
    }

    /**
     * 5 seconds, used for the control-panel setters that only report success or failure.
     */
    private void setShortTimeout() {
        int timeout_s = 5;
        setTimeout(timeout_s, timeout_s, TimeUnit.SECONDS);
    }

    /**
     * httpClient is static, so this changes the timeouts for every instance and every thread. A
     * request started elsewhere while a 5 or 10 second window is open gets the short timeout, and
     * a restore to 30 seconds can end another caller's short window early. The client is created
     * lazily on first use.
     */
    public static void setTimeout(int connectionTimeout, int readTimeout, TimeUnit timeUnit) {
        if (httpClient == null) {
            initClients();
        }

        httpClient.setConnectTimeout(connectionTimeout, timeUnit);
        httpClient.setReadTimeout(readTimeout, timeUnit);
    }

    /**
     * A null timer returns null without any request. Otherwise the whole timer is serialized and
     * posted to the collection, and the device's reply is parsed into a new SettingsTimer. This
     * post leaves the shared timeout as it is.
     */
    public SettingsTimer createTimer(SettingsTimer st) {
        String val;
        SettingsTimer timer = null;

        if (st == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        val = gson.toJson(st);
        RowAPIResponse request = postData(host + SETTINGS_TIMERS, val);

        if (request != null) {
            if (request.result != null) {
                timer = gson.fromJson(request.result, SettingsTimer.class);
            }
        }

        return timer;
    }

    /**
     * The id is appended unchanged, so a null id produces a path ending in "/null". The device's
     * reply is read as a single AP object through parseAp; null comes back when there is no
     * result.
     */
    public SettingsAp deleteApSettings(String id) throws IOException {
        SettingsAp settingsSsid = null;
        RowAPIResponse response = deleteData(host + SETTINGS_AP + "/" + id);

        if (response != null && response.result != null) {
            settingsSsid = parseAp(response.result);
        }

        return settingsSsid;
    }

    /**
     * A null or empty id is ignored without a request, and the response of a real delete is
     * discarded, so the caller cannot learn whether it succeeded.
     */
    public void deleteTimer(String timerId) throws IOException {
        if (timerId != null && !timerId.isEmpty()) {
            deleteData(host + SETTINGS_TIMERS + "/" + timerId);
        }
    }

    /**
     * The result must be a JSON array of AP objects. Two objects yield an array of length 2, and
     * an empty JSON array yields an empty Java array. Null is returned only when there is no
     * response or no result.
     */
    public SettingsAp[] getApSettings() {
        SettingsAp[] aps = null;
        RowAPIResponse response = getData(host + SETTINGS_AP);

        if (response != null && response.result != null) {
            JsonArray apJsonArray = response.result.getAsJsonArray();
            List<SettingsAp> apList = new ArrayList<>();

            for (int i = 0; i < apJsonArray.size(); i++) {
                apList.add(parseAp(apJsonArray.get(i)));
            }
            aps = apList.toArray(new SettingsAp[apList.size()]);
        }

        return aps;
    }

    /**
     * Returns the parsed application state, or null when the request gives no response or no
     * result.
     */
    public SettingsApplication getApplicationState() {
        SettingsApplication applicationState = null;

        RowAPIResponse response = getData(host + SETTINGS_APPLICATION);

        if (response != null && response.result != null) {
            applicationState = gson.fromJson(response.result, SettingsApplication.class);
        }

        return applicationState;
    }

    /**
     * Same endpoint as postBasicState, read with the 10 second timeout and restored to 30 seconds
     * in finally; RowAPI.getData is the same helper the other getters call without a prefix.
     */
    public SettingsBasicState getBasicState() {
        SettingsBasicState state = null;

        try {
            setMediumTimeout();
            RowAPIResponse res = RowAPI.getData(host + SETTINGS_BASIC);

            if (res != null && res.result != null) {
                state = gson.fromJson(res.result, SettingsBasicState.class);
            }
        } finally {
            setLongTimeout();
        }
        return state;
    }

    /**
     * Plain read at the current shared timeout; null when there is no response or result.
     */
    public SettingsConnection getConnectionSetting() {
        SettingsConnection connectionSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_CONNECTION);

        if (response != null && response.result != null) {
            connectionSetting = gson.fromJson(response.result, SettingsConnection.class);
        }

        return connectionSetting;
    }

    /**
     * This path is written inline rather than as a constant, and the read is bounded by the 10
     * second timeout.
     */
    public SettingsControlPanel getControlPanel() {
        SettingsControlPanel setting = null;

        try {
            setMediumTimeout();
            RowAPIResponse response = getData(host + "/v1/settings/controlPanel");
            if (response != null && response.result != null) {
                setting = gson.fromJson(response.result, SettingsControlPanel.class);
            }
        } finally {
            setLongTimeout();
        }
        return setting;
    }

    /**
     * The result is expected to be a JSON array, which Gson maps straight to SettingsStorage[];
     * null means no response or no result.
     */
    public SettingsStorage[] getDirectoryUsage() {
        SettingsStorage[] directory = null;

        RowAPIResponse response = getData(host + SETTINGS_DIRECTORIES);

        if (response != null && response.result != null) {
            directory = gson.fromJson(response.result, SettingsStorage[].class);
        }
        return directory;

    }

    public SettingsGeneral getGeneralSetting() {
        SettingsGeneral generalSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_GENERAL);

        if (response != null && response.result != null) {
            generalSetting = gson.fromJson(response.result, SettingsGeneral.class);
        }

        return generalSetting;
    }

    public SettingsLanguage getLanguage() {
        SettingsLanguage languageSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_LANGUAGE);

        if (response != null && response.result != null) {
            languageSetting = gson.fromJson(response.result, SettingsLanguage.class);
        }

        return languageSetting;
    }

    /**
     * Raw synchronous GET at the current shared timeout. A status outside 200 to 299 closes the
     * body and throws an IOException whose message includes the response. Otherwise the body text
     * is returned as is and the body is closed after reading.
     */
    public String getPackageVersion() throws IOException {
        String responseString = null;
        String requestURL = host + SETTINGS_FIRMWARE_PACKAGE_VERSION;

        if (httpClient == null) {
            initClients();
        }

        URL currentFirmwareURL = new URL(requestURL);
        // Built directly with OkHttp because the caller wants the plain body text rather than a
        // parsed result.
        Request request = new Request.Builder().url(currentFirmwareURL).get().build();
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        if (response.body() != null) {
            responseString = response.body().string();
            response.body().close();
        }
        return responseString;
    }

    /**
     * Returns the parsed poster-resume setting, or null when the request gives no response or no
     * result.
     */
    public SettingsPosterResume getPosterResumeInfo() {
        SettingsPosterResume resume = null;
        RowAPIResponse response = getData(host + SETTINGS_POSTER_RESUME);

        if (response != null && response.result != null) {
            resume = gson.fromJson(response.result, SettingsPosterResume.class);
        }
        return resume;
    }

    /**
     * Returns the parsed projection setting, or null when there is no response or no result.
     */
    public SettingsProjection getProjectionSetting() {
        SettingsProjection projectionSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_PROJECTION);

        if (response != null && response.result != null) {
            projectionSetting = gson.fromJson(response.result, SettingsProjection.class);
        }

        return projectionSetting;
    }

    /**
     * Returns the parsed sound setting, or null when there is no response or no result.
     */
    public SettingsSound getSoundSetting() {
        SettingsSound soundSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_SOUND);

        if (response != null && response.result != null) {
            soundSetting = gson.fromJson(response.result, SettingsSound.class);
        }

        return soundSetting;
    }

    /**
     * Returns the time setting exactly as the device serializes it, parsed by Gson; setTimeSetting
     * sends a different shape, built by getJson.
     */
    public SettingsTime getTimeSetting() {
        SettingsTime timeSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_TIME);

        if (response != null && response.result != null) {
            timeSetting = gson.fromJson(response.result, SettingsTime.class);
        }

        return timeSetting;
    }

    /**
     * A null or empty id returns null without a request; otherwise the id is appended to the timer
     * path and one timer object is parsed.
     */
    public SettingsTimer getTimer(String timerId) {
        SettingsTimer timer = null;

        if (timerId != null && !timerId.isEmpty()) {
            RowAPIResponse request = getData(host + SETTINGS_TIMERS + "/" + timerId);

            if (request != null) {
                if (request.result != null) {
                    timer = gson.fromJson(request.result, SettingsTimer.class);
                }
            }
        }

        return timer;
    }

    /**
     * The result is mapped directly to an array; an empty JSON array gives an empty Java array,
     * and a missing result gives null.
     */
    public SettingsTimer[] getTimersList() {
        SettingsTimer[] timers = null;
        RowAPIResponse response = getData(host + SETTINGS_TIMERS);

        if (response != null && response.result != null) {
            timers = gson.fromJson(response.result, SettingsTimer[].class);
        }
        return timers;
    }

    /**
     * Bounded by the 10 second timeout and restored to 30 seconds in finally; the path is written
     * inline.
     */
    public SettingsTopScreenSoc getTopScreenSoc() {
        SettingsTopScreenSoc setting = null;

        try {
            setMediumTimeout();
            RowAPIResponse response = getData(host + "/v1/settings/state/topScreenSoc");
            if (response != null && response.result != null) {
                setting = gson.fromJson(response.result, SettingsTopScreenSoc.class);
            }
        } finally {
            setLongTimeout();
        }
        return setting;
    }

    /**
     * Same pattern as getTopScreenSoc, against the topScreenSyscon state path.
     */
    public SettingsTopScreenSyscon getTopScreenSyscon() {
        SettingsTopScreenSyscon setting = null;

        try {
            setMediumTimeout();
            RowAPIResponse response = getData(host + "/v1/settings/state/topScreenSyscon");
            if (response != null && response.result != null) {
                setting = gson.fromJson(response.result, SettingsTopScreenSyscon.class);
            }
        } finally {
            setLongTimeout();
        }
        return setting;
    }

    public SettingsVideo getVideoSetting() {
        SettingsVideo videoSetting = null;
        RowAPIResponse response;

        response = getData(host + SETTINGS_VIDEO);

        if (response != null && response.result != null) {
            videoSetting = gson.fromJson(response.result, SettingsVideo.class);
        }

        return videoSetting;
    }

    /**
     * Same raw GET pattern as getPackageVersion: throws IOException on a status outside 200 to 299
     * and returns the body text unparsed, so the caller decides what the text means.
     */
    public String isFirmUploaded() throws IOException {
        String responseString = null;
        String requestURL = host + SETTINGS_IS_FIRM_UPLOADED;

        if (httpClient == null) {
            initClients();
        }

        URL currentFirmwareURL = new URL(requestURL);
        Request request = new Request.Builder().url(currentFirmwareURL).get().build();
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        if (response.body() != null) {
            responseString = response.body().string();
            response.body().close();
        }
        return responseString;
    }

    /**
     * A null value returns null without a request. Otherwise the state is posted and the device's
     * reply is parsed and returned, so a non-null return shows the device answered with a result,
     * not that every field was applied.
     */
    public SettingsApplication setApplicationState(SettingsApplication value) {
        SettingsApplication applicationState = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_APPLICATION, data);
        if (resp != null && resp.result != null) {
            applicationState = gson.fromJson(resp.result, SettingsApplication.class);
        }
        return applicationState;
    }

    /**
     * Posts only the JSON that getJsonForAssistFocus builds from the info object, under the 5
     * second timeout; a null argument gives false without a request.
     */
    public boolean setAssistFocus(SettingsControlPanelSettingInfo focus) {
        if (focus != null) {
            return postSettingJson(focus.getJsonForAssistFocus(), "/v1/settings/cp/assistFocus");
        } else {
            return false;
        }
    }

    /**
     * Does the same as postSettingJson, but serializes the whole model with Gson instead of taking
     * a prepared JsonObject; true only for status "200".
     */
    public boolean setAutoBrightness(SettingsAutoBrightness data) {
        String val;
        boolean res = false;
        RowAPIResponse response;

        if (gson == null) {
            initClients();
        }
        try {
            val = gson.toJson(data);
            setShortTimeout();
            response = postData(host + "/v1/settings/cp/autoBrightness", val);
            if (response != null && response.status.equals("200")) res = true;
        } finally {
            setLongTimeout();
        }
        return res;
    }

    /**
     * Posts the JSON from getJsonForAutoDirection; a null argument gives false without a request.
     */
    public boolean setAutoDirection(SettingsControlPanelSettingInfo autoDirection) {
        if (autoDirection != null) {
            return postSettingJson(autoDirection.getJsonForAutoDirection(), "/v1/settings/cp/autoDirection");
        } else {
            return false;
        }
    }

    /**
     * Brightness and direction both send getJson of the same info type, each to its own path.
     */
    public boolean setBrightness(SettingsControlPanelSettingInfo brightness) {
        if (brightness != null) {
            return postSettingJson(brightness.getJson(), "/v1/settings/cp/brightness");
        } else {
            return false;
        }
    }

    /**
     * A null value returns null; otherwise returns the connection setting parsed from the device's
     * reply.
     */
    public SettingsConnection setConnectionSetting(SettingsConnection value) {
        SettingsConnection connectionSetting = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_CONNECTION, data);
        if (resp != null && resp.result != null) {
            connectionSetting = gson.fromJson(resp.result, SettingsConnection.class);
        }
        return connectionSetting;
    }

    /**
     * Uses the same serialization as setBrightness, but posts to the direction path.
     */
    public boolean setDirection(SettingsControlPanelSettingInfo direction) {
        if (direction != null) {
            return postSettingJson(direction.getJson(), "/v1/settings/cp/direction");
        } else {
            return false;
        }
    }

    /**
     * The whole focus model is serialized and posted under the 5 second timeout, and the 30 second
     * timeout is restored in finally.
     */
    public boolean setFocus(SettingsFocus value) {
        String val;
        boolean res = false;
        RowAPIResponse response;

        if (gson == null) {
            initClients();
        }
        try {
            val = gson.toJson(value);
            setShortTimeout();
            response = postData(host + "/v1/settings/cp/focus", val);
            if (response != null && response.status.equals("200")) res = true;
        } finally {
            setLongTimeout();
        }

        return res;
    }

    /**
     * A null value returns null; otherwise returns the general setting parsed from the device's
     * reply.
     */
    public SettingsGeneral setGeneralSetting(SettingsGeneral value) {
        SettingsGeneral generalSetting = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_GENERAL, data);
        if (resp != null && resp.result != null) {
            generalSetting = gson.fromJson(resp.result, SettingsGeneral.class);
        }
        return generalSetting;
    }

    /**
     * Same pattern as setFocus, against the keystone path; true only for status "200".
     */
    public boolean setKeystone(SettingsKeystone value) {
        String val;
        boolean res = false;
        RowAPIResponse response;

        if (gson == null) {
            initClients();
        }
        try {
            val = gson.toJson(value);
            setShortTimeout();
            response = postData(host + "/v1/settings/cp/keystone", val);
            if (response != null && response.status.equals("200")) res = true;
        } finally {
            setLongTimeout();
        }
        return res;
    }

    /**
     * A null value returns null; otherwise returns the language setting parsed from the device's
     * reply.
     */
    public SettingsLanguage setLanguage(SettingsLanguage value) {
        SettingsLanguage languageSetting = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_LANGUAGE, data);
        if (resp != null && resp.result != null) {
            languageSetting = gson.fromJson(resp.result, SettingsLanguage.class);
        }
        return languageSetting;
    }

    /**
     * A null value returns null; otherwise returns the poster-resume setting parsed from the
     * device's reply.
     */
    public SettingsPosterResume setPosterResumeMode(SettingsPosterResume value) {
        SettingsPosterResume resume = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_POSTER_RESUME, data);
        if (resp != null && resp.result != null) {
            resume = gson.fromJson(resp.result, SettingsPosterResume.class);
        }
        return resume;
    }

    /**
     * Success is judged by the echo, not by the HTTP status: if screen 1 is requested and the
     * returned state also holds screen 1, the result is true. A reply holding another screen
     * value, or no reply, gives false.
     */
    public boolean setPower(SettingsBasicState state) {
        boolean res = false;
        if (state == null) {
            return false;
        }

        JsonObject val = state.getJson();
        SettingsBasicState set = postBasicState(val);
        if (set != null) res = (set.screen == state.screen);

        return res;
    }

    /**
     * A null value returns null; otherwise returns the projection setting parsed from the device's
     * reply.
     */
    public SettingsProjection setProjectionSetting(SettingsProjection value) {
        SettingsProjection projectionSetting = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }
        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_PROJECTION, data);
        if (resp != null && resp.result != null) {
            projectionSetting = gson.fromJson(resp.result, SettingsProjection.class);
        }
        return projectionSetting;
    }

    /**
     * A null value returns null; otherwise returns the sound setting parsed from the device's
     * reply.
     */
    public SettingsSound setSoundSetting(SettingsSound soundSetting) {
        SettingsSound sound = null;
        String data;

        if (soundSetting == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }
        data = gson.toJson(soundSetting);
        RowAPIResponse resp = postData(host + SETTINGS_SOUND, data);
        if (resp != null && resp.result != null) {
            sound = gson.fromJson(resp.result, SettingsSound.class);
        }
        return sound;
    }

    /**
     * Unlike the other setters, this sends the JsonObject built by getJson rather than the model's
     * own fields, so the wire format follows getJson; the reply is still parsed as a plain
     * SettingsTime.
     */
    public SettingsTime setTimeSetting(SettingsTime val) {
        SettingsTime time = null;
        String data;

        if (val == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }
        data = gson.toJson(val.getJson());
        RowAPIResponse resp = postData(host + SETTINGS_TIME, data);
        if (resp != null && resp.result != null) {
            time = gson.fromJson(resp.result, SettingsTime.class);
        }
        return time;
    }

    /**
     * A null value returns null; otherwise returns the video setting parsed from the device's
     * reply.
     */
    public SettingsVideo setVideoSetting(SettingsVideo value) {
        SettingsVideo videoSetting = null;
        String data;

        if (value == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(value);
        RowAPIResponse resp = postData(host + SETTINGS_VIDEO, data);
        if (resp != null && resp.result != null) {
            videoSetting = gson.fromJson(resp.result, SettingsVideo.class);
        }
        return videoSetting;
    }

    /**
     * Shares postBasicState with setPower; here success means the returned volume equals the
     * requested one, for example 12 sent and 12 echoed.
     */
    public boolean setVolume(SettingsBasicState volume) {
        boolean res = false;
        if (volume == null) {
            return false;
        }
        JsonObject val = volume.getJson();
        SettingsBasicState set = postBasicState(val);
        if (set != null) res = (set.volume == volume.volume);
        return res;
    }

    /**
     * A plain GET on the update-force path starts the update. A status outside 200 to 299 throws
     * IOException after closing the body; otherwise the body text is returned unparsed.
     */
    public String startUpdate() throws IOException {
        String requestURL = host + SETTINGS_FIRMWARE_UPDATE_START;
        String responseString = null;
        if (httpClient == null) {
            initClients();
        }

        URL currentFirmwareURL = new URL(requestURL);
        Request request = new Request.Builder().url(currentFirmwareURL).get().build();
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }

        if (response.body() != null) {
            responseString = response.body().string();
            response.body().close();
        }
        return responseString;
    }

    /**
     * The timer's own id picks the URL, so the model must carry the id of an existing timer. A
     * null timer returns null without a request, and the device's reply is parsed into the
     * returned timer.
     */
    public SettingsTimer updateTimer(SettingsTimer timer) {
        String data;
        SettingsTimer st = null;

        if (timer == null) {
            return null;
        }

        if (gson == null) {
            initClients();
        }

        data = gson.toJson(timer);
        String requestURL = host + SETTINGS_TIMERS + "/" + timer.id;
        RowAPIResponse resp = postData(requestURL, data);
        if (resp != null && resp.result != null) {
            st = gson.fromJson(resp.result, SettingsTimer.class);
        }
        return st;
    }

    /**
     * An empty host returns null before any request. On a status outside 200 to 299 the body is
     * closed and the listener, if one is given, receives an IOException through failed. The method
     * itself then returns null without throwing. On success the body text is returned.
     */
    public String uploadFirmware(File file, String filename, TransferProgressListener transferProgressListener) throws IOException {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        String responseString = null;
        String requestUrl = host + SETTINGS_FIRMWARE_UPLOAD;

        if (httpClient == null) {
            initClients();
        }

        // The multipart part name is fixed as "file" and the part's filename comes from the File;
        // the filename argument goes only to RowFileRequestBody.
        String name = file.getName();
        RequestBody requestBody = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", name,
                        new RowFileRequestBody(file, filename, transferProgressListener))
                .build();
        Request request = new Request.Builder().url(requestUrl).post(requestBody).build();
        // execute is synchronous and blocks until the whole upload and the response finish; on
        // Android a network call like this cannot run on the main thread.
        Response response = httpClient.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            IOException exception = new IOException("Failed to post " + response);
            if (transferProgressListener != null) {
                transferProgressListener.failed(exception);
            }
        } else {
            if (response.body() != null) {
                responseString = response.body().string();
            }
        }
        return responseString;
    }
}
