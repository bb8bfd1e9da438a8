/*
 * Manages one projector-style device through its settings web API, with a BLE pass-through as a
 * fallback for some reads. The static connect methods create controllers and share them through
 * one map keyed by "baseUrl:port"; clear resets them all. Each ON or OFF alarm is stored on the
 * device as seven daily timers that share the tag "timer_on" or "timer_off". Setting an alarm
 * first snapshots the existing timers, then creates the new week, then deletes the snapshot's
 * timers with that tag; reading an alarm takes the first timer with the tag and turns its seconds
 * back into "HH:mm". Firmware and version calls parse the JSON reply text with Gson's JsonParser
 * and read one field from it.
 */
package jp.co.draratro.ts.lspxsdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventListener;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.models.APIModelBase;
import jp.co.draratro.ts.lspxsdk.models.SettingsAlarm;
import jp.co.draratro.ts.lspxsdk.models.SettingsAp;
import jp.co.draratro.ts.lspxsdk.models.SettingsConnection;
import jp.co.draratro.ts.lspxsdk.models.SettingsGeneral;
import jp.co.draratro.ts.lspxsdk.models.SettingsLanguage;
import jp.co.draratro.ts.lspxsdk.models.SettingsTime;
import jp.co.draratro.ts.lspxsdk.models.SettingsTimer;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;
import jp.co.draratro.ts.lspxsdk.web.TransferProgressListener;

/**
 * Instances are normally obtained through connect rather than built directly, so that callers
 * using the same address share one controller and its clients.
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public final class DeviceController {

	// Carries a value together with its allowed bounds; the outer class fills the protected fields
	// directly.
	public static class PropertyValue {
		protected int min;
		protected int max;
		protected int value;

		public int getMax() {
			return max;
		}

		public int getMin() {
			return min;
		}

		public int getValue() {
			return this.value;
		}
	}

	// Shared by every controller; connect resets it to null before each uncached probe and stores
	// the probe failure here, and GetLastError reads it.
	static Exception lastError = null;
	// Raw map from "baseUrl:port" to DeviceController; created lazily under the class lock in
	// connect and emptied by clear.
	static ConcurrentHashMap controllers;

	// Created in initialize and set to null by resetClients; nearly every instance method sends
	// its request through it.
	RowSettingsAPI settingsApi;
	Gson gson;
	// Uses the device's default time zone for both parsing alarm strings and formatting timer
	// times.
	SimpleDateFormat timeFormat;
	// Non-null only for a controller that connect built from the current BLE connection;
	// isConnected checks nothing else.
	private BleConnection connection;
	PropertyValue  volume;
	// These two tags are the only way alarm timers are told apart from other timers returned by
	// the device.
	final String timerOnTag = "timer_on";
	final String timerOffTag = "timer_off";
	final String timePattern = "HH:mm";

	// Uses RowSettingsAPI's default base URL.
	public DeviceController() {
		initialize(null);
	}

	public DeviceController(String baseUrl) {
		initialize(baseUrl);
	}

	private boolean isConnected() {
		return (connection != null);
	}

	// Always true, so getName and getRegisteredAp always try the web API before considering BLE.
	private boolean isWebApiAvailable() {
		return true;
	}

	void resetClients() {
		settingsApi = null;
		gson = null;
	}

	void deleteTimersByTag(String targetTag) {
		SettingsTimer[] timers = fetchTimers();
		deleteTimers(targetTag, timers);
	}

	// A null array is a no-op; timers with a null or empty tag are skipped, and a failed delete is
	// swallowed so the remaining matches are still tried.
	void deleteTimers(String targetTag, SettingsTimer[] timers) {

		if (timers == null) return;

		String id;
		String tag;
		for (APIModelBase timer : timers) {
			try {
				id = timer.id;
				tag = timer.tag;
				if (!TextUtils.isEmpty(tag) && tag.equals(targetTag)) {
					settingsApi.deleteTimer(id);
				}
			} catch (Exception ignore) {
			}
		}
	}

	// Retries once, only when the first call threw or returned null; returns null when both
	// attempts fail.
	SettingsTimer[] fetchTimers() {
		SettingsTimer[] timers = null;
		try {
			timers = settingsApi.getTimersList();
		} catch (Exception ignore) {
		}

		if(timers == null) {
			try {
				timers = settingsApi.getTimersList();
			} catch (Exception ignore) {
			}
		}
		return timers;
	}

	void initialize(String baseUrl) {
		if (!TextUtils.isEmpty(baseUrl)) {
			settingsApi = new RowSettingsAPI(baseUrl);
		} else {
			settingsApi = new RowSettingsAPI();
		}
		gson = new Gson();
		timeFormat = new SimpleDateFormat(timePattern);
	}

	// Timers are fetched before the new ones are created, so the final delete removes only the
	// older week even though the new timers carry the same tag.
	void createAlarmTimers(String alt, boolean isOn) {

		SettingsTimer timer;

		String tag = (isOn) ? timerOnTag : timerOffTag;
		String state = (isOn) ? "on" : "off";

		SettingsTimer[] timers = fetchTimers();

		Calendar calendar = Calendar.getInstance();

		Calendar calAlt = Calendar.getInstance();
		// If alt cannot be parsed, calAlt keeps the current time, so the alarm falls at the
		// present hour and minute.
		try {
			calAlt.setTime(timeFormat.parse(alt));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Keeps today's date and takes only hour and minute from alt, e.g. "07:30" gives today
		// 07:30:00.000 local time.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), calAlt.get(Calendar.HOUR_OF_DAY), calAlt.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		long time;
		// Offset of the default zone from UTC in milliseconds now, e.g. 32,400,000 for UTC+9.
		int tzdeff = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// One timer per day starting today, even when today's time has already passed.
		for (int i = 0; i < 7; i++) {
			timer = new SettingsTimer();
			// Adding the offset stores the local wall time as if it were UTC: 07:30 at UTC+9 is
			// 22:30 UTC the previous day, plus 9 hours gives the seconds for 07:30 UTC.
			// getCurrentONAlarm and getCurrentOFFAlarm subtract the same offset to undo this.
			time = (calendar.getTimeInMillis() + tzdeff) / 1000L;
			timer.time = time;
			timer.state = state;
			timer.tag = tag;
			settingsApi.createTimer(timer);
			calendar.add(Calendar.HOUR, 24);
		}
		deleteTimers(tag, timers);
	}

	// ---- static methods ----

	public static DeviceController connect(@NonNull String baseUrl) throws IOException {
		//noinspection ResultOfMethodCallIgnored
		new URL(baseUrl);  // throws exception
		return connect(baseUrl, 80);
	}

	// A cached address returns its controller without any probe. Otherwise a failed probe falls
	// back to the current BLE connection, and only a controller reached over the web API is put in
	// the map.
	public static DeviceController connect(@NonNull String baseUrl, int port) throws IOException {

		DeviceController controller;
		synchronized (DeviceController.class) {
			if (controllers == null) {
				controllers = new ConcurrentHashMap();
			}
		}

		// Any negative port, such as -1, is treated as 80.
		if(port < 0) port = 80;

		String address = baseUrl + ":" + String.valueOf(port);

		if (controllers.containsKey(address)) {
			controller = (DeviceController) controllers.get(address);
		} else {
			lastError = null;
			try {
				// A false reply is turned into an IOException so that a negative answer and a
				// thrown error both end up in lastError.
				if (!RowSettingsAPI.isAvailable(address)) throw new IOException("No reply from " + address);
			} catch (Exception e) {
				lastError = e;
			}

			if(lastError != null) {
				// The BLE controller uses RowSettingsAPI's default URL and is not cached, so each
				// such connect builds a new one.
				BleConnection connection = BleConnector.getCurrentConnection();
				if (connection != null) {
					controller = new DeviceController();
					controller.connection = connection;
				} else {
					throw new IOException(String.format("Illegal address[%s:%d]", baseUrl, port));
				}
			} else {
				controller = new DeviceController(address);
				if (controllers.putIfAbsent(address, controller) == null) {
					controllers.putIfAbsent(address, controller);
				}
			}
		}
		return controller;
	}

	// Returns the failure from the most recent uncached connect, or null if its probe succeeded.
	public static Exception GetLastError() {
		return lastError;
	}


	// Controllers that came from the BLE fallback are not in the map and are left untouched.
	public static void clear() {
		if (controllers != null) {
			Collection<DeviceController> controllers = DeviceController.controllers.values();
			for (DeviceController controller : controllers) {
				controller.resetClients();
			}
			DeviceController.controllers.clear();
		}
	}

	// ---- instance methods ----

	public void deleteAlarm(int game) {
	}

	public void deleteOFFAlarms() {
		deleteTimersByTag(timerOffTag);
	}

	public void deleteONAlarms() {
		deleteTimersByTag(timerOnTag);
	}

	public void deleteOffAlarms(SettingsTimer[] timers) {
		deleteTimers(timerOffTag, timers);
	}

	public void deleteOnAlarms(SettingsTimer[] timers) {
		deleteTimers(timerOnTag, timers);
	}

	public void enableCurrentOFFAlarm(boolean enable) {
		getCurrentOFFAlarm().state = enable ? "on" : "off";
	}

	public void enableCurrentONAlarm(boolean enable) {
		getCurrentONAlarm().state = enable ? "on" : "off";
	}

	public SettingsAlarm getAlarm(String s) {
		return null;
	}

	public SettingsAlarm[] getAlarmList() {
		return null;
	}

	public SettingsLanguage getAvailableLanguages() {
		return settingsApi.getLanguage();
	}

	public PropertyValue getBrightness() {
		PropertyValue brightness =  new PropertyValue();
		brightness.max = 255;
		brightness.min = 0;
		brightness.value = 120;
		return brightness;
	}

	public SettingsConnection getConnectionInformation() {
		return settingsApi.getConnectionSetting();
	}

	// Returns null when the fetch fails, the list is empty or no timer has the tag. Continuing the
	// UTC+9 example, a stored 07:30 UTC minus 9 hours is 22:30 UTC, formatted locally as "07:30".
	// The state reflects the tag, not the timer's own state.
	public SettingsAlarm getCurrentOFFAlarm() {
		SettingsAlarm currentAlarm = null;
		SettingsTimer[] timers = fetchTimers();
		if (timers == null || timers.length == 0) return null;

		SettingsTimer targetTimer = null;
		int count = timers.length;
		String tag;
		String currentTag = timerOffTag;
		for (int i = 0; i < count; i++) {
			tag = timers[i].tag;
			if (!TextUtils.isEmpty(tag) && tag.equals(currentTag)) {
				targetTimer = timers[i];
				break;
			}
		}
		if(targetTimer == null) {
			return null;
		}

		currentAlarm = new SettingsAlarm();
		int tzdeff = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		currentAlarm.time = timeFormat.format(new Date((targetTimer.time * 1000L) - tzdeff));
		currentAlarm.state = "off";
		return currentAlarm;
	}

	// Mirrors getCurrentOFFAlarm with the "timer_on" tag and state "on".
	public SettingsAlarm getCurrentONAlarm() {
		SettingsAlarm currentAlarm = null;

		SettingsTimer[] timers = fetchTimers();
		if (timers == null || timers.length == 0) return null;

		SettingsTimer targetTimer = null;
		int count = timers.length;
		String tag;
		String currentTag = timerOnTag;
		for (int i = 0; i < count; i++) {
			tag = timers[i].tag;
			if (!TextUtils.isEmpty(tag) && tag.equals(currentTag)) {
				targetTimer = timers[i];
				break;
			}
		}

		if(targetTimer == null) {
			return null;
		}
		currentAlarm = new SettingsAlarm();
		int tzdeff = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		currentAlarm.time = timeFormat.format(new Date((targetTimer.time * 1000L) - tzdeff));
		currentAlarm.state = "on";
		return currentAlarm;
	}

	public PropertyValue getFocalLength() {
		PropertyValue value = new PropertyValue();
		value.max = 50;
		value.min = 21;
		value.value = 25;
		return value;
	}

	public String getIpAddress() {
		return null;
	}

	public PropertyValue getKeyStoneAngle() {
		PropertyValue ret = new PropertyValue();
		ret.max = 10;
		ret.min = -10;
		ret.value = 2;
		return ret;
	}

	public String getLanguage() {
		return settingsApi.getLanguage().selected;
	}

	// Returns -1 when the API gives no time setting.
	public long getLocalTime() {
		long ret = -1;
		SettingsTime settingsTime = settingsApi.getTimeSetting();
		if (settingsTime != null) {
			ret = settingsTime.time;
		}
		return ret;
	}

	// Tries the web API first; if it throws and there is no BLE connection the exception is
	// rethrown, otherwise the name is read through the BLE pass-through, and null is returned when
	// that gives no settings.
	public String getName() throws IOException, BleError {

		String ret = null;

		if (isWebApiAvailable()) {
			try {
				ret = settingsApi.getGeneralSetting().name;
				return ret;
			} catch (Exception e) {
				if (!isConnected()) {
					throw e;
				}
			}
		}

		if (isConnected()) {
			ret = null;
			SettingsGeneral settings = connection.getWebApiPassThroghtIfs().getSettingsGeneral();
			if (settings != null) {
				ret = settings.name;
			}
		}
		return ret;
	}

	// Returns the "version" member of a JSON object reply as a string, or null when the reply does
	// not parse, is not an object or lacks that key.
	public String getPackageVersion() throws IOException {

		String packageVersions = settingsApi.getPackageVersion();

		JsonElement rootElement = null, versionElement = null;
		JsonObject rootObj;
		String ret = null;

		try {
			rootElement = new JsonParser().parse(packageVersions);
		} catch (Exception e) {
			e.printStackTrace();
			rootElement = null;
		}

		if (rootElement != null && rootElement.isJsonObject()) {
			rootObj = rootElement.getAsJsonObject();
			if (rootObj != null && rootObj.has("version")) {
				versionElement = rootObj.get("version");
				ret = versionElement.getAsString();
			}
		}

		return ret;
	}

	public int getPower() {
		return -1;
	}

	public Boolean getProjection() {
		return Boolean.FALSE;
	}

	// A web failure is rethrown without a BLE connection; with one, an empty array is returned
	// instead.
	public SettingsAp[] getRegisteredAp() throws IOException {

		SettingsAp[] ret = null;

		if (isWebApiAvailable()) {
			try {
				ret = settingsApi.getApSettings();
				return ret;
			} catch (Exception e) {
				if (!isConnected()) {
					throw e;
				}
			}
		}

		return new SettingsAp[0];
	}

	public String[] getSSIDs() {
		return null;
	}

	// The first attempt swallows its failure. The second wraps any exception, IOException
	// included, with that exception's message and cause. sneakyThrow lets the checked IOException
	// escape.
	public SettingsTimer[] getTimerListExc() {
		// IOException escapes without being declared
		try {
			SettingsTimer[] timers = null;

			try {
				timers = settingsApi.getTimersList();
			} catch (Exception ignore) {
			}

			try {
				if(timers == null) {
					timers = settingsApi.getTimersList();
				}
			} catch (Exception e) {
				throw new IOException(e.getMessage(), e.getCause());
			}

			return timers;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public PropertyValue getVolume() {
		return null;
	}

	// False unless the reply is a JSON object whose "uploaded" member is true.
	public boolean isFirmwareUploaded() throws IOException {

		boolean ret = false;

		String strFirmUploaded = settingsApi.isFirmUploaded();
		JsonElement rootElement = null, versionElement = null;
		JsonObject rootObj;

		try {
			rootElement = new JsonParser().parse(strFirmUploaded);
		} catch (Exception e) {
			e.printStackTrace();
			rootElement = null;
		}

		if (rootElement != null && rootElement.isJsonObject()) {
			rootObj = rootElement.getAsJsonObject();
			if (rootObj != null && rootObj.has("uploaded")) {
				versionElement = rootObj.get("uploaded");
				ret = versionElement.getAsBoolean();
			}
		}
		return ret;
	}

	public SettingsAlarm modifyAlarm() {
		return null;
	}

	// Matches the ESSID ignoring case, so "HomeAP" matches "homeap", and deletes only the first
	// match before returning true.
	public boolean removeRegisteredAp(String apName) throws IOException {
		SettingsAp[] apList = getRegisteredAp();
		for (SettingsAp ap : apList) {
			if (ap.essid.compareToIgnoreCase(apName) == 0) {
				settingsApi.deleteApSettings(ap.id);
				return true;
			}
		}
		return false;
	}

	public PropertyValue setBrightness(int level) {
		PropertyValue brightness =  new PropertyValue();
		brightness.max = 255;
		brightness.min = 0;
		brightness.value = level;
		return brightness;
	}

	// A null or empty alt returns null without contacting the device; otherwise the returned alarm
	// echoes alt rather than a value read back from the device.
	public SettingsAlarm setCurrentOFFAlarm(String alt) {
		if (TextUtils.isEmpty(alt)) return null;
		createAlarmTimers(alt, false);
		SettingsAlarm alarm = new SettingsAlarm();
		alarm.time = alt;
		alarm.state = "off";
		return alarm;
	}

	public SettingsAlarm setCurrentONAlarm(String alt) {
		if (TextUtils.isEmpty(alt)) return null;
		createAlarmTimers(alt, true);
		SettingsAlarm alarm = new SettingsAlarm();
		alarm.time = alt;
		alarm.state = "on";
		return alarm;
	}

	public PropertyValue setFocalLength(int focus) {
		PropertyValue ret = new PropertyValue();
		ret.max = 50;
		ret.min = 21;
		ret.value = focus;
		return ret;
	}

	public PropertyValue setKeyStoneAngle(int angle) {
		PropertyValue ret = new PropertyValue();
		ret.max = 10;
		ret.min = -10;
		ret.value = angle;
		return ret;
	}

	// A null reply becomes an IOException; otherwise the language the device reports as selected
	// is returned, which may differ from the one requested.
	public String setLanguage(String language) throws IOException {
		SettingsLanguage settingsLanguage = new SettingsLanguage(language);
		SettingsLanguage ret = settingsApi.setLanguage(settingsLanguage);
		if(ret == null) {
			throw new IOException("setLanguage failed.");
		}
		return ret.selected;
	}

	// Always sends timezone "GMT+0" and returns the time the device echoes, or -1 when there is no
	// reply.
	public long setLocalTime(long time) {
		long ret = -1;
		SettingsTime settingsTime = new SettingsTime();
		settingsTime.time = time;
		settingsTime.timezone = "GMT+0";
		SettingsTime retTime = settingsApi.setTimeSetting(settingsTime);
		if (retTime != null) {
			ret = retTime.time;
		}
		return ret;
	}

	// Returns the name from the device's reply, not the argument.
	public String setName(String name) {
		SettingsGeneral settingsGeneral = new SettingsGeneral();
		settingsGeneral.name = name;
		return settingsApi.setGeneralSetting(settingsGeneral).name;
	}

	public Boolean setProjection(Boolean projection) {
		return Boolean.FALSE;
	}

	public SettingsGeneral setSSID(String essid, String password) {
		return null;
	}

	public PropertyValue setVolume(int volume) {
		if(this.volume == null) {
			this.volume = getVolume();
		}
		return null;
	}

	// True only when the reply is a JSON object whose "code" member is 0; an unparsable reply
	// gives false.
	public boolean startUpdate() throws IOException {

		boolean result = false;

		String strFirmUploaded = settingsApi.startUpdate();
		JsonElement rootElement = null;
		JsonObject rootObj;

		try {
			rootElement = new JsonParser().parse(strFirmUploaded);
		} catch (Exception e) {
			e.printStackTrace();
			rootElement = null;
		}

		if (rootElement != null) {
			rootObj = rootElement.getAsJsonObject();
			if (rootObj != null && rootObj.has("code")) {
				result = (rootObj.get("code").getAsInt() == 0);
			}
		}
		return result;
	}

	// Sends the file as "application/zip" and forwards each progress callback when a listener was
	// given, so null is accepted; success follows the same "code" 0 rule as startUpdate.
	public boolean uploadUpdateFile(@NonNull File file, @Nullable final UploadProgressListener listener) throws IOException {

		boolean result = false;

		String strFirmUploaded = settingsApi.uploadFirmware(file, "application/zip", new TransferProgressListener() {
			@Override
			public void transferred(long transfered, long total) {
				if(listener != null) {
					listener.transferred(transfered, total);
				}
			}
		});

		JsonElement rootElement = null;
		JsonObject rootObj;

		try {
			rootElement = new JsonParser().parse(strFirmUploaded);
		} catch (Exception e) {
			e.printStackTrace();
			rootElement = null;
		}

		if (rootElement != null) {
			rootObj = rootElement.getAsJsonObject();
			if (rootObj != null && rootObj.has("code")) {
				result = (rootObj.get("code").getAsInt() == 0);
			}
		}
		return result;
	}

	// The cast to T is erased at runtime, so any Throwable is rethrown unchanged while the
	// compiler treats T as unchecked; the RuntimeException return type lets callers write "throw
	// sneakyThrow(...)" so the compiler sees the method end there.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Receives the transferred and total counts passed through from the upload's
	// TransferProgressListener.
	public interface UploadProgressListener extends EventListener{
		public void transferred(long transfered, long total);
	}
}
