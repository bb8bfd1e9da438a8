/*
 * Keeps an ongoing notification about a BLE projector up to date and relays power, volume and mode
 * commands to it. Callers use the static helpers to enable the component, bind the service, or
 * send it intents with an action; onStartCommand handles each action. Heartbeats reschedule
 * themselves every 60 s, through a main-thread Handler on Oreo and later and an exact alarm before
 * that. Power and volume commands go through RowSettingsAPI over Wi-Fi when they can, and through
 * a BLE connection otherwise. Only one worker thread runs at a time, and intents that arrive
 * meanwhile collapse into a single pending slot. Through the binder, the registered listener fans
 * service events out to every ProjectorListener added with addListener.
 */
package jp.co.draratro.ts.lspxp1.service.ble;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.AlarmManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import app.ble.BleCache;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.WifiMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.draratro.ts.lspxp1.poster.weather.WeatherUpdater;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleProjectorIfs;
import jp.co.draratro.ts.lspxsdk.ble.model.BleDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.models.SettingsBasicState;
import jp.co.draratro.ts.lspxsdk.models.SettingsGeneral;
import jp.co.draratro.ts.lspxsdk.web.RowSettingsAPI;

public class BleService extends Service {

	private static final String TAG = BleService.class.getName();
	private static IBleService remoteService = null;
	/**
	 * Holds one callback only: a new registration replaces the old one, and unregisterListener
	 * clears it whatever argument is passed.
	 */
	private static IBleServiceListener registeredCallback = null;
	/**
	 * startService sets this after bindService and stopService clears it; it decides whether
	 * startService binds or only forwards a notification update.
	 */
	private static boolean bound = false;
	private static boolean heartBeatEnabled = false;

	/**
	 * Shared and mutated in place: buildHeartBeatIntent overwrites its action and extras, and
	 * startService replaces the whole instance before binding with it.
	 */
	private static Intent heartBeatIntent = null;
	/**
	 * The latest heartbeat PendingIntent, kept so that stopService can cancel the alarm.
	 */
	private static PendingIntent alarmIntent = null;
	/**
	 * Runs the Oreo-and-later polling. schedulePolling removes every pending post before adding
	 * one, so a reschedule replaces the previous poll.
	 */
	private static final Handler heartBeatHandler = new Handler(Looper.getMainLooper());
	/**
	 * Epoch milliseconds of the last heartbeat that did BLE work or was skipped on purpose. It
	 * starts at class-load time, so a heartbeat within 54 s of loading does no BLE work.
	 */
	private static long lastHeartBeat = new Date().getTime();
	private Thread workerThread = null;
	private final Object workerLock = new Object();

	/**
	 * The state the notification last showed. Null makes the next publishState redraw
	 * unconditionally.
	 */
	private static HeartBeatState lastState = null;
	private static final Object stateLock = new Object();
	/**
	 * A single slot: while the worker is busy, a newer intent overwrites any older one that has
	 * not been taken yet.
	 */
	private static Intent pendingStartIntent = null;

	/**
	 * callbackLock guards registeredCallback; listenerLock guards the listeners map.
	 */
	private static final Object callbackLock = new Object();
	private static final Object listenerLock = new Object();

	private static final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder here is the static stub returned by onBind, so registering localCallback
			// stores it in registeredCallback. Service-side notifications then reach the
			// ProjectorListener map.
			remoteService = IBleService.BleServiceStub.asInterface(binder);
			try {
				remoteService.registerListener(localCallback);
			} catch (final RemoteException e) {
				// ignore.
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			try {
				remoteService.unregisterListener(localCallback);
			} catch (final RemoteException e) {
				// ignore.
			} finally {
				remoteService = null;
			}
		}
	};

	private static IBleService.BleServiceStub binder = new IBleService.BleServiceStub() {
		@Override
		public void registerListener(final IBleServiceListener callback) {
			synchronized (callbackLock) {
				registeredCallback = callback;
			}
		}

		@Override
		public void unregisterListener(final IBleServiceListener callback) {
			synchronized (callbackLock) {
				registeredCallback = null;
			}
		}
	};

	/**
	 * Each method forwards to every entry in listeners under listenerLock. setVolume carries a
	 * topology value and turns it into notifyMode, while updateDevice carries the volume.
	 */
	private static final IBleServiceListener localCallback = new IBleServiceListener.BleServiceListenerStub() {
		@Override
		public void updateDevice(final int volume, final int max, final int min) {
			synchronized (listenerLock) {
				for (HashMap.Entry<String, ProjectorListener> entry : listeners.entrySet()) {
					entry.getValue().notifyVolume(new PropertyInt(min, max, volume));
				}
			}
		}

		@Override
		public void setVolume(final int id) {
			synchronized (listenerLock) {
				for (HashMap.Entry<String, ProjectorListener> entry : listeners.entrySet()) {
					entry.getValue().notifyMode(NetworkTopology.fromValue(id));
				}
			}
		}

		@Override
		public void notifyPower(final boolean screen) {
			synchronized (listenerLock) {
				for (HashMap.Entry<String, ProjectorListener> entry : listeners.entrySet()) {
					entry.getValue().notifyPower(screen);
				}
			}
		}

		@Override
		public void notifyWeatherUpdateInterval() {
			synchronized (listenerLock) {
				for (HashMap.Entry<String, ProjectorListener> entry : listeners.entrySet()) {
					entry.getValue().notifyWeatherUpdateInterval();
				}
			}
		}

		// Returns true only when every listener grants the lock. After the first refusal, the
		// remaining listeners are not asked, so with three listeners where the second refuses, the
		// third is skipped and false is returned. An empty map yields true.
		@Override
		public boolean tryLockConnection(final boolean skipWarmup) {
			boolean ret = true;
			synchronized (listenerLock) {
				for (HashMap.Entry<String, ProjectorListener> entry : listeners.entrySet()) {
					if (ret) {
						ret = entry.getValue().tryLockConnection(skipWarmup);
					}
				}
			}
			return ret;
		}

		@Override
		public void unlockConnection() {
			synchronized (listenerLock) {
				for (HashMap.Entry<String, ProjectorListener> entry : listeners.entrySet()) {
					entry.getValue().unlockConnection();
				}
			}
		}
	};

	/**
	 * Keyed by caller-chosen string: adding an existing key replaces its listener.
	 */
	private static HashMap<String, ProjectorListener> listeners = new HashMap<String, ProjectorListener>();

	public interface ProjectorListener {
		void notifyVolume(PropertyInt volume);

		void notifyMode(NetworkTopology mode);

		void notifyPower(boolean screen);

		boolean tryLockConnection(boolean skipWarmup);

		void unlockConnection();

		void notifyWeatherUpdateInterval();
	}

	/**
	 * Registers a listener for events that come back through the bound service; removeListener
	 * with the same key stops them.
	 */
	public static void addListener(final String key, final ProjectorListener dev) {
		synchronized (listenerLock) {
			listeners.put(key, dev);
		}
	}

	public static void removeListener(final String key) {
		synchronized (listenerLock) {
			listeners.remove(key);
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		Logger.debug(TAG, "onBind()");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy:");
		// Drops the self-binding; unbindRemote ignores the IllegalArgumentException raised when
		// nothing is bound.
		unbindRemote(this.getApplicationContext());
	}


	@Override
	public boolean onUnbind(final Intent intent) {
		Logger.debug(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * Every path returns START_NOT_STICKY, so the system does not redeliver or restart after the
	 * process dies; the heartbeat chain is what keeps the service waking up.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		try {
			// A null intent has no action to dispatch, so the service stops.
			if (intent == null) {
				stopSelf();
				return Service.START_NOT_STICKY;
			}

			Logger.debug(TAG, "wakeup 01:" + intent.getAction());
			// Only an explicitly enabled component may run; see isServiceEnabled.
			if (!isServiceEnabled(this.getApplicationContext())) {
				Logger.debug(TAG, "stopSelf()");
				stopSelf();
				return Service.START_NOT_STICKY;
			}

			// Runs before the throttle check below, so foreground promotion, rescheduling and the
			// weather notice happen on every heartbeat, even those that skip BLE work.
			if ("action.ACTION_HEART_BEAT".equals(intent.getAction())) {
				String address = intent.getStringExtra("address");
				String name = intent.getStringExtra("name");
				// A heartbeat on Oreo and later arrives through startForegroundService, so
				// startForeground must be called here. It uses the held state, or a fresh one
				// built from the extras.
				if (isOreoOrLater()) {
					HeartBeatState state = lastState;
					if (state == null) {
						state = createState(address, name);
					}
					Notification notification = BleNotifications.buildNotification(this.getApplicationContext(), state);
					startForeground(1001, notification);
				}
				// Scheduling the next poll first keeps the chain going even when the rest of this
				// call returns early.
				schedulePolling(this.getApplicationContext(), address, name);

				Thread notfications = new Thread(new Runnable() {
					@Override
					public void run() {
						Logger.debug("WEATHER_DEBUG", "heartbeat");
						// When no callback is registered or the remote call fails, the weather
						// update runs directly in this thread.
						if (!tryNotifyWeatherUpdate()) {
							Logger.debug("WEATHER_DEBUG", "uodate@service");
							WeatherUpdater.createUpdater(BleService.this.getApplicationContext());
							WeatherUpdater.quickUpdate();
						}
						Logger.debug("WEATHER_DEBUG", "heartbeat notified");
					}
				});
				notfications.start();

			}

			if ("action.ACTION_CLOSE".equals(intent.getAction())) {
				BleNotifications.cancelNotification(this.getApplicationContext());
				return Service.START_NOT_STICKY;
			}
			// Recording the current time makes any heartbeat within the next 54 s skip its BLE
			// work.
			if ("action.ACTION_HEART_BEAT_SKIP".equals(intent.getAction())) {
				setLastHeartBeat(new Date().getTime());
				return Service.START_NOT_STICKY;
			}
			if ("action.ACTION_UPDATE_NO_CONNECTION".equals(intent.getAction())) {
				// 接続せずに、保持している状態で通知を更新する
				synchronized (stateLock) {
					if (lastState == null) {
						String address = intent.getStringExtra("address");
						String name = intent.getStringExtra("name");
						// A state is only created when the intent carries an address; otherwise
						// nothing is shown.
						if (address != null) {
							lastState = createState(address, name);
						}
					}
					// sendUpdateNoConnection puts no "power" extra, so its updates keep the held
					// power state.
					if (lastState != null) {
						lastState.power = intent.getBooleanExtra("power", lastState.power);
						String address = intent.getStringExtra("address");
						String name = intent.getStringExtra("name");
						if (address != null) {
							lastState.device = new BleDevice(address, name);
						}
						BleNotifications.showNotification(getApplicationContext(), lastState);
					}
				}
				return Service.START_NOT_STICKY;
			}
			// Throttles connections. If the last heartbeat was 50 s ago, 50000 is not above 54000,
			// so this returns without connecting.
			if ("action.ACTION_HEART_BEAT".equals(intent.getAction())) {
				if (!needsHeartBeat()) {
					return Service.START_NOT_STICKY;
				}
				setLastHeartBeat(new Date().getTime());
			}
			Logger.debug(TAG, "wakeup 02:" + intent.getAction());
			// While a worker exists, the intent is parked for it to pick up and no second thread
			// is started.
			synchronized (workerLock) {
				if (workerThread != null) {
					Logger.debug(TAG, "wakeup skip:" + intent.getAction());
					pendingStartIntent = intent;
					return Service.START_NOT_STICKY;
				}
			}
			workerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String address = intent.getStringExtra("address");
						String name = intent.getStringExtra("name");
						Logger.debug(TAG, "wakeup connected to : " + name);
						RowSettingsAPI settings = null;
						BleConnection plugin = null;

						Intent action = intent;
						// Address and name come from the first intent only, and the BLE connection
						// is opened lazily at most once and reused for parked intents. The REST
						// path is tried first, so a successful settings call needs no BLE
						// connection.
						do {
							Logger.debug(TAG, "wakeup action : " + action.getAction());
							// A non-null RowSettingsAPI is kept for later loop turns; a null one
							// is requested again for the next action.
							if (settings == null) {
								settings = getRowSettingsApi(action);
							}
							if ((settings == null) || !applySettingsAction(action, settings)) {
								if ((address != null) && (plugin == null)) {
									plugin = connectDevice(action, name, address);
								}
								processCommand(action, plugin);
							}
							// The notification state is taken from the REST settings when
							// possible, and otherwise from the BLE connection, which may be opened
							// here if the command step did not need it.
							if ((settings == null) || !updateStateFromSettings(action, settings, address)) {
								if ((address != null) && (plugin == null)) {
									plugin = connectDevice(action, name, address);
								}
								updateStateFromConnection(action, plugin, name);
							}
							// Taking the parked intent under the lock pairs with the check in
							// onStartCommand, so no intent is both parked and dropped.
							synchronized (workerLock) {
								action = pendingStartIntent;
								pendingStartIntent = null;
							}
						} while (action != null);
					} catch (BleError e) {
						Logger.debug("[E]LSPXP1 HeartBeater", "wakeup[e] " + e.toString());
						// A failure while still connected keeps the notification; a lost
						// connection clears the held state and removes it.
						if (!BleConnector.isConnected()) {
							lastState = null;
							BleNotifications.cancelNotification(getApplicationContext());
						}
					} finally {
						try {
							// 切断時のエラーは無視する
							BleConnection current = BleConnector.getCurrentConnection();
							if (current != null) {
								current.disconnect();
							}
						} catch (BleError e2) {
						}
						// Releases the connection lock that connectDevice took through
						// tryLockConnection2.
						unlockRemote();
						final Intent leftover;
						synchronized (workerLock) {
							workerThread = null;
							// Catches an intent parked after the loop's last check but before
							// workerThread was cleared. It is re-dispatched on the main thread,
							// which starts a new worker.
							leftover = pendingStartIntent;
							pendingStartIntent = null;
						}
						if (leftover != null) {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									onStartCommand(leftover, 0, 0);
								}
							});
						}
					}
				}
			});
			workerThread.start();
			return Service.START_NOT_STICKY;
		} finally {
			// Runs after every return above, including right after the worker starts. If the
			// component was disabled meanwhile, the service stops and the notification is
			// cancelled.
			boolean sends = isServiceEnabled(this.getApplicationContext());
			Logger.debug(TAG, "finally: " + sends);
			if (!sends) {
				stopSelf();
				BleNotifications.cancelNotification(this.getApplicationContext());
			}
		}
	}

	/**
	 * Returns false when the general settings are missing or any call throws, which makes the
	 * caller fall back to BLE. Power comes from the action itself for POWER_ON and POWER_OFF, and
	 * from the device's screen state otherwise. Topology stays Unknown.
	 */
	private boolean updateStateFromSettings(final Intent intent, final RowSettingsAPI settings, final String address) {
		try {
			HeartBeatState state = new HeartBeatState();
			SettingsGeneral general = settings.getGeneralSetting();
			if (general != null) {
				state.device = new BleDevice(address, general.name);
			} else {
				return false;
			}

			switch (intent.getAction()) {
			case "action.POWER_ON":
				state.power = true;
				break;
			case "action.POWER_OFF":
				state.power = false;
				break;
			default:
				state.power = settings.getBasicState().screen;
				break;
			}

			publishState(state);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * With a null connection, this publishes a default state: empty device and power off. getPower
	 * may throw BleError, which reaches the worker's catch.
	 */
	private void updateStateFromConnection(final Intent intent, final BleConnection plugin, final String name) throws BleError {
		HeartBeatState state = new HeartBeatState();

		if (plugin != null) {
			plugin.getDevice().setName(name);
			state.device = plugin.getDevice();

			switch (intent.getAction()) {
			case "action.POWER_ON":
				state.power = true;
				break;
			case "action.POWER_OFF":
				state.power = false;
				break;
			default:
				state.power = plugin.getDeviceIfs().getPower();
				break;
			}
		}
		publishState(state);
	}

	/**
	 * The notification is redrawn and the held state replaced only when nothing is held or
	 * differsFrom reports a change.
	 */
	private void publishState(final HeartBeatState state) {
		synchronized (stateLock) {
			if ((lastState == null) || lastState.differsFrom(state)) {
				BleNotifications.showNotification(this.getApplicationContext(), state);
				lastState = state;
			}
		}
	}

	/**
	 * Used when no state is held yet; power stays false until an update says otherwise.
	 */
	private HeartBeatState createState(final String address, final String name) {
		HeartBeatState state = new HeartBeatState();
		state.device = new BleDevice(address, name);
		state.topology = NetworkTopology.Home;
		return state;
	}

	/**
	 * Pins the intent to the component of the first matching service; when nothing matches, the
	 * original intent is returned unchanged.
	 */
	private static Intent resolveServiceIntent(final Context context, final Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveinfo = packageManager.queryIntentServices(intent, 0);
		if ((resolveinfo != null) && (1 <= resolveinfo.size())) {
			ServiceInfo serviceinfo = resolveinfo.get(0).serviceInfo;
			String coname = serviceinfo.packageName;
			String classname = serviceinfo.name;
			ComponentName component = new ComponentName(coname, classname);
			Intent implicitIntent = new Intent(intent);
			implicitIntent.setComponent(component);
			return implicitIntent;
		}
		return intent;
	}


	/**
	 * Builds a new intent on every call, unlike buildHeartBeatIntent, which reuses a shared one.
	 */
	private static Intent buildServiceIntent(final Context context) {
		return resolveServiceIntent(context, new Intent(context, BleService.class));
	}

	private static Intent buildHeartBeatIntent(final Context context, final String address, final String name) {
		if (heartBeatIntent == null) {
			heartBeatIntent = buildServiceIntent(context);
		}
		heartBeatIntent.setAction("action.ACTION_HEART_BEAT");
		heartBeatIntent.putExtra(
				"address", address);
		heartBeatIntent.putExtra(
				"name", name);
		return heartBeatIntent;
	}

	/**
	 * The PendingIntent is requested on every call, and FLAG_UPDATE_CURRENT replaces its extras
	 * with the latest address and name. On S and later a mutability flag is mandatory.
	 */
	private static PendingIntent getHeartBeatPendingIntent(Context context, String address, String name) {
		// A fixed request code of -1 makes every call address the same PendingIntent, so
		// cancelling alarmIntent also cancels alarms set through earlier calls.
		alarmIntent = PendingIntent.getService(context,
				-1, buildHeartBeatIntent(context, address, name),
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
						PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
						PendingIntent.FLAG_UPDATE_CURRENT
		);
		return alarmIntent;
	}

	public static boolean isHeartBeatEnabled() {
		return heartBeatEnabled;
	}

	public static void setHeartBeatEnabled(final boolean enabled) {
		heartBeatEnabled = enabled;
	}

	/**
	 * Only an explicit ENABLED counts. A component never set through setServiceEnabled reports the
	 * DEFAULT state, so this returns false and onStartCommand stops the service.
	 */
	public static boolean isServiceEnabled(final Context context) {
		PackageManager packages = context.getPackageManager();
		ComponentName component = new ComponentName(context, BleService.class);
		int status = packages.getComponentEnabledSetting(component);
		return status == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public static void setServiceEnabled(final Context context, final boolean enabled) {
		Logger.debug(TAG, "[MainActivity]enableBleService : " + enabled);
		PackageManager packages = context.getPackageManager();
		ComponentName component = new ComponentName(context, BleService.class);
		int state = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		// DONT_KILL_APP keeps the app process alive when the component state changes.
		packages.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
	}

	private static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Disables the component, sends a skip, cancels the alarm and any Handler poll. Only when
	 * bound does it also unbind and stop the service.
	 */
	public static synchronized void stopService(final Context context) {
		BleService.setServiceEnabled(context, false);
		sendHeartBeatSkip(context);
		// このサービスのアラームをキャンセル
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (null != alarmIntent) {
			alarms.cancel(alarmIntent);
		}
		heartBeatHandler.removeCallbacksAndMessages(null);
		if (!bound) {
			return;
		}
		Logger.debug(TAG, "stop() 02");
		unbindRemote(context);
		if (heartBeatIntent != null) {
			context.stopService(heartBeatIntent);
		}
		bound = false;
	}

	public static synchronized void sendHeartBeatSkip(final Context context) {
		Intent intent = buildServiceIntent(context);
		intent.setAction("action.ACTION_HEART_BEAT_SKIP");
		context.startService(intent);
	}

	/**
	 * A null device turns the request into ACTION_CLOSE, which cancels the notification.
	 */
	public static synchronized void sendUpdateNoConnection(final Context context, final BleDevice device) {
		Intent intent = buildServiceIntent(context);
		if (device != null) {
			intent.setAction("action.ACTION_UPDATE_NO_CONNECTION");
			intent.putExtra("address", device.getAddress());
			intent.putExtra("name", device.getName());
		} else {
			intent.setAction("action.ACTION_CLOSE");
		}
		context.startService(intent);
	}

	/**
	 * Same as sendUpdateNoConnection, but the power extra overrides the held power state.
	 */
	public static synchronized void sendUpdateWithPower(final Context context, final BleDevice device, final boolean screen) {
		Intent intent = buildServiceIntent(context);
		if (device != null) {
			intent.setAction("action.ACTION_UPDATE_NO_CONNECTION");
			intent.putExtra("address", device.getAddress());
			intent.putExtra("name", device.getName());
			intent.putExtra("power", screen);
		} else {
			intent.setAction("action.ACTION_CLOSE");
		}
		context.startService(intent);
	}

	/**
	 * A null device tears down an existing binding. When already bound, only the notification is
	 * refreshed. Otherwise the service is created by binding and the first poll is scheduled 60 s
	 * out.
	 */
	public static synchronized void startService(final Context context, final BleDevice device) {
		BleService.setServiceEnabled(context, true);
		if (device == null) {
			if (bound) {
				stopService(context);
			}
			return;
		}
		if (bound) {
			sendUpdateNoConnection(context, device);
			return;
		}
		heartBeatIntent = buildServiceIntent(context);
		context.bindService(heartBeatIntent, serviceConnection, BIND_AUTO_CREATE);
		schedulePolling(context, device.getAddress(), device.getName());
		bound = true;
	}

	/**
	 * Asks the service for a forced heartbeat to the saved device: it reconnects, and redraws or
	 * cancels the notification with what it finds.
	 */
	public static synchronized void recoverConnection(final Context context) {
		BleDevice device = BleCache.getSavedAddress(context);
		if (device == null) {
			return;
		}
		Intent intent = buildServiceIntent(context);
		intent.setAction("action.ACTION_HEART_BEAT_FORCE");
		intent.putExtra("address", device.getAddress());
		intent.putExtra("name", device.getName());
		context.startService(intent);
	}

	private static synchronized void setLastHeartBeat(final long heartBeat) {
		lastHeartBeat = heartBeat;
	}

	public static synchronized void resetState(final Context context) {
		BleNotifications.cancelNotification(context);
	}

	public static synchronized void unbindRemote(final Context context) {
		try {
			context.unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
			// ignore.
		}
	}

	/**
	 * The 54 s threshold sits below the 60 s polling interval, so a regularly scheduled heartbeat
	 * passes. For example, 60100 ms since the last one gives true, and 10000 ms since a skip gives
	 * false.
	 */
	private static boolean needsHeartBeat() {
		long now = new Date().getTime();
		long past = now - lastHeartBeat;
		Logger.debug(TAG, String.format("wakeup needHeartBeat[diff:%d/last:%d/cur:%d]", past, lastHeartBeat, now));
		return past > 54000L;
	}

	private static void unlockRemote() {
		synchronized (callbackLock) {
			if (registeredCallback != null) {
				try {
					registeredCallback.unlockConnection();
				} catch (RemoteException ignore) {
					// ignore.
				}
			}
		}
	}

	/**
	 * With no registered callback, connecting needs no lock and true is returned. A remote failure
	 * counts as refused, so connectDevice waits and retries.
	 */
	private static boolean tryLockConnection2(boolean skipWarmup) {
		synchronized (callbackLock) {
			if (registeredCallback != null) {
				try {
					return registeredCallback.tryLockConnection(skipWarmup);
				} catch (RemoteException ignore) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * A true result means the registered side took over the weather update.
	 */
	private static boolean tryNotifyWeatherUpdate() {
		synchronized (callbackLock) {
			if (registeredCallback != null) {
				try {
					registeredCallback.notifyWeatherUpdateInterval();
					return true;
				} catch (RemoteException ignore) {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Topology travels through the callback's setVolume method as its integer value.
	 */
	private static void notifyTopology(final NetworkTopology topology) {
		synchronized (callbackLock) {
			if (registeredCallback != null) {
				try {
					registeredCallback.setVolume(topology.value());
				} catch (RemoteException ignore) {
				}
			}
		}
	}

	private static void notifyVolume2(final PropertyInt volume) {
		synchronized (callbackLock) {
			if (registeredCallback != null) {
				try {
					registeredCallback.updateDevice(volume.value, volume.max, volume.min);
				} catch (RemoteException ignore) {
				}
			}
		}
	}

	private static void notifyPower2(final boolean screen) {
		synchronized (callbackLock) {
			if (registeredCallback != null) {
				try {
					registeredCallback.notifyPower(screen);
				} catch (RemoteException ignore) {
				}
			}
		}
	}

	/**
	 * Actions other than power and volume count as handled, although applySettingsAction only
	 * calls this with a power or volume state.
	 */
	private boolean applyAction(final Intent intent, final RowSettingsAPI settings, final SettingsBasicState state) {
		switch (intent.getAction()) {
		case "action.POWER_ON":
		case "action.POWER_OFF":
			return applyPowerState(settings, state);
		case "action.VOLUME_UP":
		case "action.VOLUME_DOWN":
			return applyVolumeState(settings, state);
		default:
			break;
		}
		return true;
	}

	/**
	 * Only power and volume actions use the settings API, and only while Wi-Fi is connected and a
	 * stored address is non-empty. Every other case returns null and goes over BLE.
	 */
	private RowSettingsAPI getRowSettingsApi(final Intent intent) {
		switch (intent.getAction()) {
		case "action.POWER_ON":
		case "action.POWER_OFF":
		case "action.VOLUME_UP":
		case "action.VOLUME_DOWN":
			Context context = getApplicationContext();
			if (!WifiMonitor.isWifiConnected(context)) {
				break;
			}
			String address = DeviceAddressStore.getDeviceAddress(context);
			if (!TextUtils.isEmpty(address)) {
				return new RowSettingsAPI(address);
			}
			break;
		}
		return null;
	}

	private boolean applySettingsAction(final Intent intent, final RowSettingsAPI settings) {
		try {
			SettingsBasicState state = buildSettingsState(intent);
			return (state != null) && applyAction(intent, settings, state);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * On entry state.volume holds the signed change and is replaced by the absolute target. With a
	 * current volume of 40 and a change of 5, round(45) is sent if it differs from 40. When it
	 * does not, nothing is sent and true is still returned.
	 */
	private boolean applyVolumeState(final RowSettingsAPI settings, final SettingsBasicState state) {
		final SettingsBasicState basic = settings.getBasicState();
		if (basic == null) {
			return false;
		}
		int volume = new PropertyInt(0, 100, basic.volume).round(basic.volume + state.volume);
		if (basic.volume != volume) {
			state.volume = volume;
			if (!settings.setVolume(state)) {
				return false;
			}
			notifyVolume2(new PropertyInt(0, 100, volume));
		}
		return true;
	}

	private boolean applyPowerState(final RowSettingsAPI settings, final SettingsBasicState state) {
		if (!settings.setPower(state)) {
			return false;
		}
		notifyPower2(state.screen);
		return true;
	}

	/**
	 * Listeners are told only when the device reports a non-null topology back.
	 */
	private void applyTopology(final BleConnection plugin, NetworkTopology topology) throws BleError {
		NetworkTopology current = plugin.getSocIfs().setNetworkTopology(topology);
		if (current != null) {
			notifyTopology(current);
		}
	}

	/**
	 * Listeners receive the power value returned by setPower, not the requested one.
	 */
	private void applyPower(final BleConnection plugin, final boolean screen) throws BleError {
		notifyPower2(plugin.getDeviceIfs().setPower(screen));
	}

	/**
	 * Listeners are notified even when the volume is unchanged, using the device's own min and
	 * max.
	 */
	private void applyVolumeDelta(final BleConnection plugin, final int volumeChange) throws BleError {
		BleProjectorIfs ifs = plugin.getProjectorIfs();
		PropertyInt volume = ifs.getVolume();
		int rounded = volume.round(volume.value + volumeChange);
		if (volume.value != rounded) {
			ifs.setVolume(rounded);
		}
		notifyVolume2(new PropertyInt(volume.min, volume.max, rounded));
	}

	/**
	 * Next heartbeat in 60000 ms. On Oreo and later, the alarm time is computed but not set: a
	 * Handler post is used and skipped when the address or name is null. Earlier versions use an
	 * exact wake-up alarm allowed while idle.
	 */
	private static void schedulePolling(final Context context, final String address, final String name) {
		if (context == null) {
			Logger.error(TAG, "setPolling failed. context is null.");
			return;
		}

		Calendar wakeUpDate = Calendar.getInstance();
		wakeUpDate.setTimeInMillis(System.currentTimeMillis());
		wakeUpDate.add(Calendar.MILLISECOND, 60000);

		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long trigger = wakeUpDate.getTimeInMillis();
		// Called before the Oreo null check, so alarmIntent is refreshed on every path that has a
		// context.
		PendingIntent wakeup = getHeartBeatPendingIntent(context, address, name);
		if (isOreoOrLater()) {
			if (address == null || name == null) {
				return;
			}
			final Handler handler = heartBeatHandler;
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								String isForegroundText = "";
								// A missing file, or one whose first line is null, takes the same
								// retry path. The runnable reposts itself, so it keeps checking
								// every minute until its posts are removed.
								File isForegroundFile = new File(context.getCacheDir(), "lspxp1_isForeground.tmp");
								try {
									if (isForegroundFile.exists()) {
										FileReader isForegroundFileReader = new FileReader(isForegroundFile.getPath());
										BufferedReader bufferedReader = new BufferedReader(isForegroundFileReader);
										isForegroundText = bufferedReader.readLine();
										bufferedReader.close();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
								// ファイルの内容が "f" のときだけハートビートを送り、それ以外は1分後に再確認する
								if (isForegroundText == null || !isForegroundText.equals("f")) {
									handler.postDelayed(this, 60000);
									return;
								}
							}
							// Lands in onStartCommand's heartbeat branch, which calls
							// startForeground as startForegroundService requires.
							ContextCompat.startForegroundService(
									context,
									buildHeartBeatIntent(context, address, name)
							);
						}
					},
					60000);
		} else {
			AlarmManagerCompat.setExactAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, trigger, wakeup);
		}
	}

	private void processCommand(final Intent intent, final BleConnection plugin) throws BleError {
		handleCommand(intent, plugin);
	}

	/**
	 * Power actions carry -1 as the volume. Both volume actions read the same signed volume extra,
	 * defaulting to 0, so the sender sets the direction. Other actions give null, which skips the
	 * settings path.
	 */
	private SettingsBasicState buildSettingsState(final Intent intent) {
		switch (intent.getAction()) {
		case "action.POWER_ON":
			return new SettingsBasicState(true, -1);
		case "action.POWER_OFF":
			return new SettingsBasicState(false, -1);
		case "action.VOLUME_UP":
		case "action.VOLUME_DOWN":
			int volume = intent.getIntExtra("volume", 0);
			return new SettingsBasicState(true, volume);
		}
		return null;
	}

	/**
	 * Retries for up to 15 s, sleeping 1 s after a refused lock or a BleError, and rethrows any
	 * other exception. If the time runs out with only refusals, null is returned and callers
	 * continue with no connection. If a BleError occurred, it is thrown instead.
	 */
	private BleConnection connectDevice(final Intent intent, final String name, final String address) throws BleError {
		Logger.debug(TAG, "wakeup connect to : " + name);
		long beg = System.currentTimeMillis();
		BleError cause = null;
		BleConnection connection = null;
		// Direct user commands connect with skipWarmup set; heartbeats and mode changes do not.
		boolean skipWarmup = false;
		switch (intent.getAction()) {
		case "action.POWER_ON":
		case "action.POWER_OFF":
		case "action.VOLUME_UP":
		case "action.VOLUME_DOWN":
			skipWarmup = true;
			break;
		}
		do {
			try {
				if (tryLockConnection2(skipWarmup)) {
					connection = BleConnector.connect(this.getApplicationContext(), address);
				} else {
					Logger.debug(TAG, "wakeup lock failed");
					ThreadUtil.sleep(1000);
				}
			} catch (Exception thrown) {
				if (!(thrown instanceof BleError)) throw thrown;
				BleError e = (BleError) thrown;
				cause = e;
				ThreadUtil.sleep(1000);
			}
		} while ((connection == null) && ((System.currentTimeMillis() - beg) < (1000 * 15)));
		if ((connection == null) && (cause != null)) {
			throw cause;
		}
		return connection;
	}

	/**
	 * FORCE only clears the held state, so the next publishState redraws or replaces the
	 * notification. Every other command needs an open connection and is ignored without one.
	 */
	private void handleCommand(final Intent intent, final BleConnection plugin) throws BleError {
		switch (intent.getAction()) {
		case "action.ACTION_HEART_BEAT_FORCE":
			lastState = null;
			break;
		case "action.MODE_HOME":
			if (plugin != null) {
				applyTopology(plugin, NetworkTopology.Home);
			}
			break;
		case "action.MODE_HDMI":
			if (plugin != null) {
				applyTopology(plugin, NetworkTopology.WirelessHdmi);
			}
			break;
		case "action.POWER_ON":
			if (plugin != null) {
				applyPower(plugin, true);
			}
			break;
		case "action.POWER_OFF":
			if (plugin != null) {
				applyPower(plugin, false);
			}
			break;
		case "action.VOLUME_UP":
		case "action.VOLUME_DOWN":
			if (plugin != null) {
				applyVolumeDelta(plugin, intent.getIntExtra("volume", 0));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Default values: an empty device, Unknown topology and power off.
	 */
	public static class HeartBeatState {
		public BleDevice device = new BleDevice("");
		public NetworkTopology topology = NetworkTopology.Unknown;
		public boolean power = false;

		/**
		 * Compares power, topology and device name; the device address is not compared, so an
		 * address change alone does not redraw the notification.
		 */
		public boolean differsFrom(HeartBeatState other) {
			if (power != other.power) {
				return true;
			}
			if (topology != other.topology) {
				return true;
			}
			if (!device.getName().equals(other.device.getName())) {
				return true;
			}
			return false;
		}
	}
}
