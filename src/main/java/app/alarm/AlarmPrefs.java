/*
 * Persists and reloads the on-timer and off-timer alarm settings through Prefs. Each timer is
 * stored as two values, an enabled flag and a time string, under keys made of a fixed prefix plus
 * a per-timer suffix. Loading parses the stored time and then applies the enabled flag. Saving
 * writes both values and returns the same object it was given.
 */
package app.alarm;

import android.content.Context;

import app.alarm.AlarmTimeFragment.AlarmSetting;
import app.util.Prefs;

public abstract class AlarmPrefs {
	private static AlarmSetting loadTimer(Context context, String key) {
		// If no usable time string is stored and parsing gives null, a new default setting is used
		// instead, so the public getters never return null.
		AlarmSetting s = AlarmSetting.fromString(readAlarmTime(context, key));
		if (s == null)
			s = new AlarmSetting();
		// The enabled flag is kept under its own key and is applied after parsing, so it overrides
		// any enabled state the time string carried.
		s.setEnabled(isAlarmEnabled(context, key));
		return s;
	}

	private static String readAlarmTime(Context context, String key) {
		return Prefs.getString2(context, "KEY_ALERM_HM" + key, null);
	}

	private static boolean isAlarmEnabled(Context context, String key) {
		return Prefs.getBoolean2(context, "KEY_ALERM_ENABLE" + key, false);
	}

	private static void setAlarmEnabled(Context context, String key, boolean enable) {
		Prefs.putBoolean(context, "KEY_ALERM_ENABLE" + key, enable);
	}

	private static void setAlarmTime(Context context, String key, String value) {
		Prefs.putString(context, "KEY_ALERM_HM" + key, value);
	}

	public static AlarmSetting getOnTimer(Context context) {
		return loadTimer(context, "@ON_TIMER");
	}

	public static AlarmSetting getOffTimer(Context context) {
		return loadTimer(context, "@OFF_TIMER");
	}

	private static AlarmSetting saveTimer(Context context, String key, AlarmSetting s) {
		setAlarmEnabled(context, key, s.isEnabled());
		setAlarmTime(context, key, s.toTimeString());
		return s;
	}

	public static AlarmSetting saveOnTimer(Context context, AlarmSetting s) {
		return saveTimer(context, "@ON_TIMER", s);
	}

	public static AlarmSetting saveOffTimer(Context context, AlarmSetting s) {
		return saveTimer(context, "@OFF_TIMER", s);
	}
}
