/*
 * Keeps the active on-timer and off-timer settings in memory and tells every registered listener
 * when either one is set or cleared. All state is static, and every accessor is synchronized on
 * the class. Listener callbacks therefore run on the caller's thread while that lock is held.
 */
package app.alarm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.alarm.AlarmTimeFragment.AlarmSetting;

class AlarmTimerRegistry {
	static interface AlarmListener {
		void onTimerChanged(boolean isOn, AlarmSetting aSetting);
		void onTimerCleared(boolean isOn, AlarmSetting aSetting);
	}

	private static AlarmTimerRegistry INSTANCE = new AlarmTimerRegistry();
	private static AlarmSetting onTimer = null;
	private static AlarmSetting offTimer = null;
	/**
	 * Raw list of AlarmListener objects. A listener added twice is stored twice and is then
	 * notified once for each entry.
	 */
	private static List listeners = new ArrayList(5);

	public static synchronized AlarmSetting getTimer(boolean isOn) {
		return isOn ? onTimer : offTimer;
	}

	static synchronized void clearTimer(boolean isOnTimer, AlarmSetting aSetting) {
		if (isOnTimer) {
			onTimer = null;
		} else {
			offTimer = null;
		}
		Iterator i = listeners.iterator();
		AlarmListener l = null;
		while (i.hasNext()) {
			l = (AlarmListener)i.next();
			// Listeners receive the setting passed by the caller, not the value that was stored
			// before it was cleared.
			l.onTimerCleared(isOnTimer, aSetting);
		}
	}

	static synchronized void setTimer(boolean isOnTimer, AlarmSetting aSetting) {
		if (isOnTimer) {
			onTimer = aSetting;
		} else {
			offTimer = aSetting;
		}
		Iterator i = listeners.iterator();
		AlarmListener l = null;
		while (i.hasNext()) {
			l = (AlarmListener)i.next();
			l.onTimerChanged(isOnTimer, aSetting);
		}
	}

	public static synchronized void removeListener(AlarmListener l) {
		listeners.remove(l);
	}

	public static synchronized void addListener(AlarmListener l) {
		listeners.add(l);
	}

	private AlarmTimerRegistry() {
	}
}
