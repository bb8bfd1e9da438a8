/*
 * Runs Wi-Fi setup on a BLE-linked device and holds static helpers for the WPS flow. Run as a
 * thread, it stops the BLE service and pauses auto-disconnect. It then sends the SSID and password
 * through the pass-through interface, caches the returned state and stores its IP. Afterwards it
 * resumes auto-disconnect, restarts the service with the connection's device and reports to the
 * listener. WpsSession instead polls the device's Wi-Fi state on its own thread until the state
 * settles, a timeout passes or cancel is called, then reports through its callback. The static
 * helpers check the phone's Wi-Fi, scan networks, show WPS dialogs and swap in the push or PIN
 * fragment.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.text.Spanned;

import app.base.BaseFragment;
import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.pairing.AccessPoint;
import app.ble.pairing.WpsButtonFragment;
import app.ble.pairing.WpsPinFragment;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.WifiMonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.service.ble.BleService;
import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleWebApiPassThroughIfs;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;

public class WifiConnectTask extends Thread {

	public static boolean isWifiConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Looks only at the Wi-Fi network type, so a phone on mobile data alone yields false.
		return netInfo.isConnected();
	}
	
    public static void showPushFragment(final BaseFragment swapper) {
        swapper.replaceFragment(new WpsButtonFragment());
    }

    public static void showPinFragment(final BaseFragment swapper) {
        swapper.replaceFragment(new WpsPinFragment());
    }

    /**
     * Returns null, not an empty list, when Wi-Fi is not enabled, so callers must tell "off" apart
     * from "no networks". startScan only requests a scan; the results read right after come from
     * WifiMonitor and may be from an earlier scan.
     */
    public static List<AccessPoint> scanWifiNetworks(Context context) {
        List<AccessPoint> scanResults = new ArrayList<AccessPoint>();
        WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if( manager.getWifiState() == WifiManager.WIFI_STATE_ENABLED ) {
            manager.startScan();
            for( ScanResult o : (List<ScanResult>) WifiMonitor.getScanResults(context, manager)) {
                // Skips entries with no SSID and ad-hoc ([IBSS]) peers, keeping only
                // infrastructure access points.
                if (o.SSID == null || o.SSID.length() == 0 || o.capabilities.contains("[IBSS]")) continue;

                scanResults.add(new AccessPoint(o));

            }
            return scanResults;
        }  else {
            return null;
        }
    }
    
    public static void showWpsConnectedDialog(final FragmentActivity activity, final String ssid, final DialogInterface.OnDismissListener listener) {
        // With no activity there is nothing to show the dialog on; the dismiss listener lets the
        // caller move on once the user closes it.
        if (activity == null) return;
        DialogHelper.showMessageDialogWithListeners(activity,
                activity.getString(R.string.setting_info_wps_connected),
                activity.getString(R.string.setting_info_wps_ssid) + "\n" +  ssid,
                null,
                listener);
    }

    public static void showWpsMethodDialog(final BaseFragment swapper) {
        // getActivityEx and getContextEx can throw IllegalAccessException, in which case no dialog
        // is shown.
        try {
            final FragmentActivity activity = swapper.getActivityEx();
            final Context context = swapper.getContextEx();
            CharSequence[] methods = new CharSequence[] { 
            		context.getString(R.string.button_wps_push),
                    context.getString(R.string.button_wps_pin) };
            DialogHelper.ItemSelectListener listener = new DialogHelper.ItemSelectListener() {
                @Override
                public void onItemSelected(int which) {
                	DialogHelper.dismissMessageDialog(activity);
                    // The index follows the order of methods above: 0 is push-button, 1 is PIN;
                    // any other value only dismisses the dialog.
                    switch (which) {
                        case 0:
                            showPushFragment(swapper);
                            break;
                        case 1:
                            showPinFragment(swapper);
                            break;
                    }
                }
            };
            DialogHelper.showItemsDialog(activity,
                    swapper.getContextEx()
                            .getString(R.string.button_connect_wps),
                    methods,
                    listener, 
                    null);
        } catch (IllegalAccessException e) {

        }
    }




    /**
     * Runs one polling thread at a time per session; thread and cancelled are guarded by lock, and
     * requireConnected decides whether a settled but unconnected state still counts as unfinished.
     */
    public static class WpsSession
    {
		private final boolean requireConnected;

		public static interface WpsResultCallback
		{
			public void onResult(BleError error, WifiConnection wifi, WpsSession sess);
			public void onConnected(WifiConnection wifi); //!< 接続先 SSID の変化を初回のみ通知
		}
		
		private Thread thread;
		/**
		 * Volatile because the polling thread reads it outside lock while cancel writes it under
		 * lock.
		 */
		private volatile boolean cancelled;
		private final Object lock;
		
		/**
		 * Lets the anonymous Runnable hand the session itself to the callback, where plain this
		 * would be the Runnable.
		 */
		private WpsSession getSelf()
		{
			return this;
		}
		
		/**
		 * 実行中のWPSセッションをキャンセルする。コールバックには canceled エラーが通知される。
		 */
		public void cancel()
		{
			synchronized(lock)
			{
				cancelled = true;
			}
		}
		
		public boolean isRunning()
		{
			synchronized(lock)
			{
				return thread != null;
			}
		}
		
		public void startWaiting(final Context context, final String targetSsid, final long timeout, final WpsResultCallback callback)
		{
			if (context == null) return;
			
			synchronized(lock)
			{
				// A second call while polling returns here and its callback is never invoked;
				// startTime is taken now so the timeout covers the whole run.
				if (thread != null) return;
				final long startTime = new Date().getTime();
				
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try
						{
							Logger.debug(
									"WiFiSettingManager",
									String.format("[wait connection] %s", "null"));
							WifiConnection wifi = null;
							WifiConnection originWifi = null;
							boolean connectedDetected = false;
							// Keeps polling while no reading has arrived, the device still reports
							// connecting, or, with requireConnected, it is not yet connected; with
							// requireConnected false a settled failed state ends the loop.
							while ( wifi == null || wifi.isConnecting() || (requireConnected && !wifi.isConnected() ) )
							{
								if (cancelled)
								{
									callback.onResult(BleError.canceled(), null, getSelf());
									return;
								}
								// Timeout is in milliseconds from startTime; with 120000 the run
								// ends on the first check past 120 s, and since each pass sleeps
								// about 1.2 s that check may come slightly later.
								if (new Date().getTime() - startTime > timeout)
								{
									callback.onResult( new BleError(BleError.BleErrorCode.TIMEOUT), null, getSelf());
									return;

								}
								// A BleError in either read is swallowed and wifi keeps its
								// previous value, so the loop simply tries again until timeout or
								// cancel.
								try 
								{
									// The first successful reading, taken before the sleep, is the
									// baseline SSID used to spot a change.
									if (originWifi == null)
										originWifi = BleAccess.getConnection(context).getWebApiPassThroghtIfs().getWifiConnection();
									
									ThreadUtil.sleep(1234L);
									wifi = BleAccess.getConnection(context).getWebApiPassThroghtIfs().getWifiConnection();
									Logger.debug("setWifi", wifi.toString());
								} catch (BleError e) {
								}
								if (!connectedDetected)
								{
									// If the pre-sleep read failed, the first later reading
									// becomes the baseline.
									if (originWifi == null) originWifi = wifi;
									
									// onConnected fires once, the first time the SSID differs
									// case-insensitively from the baseline; staying on or
									// returning to the same SSID never triggers it.
									if (originWifi != null 
											&& originWifi.ssid != null 
											&& wifi != null
											&& wifi.ssid != null
											&& originWifi.ssid.compareToIgnoreCase(wifi.ssid) != 0)
									{
										connectedDetected = true;
										callback.onConnected(wifi);
									}
								}
							}
		
							// wifi is non-null once the loop exits; success needs a connected
							// state plus either no target SSID or a matching one, otherwise
							// CONNECTION_FAILED carries the state text.
							if (wifi.isConnected() && 
									(MessageFormatter.isEmpty(targetSsid) 
									|| MessageFormatter.isSameSsid(targetSsid, wifi.ssid)))
							{
								callback.onResult(BleError.none(), wifi, getSelf());
						    	return;
							}
							callback.onResult(new BleError(BleError.BleErrorCode.CONNECTION_FAILED, wifi.toString()), wifi, getSelf());
							return;	
						} finally
						{
							// The thread is cleared after onResult has returned, so isRunning is
							// still true inside the callback. A cancel is used up when the run ends.
							synchronized(lock)
							{
								thread = null;
								cancelled = false;
							}
						}
					}
				});
				thread.start();
			}
		}

		public WpsSession(boolean requireConnected)
		{
			cancelled = false;
			lock = new Object();
			this.requireConnected = requireConnected;
		}
    }
    
    public interface ConnectListener{
        public void onSuccess();
        public void onError(BleError error);
    }
    
	private Context context;
	private boolean cancelled = false;
    /**
     * Set in run once the connection is obtained; finally uses it to restart the BLE service, so
     * it stays null if getting the connection threw.
     */
    private BleWebApiPassThroughIfs passThroughIfs;

	private String ssid;
    private ConnectListener listener;
    private String password;

	public WifiConnectTask(Activity activity, String ssid, String pass, ConnectListener listener)
	{
		// Keeps the application context rather than the activity, so the running thread does not
		// hold on to the activity.
		context = activity.getApplicationContext();
		this.ssid = ssid;
		this.password = pass;
        this.listener = listener;
	}
	@Override
	public void run()
	{
        cancelled = false;
        BleError exception = null;
        ConnectListener callback = listener;
		try 
		{
        	// The service is stopped and auto-disconnect suspended for the whole setup; finally
        	// resumes auto-disconnect but restarts the service only when a connection was
        	// obtained.
        	BleService.stopService(context);
			BleAccess.suspendAutoDisconnect();
			
			if (cancelled) 
			{
				callback.onError(BleError.canceled());
				return;
			}

            BleWebApiPassThroughIfs webApiPassThroughIfs = this.passThroughIfs = BleAccess.getConnection(context).getWebApiPassThroghtIfs();
            
            if (cancelled)
            {
                callback.onError(BleError.canceled());
                return;
            }

            // Wifi設定
            WifiConnection wifiStatus = webApiPassThroughIfs.setWifi(ssid, password, true, 90000);

            BleCache.putValue(BleCommandType.DEVICE_WIFI_GET, wifiStatus);
            if (wifiStatus.ip != null && wifiStatus.ip.split("\\.").length == 4)
            {
                DeviceAddressStore.saveAddress(context, wifiStatus.ip);
            }

        } catch (BleError e) {
        	exception = e;
            if (callback != null) callback.onError(exception);
            
		} finally
		{	
	    	boolean success;
			// onSuccessを呼ぶのは例外が出ていなかったときのみ
			// エラーがあるなら既にonErrorでレポートされている
	    	success = (exception == null || exception.code == BleError.BleErrorCode.NONE);

            BleAccess.resumeAutoDisconnect();

            // BleService.startService() にはBLEデバイスを渡す
            BleConnection connection = passThroughIfs;
        	if (connection != null)
        	{
        		BleService.startService(context, connection.getDevice());
        	}
        	
        	if (success)
        	{
                if (callback != null) callback.onSuccess();
        	}
		}
	}
	
    /**
     * Rejects the whole inserted chunk if any character is outside printable ASCII (space through
     * tilde); empty input, as from deletions, passes unchanged.
     */
    public final static InputFilter asciiFilter = new InputFilter() {


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.length() == 0) {
                return source;
            }
            if (source.toString().matches("^[\\x20-\\x7E]+$")) {
                return source;
            } else {
                return ""; // 規格外の文字が1文字でも含まれていたら弾く
            }
        }
    };
}
