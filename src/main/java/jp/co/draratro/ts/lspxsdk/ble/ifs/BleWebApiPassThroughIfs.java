/*
 * Sends the device's HTTP-style Web API over a BLE link and turns the JSON replies into settings,
 * poster-group, playback and Wi-Fi values. Each public method builds a URI and usually a JSON
 * body, holds connectLock, calls autoConnect, then goes through getRequest, postRequest or
 * deleteRequest. Those helpers run a synchronous control call with this object as listener;
 * onSucceeded stores the body in lastResponse and the helper returns it. Most replies are an
 * envelope whose "result" object is read with Gson or JsonParser, and bad or missing fields become
 * BleError VALUE_MISMATCH. Slideshow operations first look up the ids of groups tagged
 * "slideshow0" in the poster group list.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import android.text.TextUtils;

import app.log.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleWebApiEventListener;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleWebApiParam;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;
import jp.co.draratro.ts.lspxsdk.ble.model.Language;
import jp.co.draratro.ts.lspxsdk.ble.model.PlaybackOrder;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;
import jp.co.draratro.ts.lspxsdk.models.DistributedPosterContentList;
import jp.co.draratro.ts.lspxsdk.models.DistributedPosterTagList;
import jp.co.draratro.ts.lspxsdk.models.PosterGroup;
import jp.co.draratro.ts.lspxsdk.models.PosterGroupList;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;
import jp.co.draratro.ts.lspxsdk.models.SettingsGeneral;
import jp.co.draratro.ts.lspxsdk.models.SettingsUpdateForce;
import jp.co.draratro.ts.lspxsdk.poster.WebGroup;
import jp.co.draratro.ts.lspxsdk.web.RowAPIResponse;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BleWebApiEventListener so it can pass itself as the listener to every request and
 * collect the reply body in lastResponse.
 */
@SuppressWarnings("SameParameterValue")
public class BleWebApiPassThroughIfs extends BleConnection implements BleWebApiEventListener {
    /**
     * Body of the latest successful request. Each request helper clears it before calling control
     * and reads it right after, so it is null whenever onSucceeded did not run. Every call site in
     * this class holds connectLock while this round trip runs.
     */
    private String lastResponse;
    /**
     * Reuses the control and device of an existing connection and passes that connection on as the
     * wrapped one.
     */
    BleWebApiPassThroughIfs(BleConnection decorated) {
        super(decorated.control, decorated.device, decorated);
    }

    /**
     * Check if specified strings are same.
     *
     * @param aName Specify string to be compared.
     * @param bName Specify string to compare.
     * @return true if specified strings are same. If else, false.
     */
    public static boolean isSame(String aName, String bName) {
        // Compares ignoring case, so "Abc" and "aBC" match; a null on either side gives false
        // rather than an exception.
        return (aName != null) && (bName != null) && (aName.compareToIgnoreCase(bName) == 0);
    }

    /**
     * Posts a new group tagged "slideshow0" (the tag getSlideshowGroupIds filters on) and returns
     * the group from the reply envelope's "result". The device may fill in fields such as the id.
     */
    public PosterGroup createSlideshowGroup() {
        PosterGroup posterGroup = new PosterGroup();
        posterGroup.tag = "slideshow0";
        Gson gson = new Gson();
        String json = gson.toJson(posterGroup);
        synchronized (connectLock) {
            autoConnect();
            String response = postRequest("/v1/poster/groups", json, this);
            RowAPIResponse response2 = gson.fromJson(response, RowAPIResponse.class);
            return gson.fromJson(response2.result, PosterGroup.class);
        }
    }

    /**
     * Reads the content paths under the group's bgm URI, then posts an empty group with the same
     * id to that URI, then deletes each old path under /v1/poster/contents/. The list is read
     * before the overwrite, so the old paths are still known. An empty or null id returns false
     * before any connection is made. Otherwise the result is true, and request errors propagate as
     * BleError.
     */
    public boolean deleteDistributedPosterBgm(String groupId) {
        synchronized (connectLock) {
            if (TextUtils.isEmpty(groupId)) {
                return false;
            }
            String uri = "/v1/welraro/dlcontents/groups/" + groupId + "/bgm";
            autoConnect();
            List<String> contents = getDistributedPosterContents(uri);
            postPosterGroup(groupId, uri);
            for (String content : contents) {
                deletePosterContent(content);
            }
        }
        return true;
    }

    /**
     * True only when the delete produced a body, i.e. onSucceeded ran; a null or empty id gives
     * false without connecting.
     */
    public boolean deleteDistributedPosterPhotos(String groupId) {
        synchronized (connectLock) {
            if (TextUtils.isEmpty(groupId)) {
                return false;
            }
            String uri = "/v1/welraro/dlcontents/groups/" + groupId + "/photos";
            autoConnect();
            return deleteRequest(uri, this) != null;
        }
    }

    /**
     * The group's tag picks the preset or user path, and the "/photos" collection under it is
     * deleted. For any other tag the base stays empty and the request path is just "/photos". The
     * result is true when a reply body came back.
     */
    public boolean deleteWelraRoContents(WebGroup parentGroup){
        boolean isSuccess = false;
        synchronized (connectLock) {
            if(parentGroup==null || TextUtils.isEmpty(parentGroup.id)){ return false; }
            String parent_uri = "";
            autoConnect();
            if(parentGroup.tag.equals("web_preset")){ parent_uri = "/v1/welraro/preset/groups/" + parentGroup.id; }
            else if(parentGroup.tag.equals("web_user")){ parent_uri = "/v1/welraro/user/groups/" + parentGroup.id; }

            isSuccess = deleteRequest(parent_uri+"/photos", this)!=null;
        }
        return isSuccess;
    }

    /**
     * Deletes every access point whose essid equals the argument exactly (case-sensitive) and
     * returns the last one deleted, or null if none matched. Entries with a null essid are
     * skipped. The nested getAccessPointList and deleteAccessPoint calls take connectLock again,
     * which works because Java monitors are reentrant.
     */
    public SettingsAp deleteAccessPoint(String essid) throws BleError {
        SettingsAp oldAp = null;
        synchronized (connectLock) {
            SettingsAp[] aps = getAccessPointList();
            for (SettingsAp ap : aps) {
                String name = ap.essid;
                if (name == null) {
                    continue;
                }
                if (name.compareTo(essid) == 0) {
                    deleteAccessPoint(ap);
                    oldAp = ap;
                }
            }
        }
        return oldAp;
    }

    /**
     * Deletes by the entry's id and returns the same object it was given; the reply body is not
     * checked.
     */
    public SettingsAp deleteAccessPoint(SettingsAp settingsAp) {
        synchronized (connectLock) {
            String uri = "/v1/settings/ap/" + settingsAp.id;
            autoConnect();
            deleteRequest(uri, this);
            return settingsAp;
        }
    }

    /**
     * Progress reports are ignored because every request here waits for the full reply.
     */
    @Override
    public void onProgress(final float percent) {
        //do nothing.
    }

    /**
     * The status code is ignored; only the body is kept for the request helper to return.
     */
    @Override
    public void onSucceeded(final int statusCode, final String response) {
        lastResponse = response;
    }

    /**
     * Only the name is filled in, and the returned name comes from setSettingsGeneral, which gives
     * back what was sent rather than what the device replied.
     */
    public String setDeviceName(String deviceName) throws BleError {
        SettingsGeneral settingsGeneral = new SettingsGeneral();
        settingsGeneral.name = deviceName;
        SettingsGeneral setting = setSettingsGeneral(settingsGeneral);
        return setting.name;
    }

    /**
     * Uses a path without the /v1 prefix and reads a top-level "pin" with org.json. A missing or
     * non-string pin gives "", while a null reply makes parseJson throw LOW_LAYER_UNKNOWN.
     */
    public String enterWpsPin() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/settings/wpsPin";
            String response = postRequest(uri, "{}", this);
            try {
                return parseJson(response).getString("pin");
            } catch (JSONException e) {
                // do nothing.
            }
            return "";
        }
    }

    /**
     * Posts an empty object to the cancel path; the reply is not read.
     */
    public void exitWpsPin() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/settings/wpsCancel";
            postRequest(uri, "{}", this);
        }
    }

    /**
     * SneakyThrows lets the BleError below escape without a throws clause. Unlike the other
     * envelope readers, this one reads the envelope's "message" field.
     */
    @SneakyThrows
    public SettingsUpdateForce firmwareUpdateForce() {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/firmwareUpdateForce";
            String json = getRequest(uri, this);
            Gson gson = new Gson();
            try {
                RowAPIResponse response = gson.fromJson(json, RowAPIResponse.class);
                // Gson returns null for a null or empty body; raising JsonSyntaxException here
                // sends that case through the same catch, so it also becomes VALUE_MISMATCH with
                // the raw text attached.
                if (response == null) {
                    throw new JsonSyntaxException("");
                }
                return gson.fromJson(response.message, SettingsUpdateForce.class);
            } catch (JsonSyntaxException e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", json, e.getMessage()));
            }
        }
    }

    /**
     * Reads the envelope's "result" as an array of access points. An empty or unparsable reply
     * becomes VALUE_MISMATCH, with the raw text in the message.
     */
    public SettingsAp[] getAccessPointList() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/ap";
            String json = getRequest(uri, this);
            Gson gson = new Gson();
            try {
                RowAPIResponse response = gson.fromJson(json, RowAPIResponse.class);
                if (response == null) {
                    throw new JsonSyntaxException("");
                }
                return gson.fromJson(response.result, SettingsAp[].class);
            } catch (JsonSyntaxException e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", json, e.getMessage()));
            }
        }
    }

    /**
     * Returns the envelope's "result" as a tag list; this reader has no null check or conversion
     * to BleError.
     */
    public DistributedPosterTagList getDistributedPosterTags() {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/welraro/dlcontents/groups/tags";
            String response = getRequest(uri, this);
            Gson gson = new Gson();
            RowAPIResponse response2 = gson.fromJson(response, RowAPIResponse.class);
            return gson.fromJson(response2.result, DistributedPosterTagList.class);
        }
    }

    /**
     * Asks each slideshow group in list order for its order value and stops at the first non-empty
     * one. If there are no such groups or every value is empty, the result is "". Each lookup
     * takes connectLock on its own, so the groups are not read as one atomic step.
     */
    public String getMySlideShowPlaybackOrder() throws BleError {
        String result = "";
        List<String> ids = getSlideshowGroupIds();
        for (String id : ids) {
            String uri = "/v2/poster/groups/" + id + "/order";
            result = getStringValue(uri);
            if (!TextUtils.isEmpty(result)) {
                break;
            }
        }
        return result;
    }

    /**
     * Reads result.value from the v2 duration endpoint as a long; a reply without that value gives
     * 0.
     */
    public long getPlaybackInterval() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v2/poster/duration";
            String response = getRequest(uri, this);
            return parseLongValue(response);
        }
    }

    /**
     * Fetches the poster group list with the query shown and returns the envelope's "result". Null
     * or bad JSON becomes VALUE_MISMATCH.
     */
    public PosterGroupList getPosterGroupList() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/poster/groups?index=12";
            String json = getRequest(uri, this);
            Gson gson = new Gson();
            try {
                RowAPIResponse response = gson.fromJson(json, RowAPIResponse.class);
                if (response == null) {
                    throw new JsonSyntaxException("");
                }
                return gson.fromJson(response.result, PosterGroupList.class);
            } catch (JsonSyntaxException e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", json, e.getMessage()));
            }
        }
    }

    /**
     * Returns result.posterResume and throws VALUE_MISMATCH if it is missing, so there is no
     * silent default.
     */
    public boolean getResumeModeIsPosterResume() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/posterResume";
            String response = getRequest(uri, this);
            return parsePosterResume(response);
        }
    }

    /**
     * Same envelope handling as getAccessPointList, decoding "result" as general settings.
     */
    public SettingsGeneral getSettingsGeneral() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/general";
            String json = getRequest(uri, this);
            Gson gson = new Gson();
            try {
                RowAPIResponse response = gson.fromJson(json, RowAPIResponse.class);
                if (response == null) {
                    throw new JsonSyntaxException("");
                }
                return gson.fromJson(response.result, SettingsGeneral.class);
            } catch (JsonSyntaxException e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", json, e.getMessage()));
            }
        }
    }

    /**
     * Reads a top-level "version" rather than one inside "result". Parse failures and a missing
     * field both throw VALUE_MISMATCH, with the raw reply in the message.
     */
    public String getVersion() throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/firmwareGetPackageVersion";
            String json = getRequest(uri, this);
            JsonElement element;
            try {
                element = new JsonParser().parse(json);
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", json, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if (object != null) {
                    if (object.has("version")) {
                        return object.get("version").getAsString();
                    }
                }
            }
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                    String.format("JsonSyntaxException[value:%s]", json));
        }
    }

    /**
     * isPreset picks the collection: group "g1" with isPreset true reads
     * /v1/welraro/preset/groups/g1/order. The value comes from getStringValue, so a missing value
     * gives "".
     */
    public String getWelraRoOrder(String groupId, final boolean isPreset) throws BleError {
        String uri;
        if (isPreset) {
            uri = "/v1/welraro/preset/groups/" + groupId + "/order";
        } else {
            uri = "/v1/welraro/user/groups/" + groupId + "/order";
        }
        return getStringValue(uri);
    }

    /**
     * Reads result.num_photos for a preset group. Any parse failure, including a root that is not
     * an object, is caught and rethrown as VALUE_MISMATCH, and a missing count also throws.
     */
    public int getWebPresetPosterImageCount(String groupId) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String parent_uri = "/v1/welraro/preset/groups/" + groupId;
            String uri = parent_uri + "/photos/count";
            String response = getRequest(uri, this);
            JsonElement element;
            try {
                JsonElement root = new JsonParser().parse(response);
                if (root != null) {
                    element = root.getAsJsonObject().get("result");
                } else {
                    element = null;
                }
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if (object != null) {
                    if (object.has("num_photos")) {
                        return object.get("num_photos").getAsInt();
                    }
                }
            }
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                    String.format("JsonSyntaxException[value:%s]", response));
        }
    }

    /**
     * Same as the preset count, but under the user groups path.
     */
    public int getWebUserPosterImageCount(String groupId) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String parent_uri = "/v1/welraro/user/groups/" + groupId;
            String uri = parent_uri + "/photos/count";
            String response = getRequest(uri, this);
            JsonElement element;
            try {
                JsonElement root = new JsonParser().parse(response);
                if (root != null) {
                    element = root.getAsJsonObject().get("result");
                } else {
                    element = null;
                }
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if (object != null) {
                    if (object.has("num_photos")) {
                        return object.get("num_photos").getAsInt();
                    }
                }
            }
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                    String.format("JsonSyntaxException[value:%s]", response));
        }
    }

    /**
     * Fetches the user group itself and returns result.title. A missing title gives "" instead of
     * an error, unlike the count readers.
     */
    public String getWebUserPosterTitle(String posterId) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String parent_uri = "/v1/welraro/user/groups/" + posterId;
            String uri = parent_uri;
            String response = getRequest(uri, this);
            JsonElement element;
            try {
                JsonElement root = new JsonParser().parse(response);
                if (root != null) {
                    element = root.getAsJsonObject().get("result");
                } else {
                    element = null;
                }
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if (object != null) {
                    if (object.has("title")) {
                        return object.get("title").getAsString();
                    }
                }
            }
            return "";
        }
    }

    /**
     * Reads the Wi-Fi state through the device interface, not through this class's request
     * helpers.
     */
    public WifiConnection getWifiConnection() throws BleError {
        return getDeviceIfs().getWifiStatus();
    }

    /**
     * Uses the language reported by Language.here().
     */
    public String setLanguage() {
        return setLanguage(Language.here());
    }

    /**
     * Posts the language into the general settings and returns the argument unchanged; the device
     * reply is not checked.
     */
    public String setLanguage(String language) {
        synchronized (connectLock) {
            String json = String.format("{\"language\":\"%s\"}", language);
            autoConnect();
            String uri = "/v1/settings/general";
            postRequest(uri, json, this);
            return language;
        }
    }

    /**
     * Writes the order name to every slideshow group and returns the value echoed for the last
     * one; with no slideshow groups it sends nothing and returns "".
     */
    public String setMySlideShowPlaybackOrder(PlaybackOrder playbackOrder) throws BleError {
        String result = "";
        List<String> ids = getSlideshowGroupIds();
        for (String id : ids) {
            String uri = "/v2/poster/groups/" + id + "/order";
            result = postStringValue(uri, playbackOrder.getName());
        }
        return result;
    }

    /**
     * For 5000 the body is {"value":5000}; true only if result.value in the reply is also 5000. A
     * reply without the value parses as 0, which fails unless 0 was requested.
     */
    public boolean setPlaybackInterval(long duration) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v2/poster/duration";
            String json = String.format("{\"value\":%d}", duration);
            String response = postRequest(uri, json, this);
            long result = parseLongValue(response);
            return (result == duration);
        }
    }

    /**
     * The boolean formats as a bare true or false literal. If the echoed posterResume differs,
     * VALUE_MISMATCH is thrown; a missing one throws from parsePosterResume.
     */
    public boolean setPosterResumeMode(boolean isPosterResume) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/posterResume";
            String json = String.format("{\"posterResume\":%s}", isPosterResume);
            String response = postRequest(uri, json, this);
            if (parsePosterResume(response) != isPosterResume) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", json, ""));
            }
            return isPosterResume;
        }
    }

    /**
     * Serializes and posts the settings, then returns an object decoded from the JSON that was
     * sent, so the result mirrors the request and the device reply is ignored.
     */
    public SettingsGeneral setSettingsGeneral(SettingsGeneral settings) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String uri = "/v1/settings/general";
            Gson gson = new Gson();
            try {
                String json = gson.toJson(settings, SettingsGeneral.class);
                postRequest(uri, json, this);
                SettingsGeneral general = gson.fromJson(json, SettingsGeneral.class);
                return general;
            } catch (JsonSyntaxException e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", settings.toString(), e.getMessage()));
            }
        }
    }

    /**
     * Sends the value as a bare integer under "time"; the reply is not read.
     */
    public void setTime(long time) {
        synchronized (connectLock) {
            String json = String.format("{\"time\":%d}", time);
            autoConnect();
            String uri = "/v1/settings/time";
            postRequest(uri, json, this);
        }
    }

    /**
     * Picks the preset or user order path as getWelraRoOrder does. The order JSON text is sent as
     * a string under "value" and the echoed value is returned.
     */
    public String setWelraRoOrder(String groupId, String orderJson, final boolean isPreset) throws BleError {
        String uri;
        if (isPreset) {
            uri = "/v1/welraro/preset/groups/" + groupId + "/order";
        } else {
            uri = "/v1/welraro/user/groups/" + groupId + "/order";
        }
        return postStringValue(uri, orderJson);
    }

    /**
     * Sends Wi-Fi credentials and, when autoConnect is set, polls the Wi-Fi state until it stops
     * connecting, the wait times out or the call is cancelled. If the device already reports a
     * valid link to the same SSID (ignoring case), it returns at once without sending anything.
     * The cancelled flag is cleared at the start and again in the finally block, so a cancel only
     * affects the call in progress.
     */
    public WifiConnection setWifi(String essid, String password, boolean autoConnect, int timeoutMillis) throws BleError {
        synchronized (connectLock) {
            try {
                cancelled = false;
                autoConnect();
                WifiConnection init = getWifiConnection();
                if (init.isValid() && essid.compareToIgnoreCase(init.ssid) == 0) { //but key maybe wrong
                    return init;
                }
                WifiConnection connection = null;
                String ssidBefore = null;
                try {
                    // On success ssidBefore is the essid just sent; it is returned when
                    // autoConnect is false.
                    ssidBefore = postWifiCredentials(essid, password);
                } catch (BleError bleError) {
                    switch (bleError.code) {
                        // A low-layer failure here does not abort: the wait continues, but is
                        // shortened. For example, a timeout of 30000 becomes 23000.
                        case LOW_LAYER_UNKNOWN:
                            // cap the wait for the connection
                            if (timeoutMillis > 23000) {
                                timeoutMillis = 23000;
                            }
                            ssidBefore = null;
                            break;
                        default:
                            throw bleError;
                    }
                }
                if (autoConnect) {
                    // Holds the wall-clock start of the wait, and the timeout is measured from it,
                    // not from the start of the method.
                    long elapsedTime = new Date().getTime();
                    //wait for link of wifi. Check to connect in a case.
                    while ((connection == null) || connection.isConnecting()) {
                        BleLog.d(String.format("[wait connection] %s",
                                connection==null?"null":connection.status));
                        // Checked on every pass, so setting cancelled stops the wait with
                        // CANCELED.
                        if (cancelled) {
                            throw new BleError(BleError.BleErrorCode.CANCELED,
                                    String.format("connection can not be confirmed"));
                        }
                        if (new Date().getTime() - elapsedTime > timeoutMillis) {
                            throw new BleError(BleError.BleErrorCode.TIMEOUT,
                                    String.format("connection can not be confirmed"));
                        }
                        try {
                            connection = getWifiConnection();
                            Logger.debug("setWifi", connection.toString());
                        } catch (BleError bleError) {
                            // A bad or low-layer status read is retried on the next pass, and the
                            // last good status is kept. Any other error ends the call.
                            switch (bleError.code) {
                                case VALUE_MISMATCH:
                                case LOW_LAYER_UNKNOWN:
                                    break;
                                default:
                                    throw bleError;
                            }
                        }
                    }
                    // Success needs a connected state and an SSID equal to the request with case
                    // counted. Any other final state throws CONNECTION_FAILED with the status
                    // text.
                    if ((connection.isConnected()) && (connection.ssid.compareTo(essid) == 0)) {
                        return connection;
                    } else {
                        throw new BleError(BleError.BleErrorCode.CONNECTION_FAILED, connection.toString());
                    }
                } else {
                    // Without waiting, the caller gets only the SSID that was sent, or null if
                    // sending hit a low-layer error.
                    return new WifiConnection(null, ssidBefore);
                }
            } finally {
                cancelled = false;
            }
        }
    }

    /**
     * Posts the group's JSON to its distributed-content path. The result is true only if the
     * echoed title and tag both match what was sent, with null and "" treated as equal. For
     * example, sent title "A" with an empty tag and a reply with title "A" and a null tag gives
     * true. A null group or empty id gives false without connecting.
     */
    public boolean updateDistributedPosterGroup(PosterGroup posterGroup) {
        boolean result = false;
        synchronized (connectLock) {
            if ((posterGroup == null) || TextUtils.isEmpty(posterGroup.id)) {
                return false;
            }
            autoConnect();
            String uri = "/v1/welraro/dlcontents/groups" + "/" + posterGroup.id;
            String json = posterGroup.getJson().toString();
            String response = postRequest(uri, json, this);
            Gson gson = new Gson();
            RowAPIResponse response2 = gson.fromJson(response, RowAPIResponse.class);
            PosterGroup tmpGroup = gson.fromJson(response2.result, PosterGroup.class);
            if (TextUtils.isEmpty(posterGroup.title)) {
                result = TextUtils.isEmpty(tmpGroup.title);
            } else {
                result = posterGroup.title.equals(tmpGroup.title);
            }
            if (TextUtils.isEmpty(posterGroup.tag)) {
                result = result && TextUtils.isEmpty(tmpGroup.tag);
            } else {
                result = result && posterGroup.tag.equals(tmpGroup.tag);
            }
        }
        return result;
    }

    /**
     * Renames a user group and returns true only if the echoed result.title equals the new title
     * exactly. Empty arguments return false before connecting, and a reply without a title also
     * gives false.
     */
    public boolean updateWebUserPosterName(String posterId, String posterTitle) throws BleError {
        synchronized (connectLock) {
            if( TextUtils.isEmpty(posterId)|| TextUtils.isEmpty(posterTitle) ){ return false; }
            String parent_uri = "/v1/welraro/user/groups/" + posterId;
            String uri = parent_uri;
            // built as a JSON object so quotes and backslashes in the title are escaped
            JsonObject body = new JsonObject();
            body.addProperty("title", posterTitle);
            String json = body.toString();
            autoConnect();
            String response = postRequest(uri, json, this);
            JsonElement element;
            try {
                JsonElement root = new JsonParser().parse(response);
                if (root != null) {
                    element = root.getAsJsonObject().get("result");
                } else {
                    element = null;
                }
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if (object != null) {
                    if (object.has("title")) {
                        String title = object.get("title").getAsString();
                        return posterTitle.equals(title);
                    }
                }
            }
            return false;
        }
    }

    /**
     * Clears lastResponse, runs the synchronous delete with this object as listener, and throws
     * the returned BleError if it marks an error. Otherwise it returns what onSucceeded stored.
     */
    @SneakyThrows
    protected String deleteRequest(final String uri, final BleWebApiEventListener listener) {
        lastResponse = null;
        BleError res = control.webApiDeleteSync(BleWebApiParam.createGet(uri, this));
        if (res.isError()) {
            throw res;
        }
        return lastResponse;
    }

    /**
     * Same round trip as deleteRequest, using the synchronous GET call.
     */
    @SneakyThrows
    protected String getRequest(final String uri, final BleWebApiEventListener listener) {
        lastResponse = null;
        BleError res = control.webApiGetSync(BleWebApiParam.createGet(uri, this));
        if (res.isError()) {
            throw res;
        }
        return lastResponse;
    }

    /**
     * A null reply throws LOW_LAYER_UNKNOWN, and text that org.json cannot parse throws
     * VALUE_MISMATCH.
     */
    protected JSONObject parseJson(String response) throws BleError {
        try {
            if (response == null) {
                throw new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN,
                        "Failed @ parsing WebAPI Response. json is null");
            }
            return new JSONObject(response);
        } catch (JSONException e) {
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, "Failed @ parsing WebAPI Response");
        }
    }

    /**
     * Same round trip as the other helpers, with the JSON body added to the POST parameters.
     */
    @SneakyThrows
    protected String postRequest(final String uri, String json, final BleWebApiEventListener listener) {
        lastResponse = null;
        BleError bleIfError = control.webApiPostSync(BleWebApiParam.createPost(uri, json, this));
        if (bleIfError.isError()) {
            throw bleIfError;
        }
        return lastResponse;
    }

    /**
     * Wraps the value as {"value": ...}; a null value is sent as the text "null" because of
     * String.valueOf. It returns result.value from the reply, or "" if the reply has no value.
     */
    private String postStringValue(final String uri, String value) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            // built as a JSON object so quotes and backslashes in the value are escaped
            JsonObject body = new JsonObject();
            body.addProperty("value", String.valueOf(value));
            String json = body.toString();
            String response = postRequest(uri, json, this);
            JsonElement element;
            try {
                JsonElement root = new JsonParser().parse(response);
                if (root != null) {
                    element = root.getAsJsonObject().get("result");
                } else {
                    element = null;
                }
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if ((object != null) && object.has("value")) {
                    return object.get("value").getAsString();
                }
            }
            return "";
        }
    }

    /**
     * A null password is sent as the text "null". The return value is the SSID argument itself,
     * not anything read from the reply.
     */
    private String postWifiCredentials(String ssid, String pass) throws BleError {
        // built as a JSON object so quotes and backslashes in the credentials are escaped
        JsonObject body = new JsonObject();
        body.addProperty("essid", ssid);
        body.addProperty("password", String.valueOf(pass));
        postRequest("/settings/setWifi", body.toString(), this);
        return ssid;
    }

    /**
     * Overwrites the group at the given URI with one that has the same id and an empty contents
     * array, and returns the group from the reply's "result". Callers hold connectLock.
     */
    private PosterGroup postPosterGroup(String groupId, String uri) {
        autoConnect();
        PosterGroup posterGroup = new PosterGroup(groupId, null, null, 0, null, 0, 0, new JsonArray(), null);
        Gson gson = new Gson();
        String json = gson.toJson(posterGroup);
        String response = postRequest(uri, json, this);
        RowAPIResponse response2 = gson.fromJson(response, RowAPIResponse.class);
        return gson.fromJson(response2.result, PosterGroup.class);
    }

    /**
     * The path is appended to the URI unchanged, so it must already be in the form the device
     * expects.
     */
    private void deletePosterContent(String posterPath) {
        autoConnect();
        String uri = "/v1/poster/contents/" + posterPath;
        deleteRequest(uri, this);
    }

    /**
     * Takes a full URI despite the parameter name. It reads "result" as a content list and
     * converts its contents array to strings. If there is no list, the result is empty. The list
     * from Arrays.asList has a fixed size, so callers must not add to it.
     */
    private List getDistributedPosterContents(String posterGroup) {
        Gson gson = new Gson();
        autoConnect();
        String json = getRequest(posterGroup, this);
        RowAPIResponse response = gson.fromJson(json, RowAPIResponse.class);
        DistributedPosterContentList contentList = gson.fromJson(response.result, DistributedPosterContentList.class);
        List<String> paths = new ArrayList<>();
        if (contentList != null) {
            String[] output = gson.fromJson(contentList.contents.toString(), String[].class);
            paths = Arrays.asList(output);
        }
        return paths;
    }

    /**
     * Reads result.value as a long. Bad JSON becomes VALUE_MISMATCH, and a missing value returns 0
     * rather than throwing.
     */
    private long parseLongValue(String response) throws BleError {
        JsonElement element;
        try {
            JsonElement root = new JsonParser().parse(response);
            if (root != null) {
                element = root.getAsJsonObject().get("result");
            } else {
                element = null;
            }
        } catch (Exception e) {
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                    String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
        }
        if (element != null) {
            JsonObject object = element.getAsJsonObject();
            if ((object != null) && object.has("value")) {
                return object.get("value").getAsLong();
            }
        }
        return 0;
    }

    /**
     * Takes connectLock itself, so it can be called both with and without the lock already held.
     * It returns result.value as a string, or "" if that value is missing.
     */
    private String getStringValue(final String uri) throws BleError {
        synchronized (connectLock) {
            autoConnect();
            String response = getRequest(uri, this);
            JsonElement element;
            try {
                JsonElement root = new JsonParser().parse(response);
                if (root != null) {
                    element = root.getAsJsonObject().get("result");
                } else {
                    element = null;
                }
            } catch (Exception e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                        String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
            }
            if (element != null) {
                JsonObject object = element.getAsJsonObject();
                if ((object != null) && object.has("value")) {
                    return object.get("value").getAsString();
                }
            }
            return "";
        }
    }

    /**
     * Unlike the long and string readers, a missing posterResume is an error rather than a
     * default.
     */
    private boolean parsePosterResume(String response) throws BleError {
        JsonElement element;
        try {
            JsonElement root = new JsonParser().parse(response);
            if (root != null) {
                element = root.getAsJsonObject().get("result");
            } else {
                element = null;
            }
        } catch (Exception e) {
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                    String.format("JsonSyntaxException[value:%s/e:%s]", response, e.getMessage()));
        }
        if (element != null) {
            JsonObject object = element.getAsJsonObject();
            if ((object != null) && object.has("posterResume")) {
                return object.get("posterResume").getAsBoolean();
            }
        }
        throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH,
                String.format("JsonSyntaxException[value:%s/e:%s]", response, ""));
    }

    /**
     * Decodes the list's "list" field as groups and keeps, in order, the ids of those tagged
     * "slideshow0"; null entries are skipped. getPosterGroupList takes connectLock itself.
     */
    private List getSlideshowGroupIds() throws BleError {
        List<String> ids = new ArrayList<>();
        Gson gson = new Gson();
        PosterGroupList groupList = getPosterGroupList();
        PosterGroup[] groups = gson.fromJson(groupList.list, PosterGroup[].class);
        for (PosterGroup group : groups) {
            if ((group != null) && group.tag.equals("slideshow0")) {
                ids.add(group.id);
            }
        }
        return ids;
    }
}
