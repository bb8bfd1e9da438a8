/*
 * Shows the screen used while the device waits for a WPS push-button connection. Creating the view
 * starts a background thread that puts the device in home mode and WPS PBC mode over BLE, trying
 * up to three times. That thread then starts a WpsSession poll with a 120 s limit and no SSID
 * target. The poll result leads to the completion screen, back to WPS settings on cancel, or to a
 * retry dialog. The cancel button cancels the poll, leaves PBC mode on another thread and returns
 * to the Wi-Fi connect screen; both threads synchronize on lock, so leaving waits for an entry
 * attempt to finish.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleErrorDialogs;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.WifiConnection;

public class WpsWaitingFragment extends BaseOobeFragment{
	private Thread wpsThread;
	private Thread exitThread;
	private Object lock = new Object();
	/**
	 * requireConnected is false, so the poll also ends once the device settles without connecting.
	 */
	WifiConnectTask.WpsSession waiter = new WifiConnectTask.WpsSession(false);
	
	
	private void showRetryDialog()
	{
		try {
			String title = getContextEx().getString(R.string.error_dialog_title_wps_connect);
			String retry = getContextEx().getString(R.string.error_dialog_connect_retry);
			
			DialogHelper.showMessageDialogWithListeners(
					getActivityEx(),
					title,
					retry,
					null,
					new DialogInterface.OnDismissListener(){
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Dismissing the error dialog, however it is closed, returns to
								// the WPS settings screen.
								replaceFragment(new WpsSettingFragment());
							}
						}
				);
		} catch (IllegalAccessException e) {}
	}
	
	private void onWpsConnected(WifiConnection wifi)
	{
		try 
		{
			// Caches the new state and device address before switching to
			// WpsConnectCompleteFragment, which receives the SSID under key_ssid_wps.
			BleCache.putValue(BleCommandType.DEVICE_WIFI_GET, wifi);
			DeviceAddressStore.saveAddress(getContextEx(), wifi.ip);
			
			Bundle args = new Bundle();
			args.putString("key_ssid_wps", wifi.ssid);
			Fragment nextFragment = new WpsConnectCompleteFragment();
			nextFragment.setArguments(args);
			replaceFragment(nextFragment);
		} catch (IllegalAccessException e) { }
		
	}
	
	private void restartWpsPbc()
	{
		// A running poll is cancelled and replaced; the old session still reports CANCELED, but
		// onResult drops it because it no longer matches waiter.
		if (waiter.isRunning())
		{
			waiter.cancel();
			waiter = new WifiConnectTask.WpsSession(false);
		}
		startWpsPbc();
	}

	private void waitForConnection()
	{
		try {
			waiter.startWaiting(getContextEx(), null, 120000L, new WifiConnectTask.WpsSession.WpsResultCallback() {

				@Override
				public void onConnected(WifiConnection wifi) {
					// 途中経過の通知は使わない
				}

				@Override
				public void onResult(BleError error, WifiConnection wifi, WifiConnectTask.WpsSession sess) {
					OobeMainActivity.setWpspbcActive(false);
					// Results from a replaced session stop here, though the PBC flag has already
					// been cleared above.
					if (sess != waiter) return;
					switch (error.code)
					{
						case NONE:
							onWpsConnected(wifi);
							break;
						// CANCELED comes from stopWpsPbc or restartWpsPbc; TIMEOUT and
						// CONNECTION_FAILED both end at the retry dialog.
						case CANCELED:
							showFallbackFragment();
							break;
						default:
							showRetryDialog();
					}
				}
			});
		} catch (IllegalAccessException e) { }
	}
	
	
	private void startWpsPbc()
	{
		// Only one entry thread at a time; wpsThread is cleared at the end of its run, inside
		// lock.
		if (wpsThread != null) return;
		
		wpsThread = new Thread(new Runnable() {

			@Override
			 public void run() 
			{
				// Three attempts: a BleError that shows no dialog retries, the last such failure
				// shows the retry dialog, and success, a shown dialog or IllegalAccessException
				// stops the loop.
				int retryCount = 3;
		
				synchronized(lock)
				{
					while (retryCount > 0) 
					{
						--retryCount;
						
						try 
						{
							BleAccess.getConnection(getContextEx()).getSocIfs().enterHomeMode();
							BleAccess.getConnection(getContextEx()).getSocIfs().enterWpspbc();
							OobeMainActivity.setWpspbcActive(true);;
								
							// Only starts the session thread and returns, so the loop ends right
							// after entering PBC mode.
							waitForConnection();
						}
						catch (BleError e)
						{

							Logger.debug("OobeWps", "[startWpsPbc] : " + e.toString());
							if (BleErrorDialogs.showErrorDialog(getFragment(), e) == null)
							{
								// エラーダイアログが出なかったらリトライする
								if (retryCount <= 0)
								{
									showRetryDialog();
								}
								continue;
							}
						} catch (IllegalAccessException e) { }
						break; // 成功するかダイアログが出たらwhileループを抜ける
					}
					wpsThread = null;
				}
			}
		});
		wpsThread.start();
	}
	
	
	private void stopWpsPbc()
	{
		try 
        {	
        	waiter.cancel();

            final Context context = getContextEx();

        	// The cancel above runs before this check, so a second tap still cancels the poll but
        	// starts no second exit thread.
        	if (exitThread != null) return;
        	
        	exitThread = new Thread(new Runnable(){
        		@Override
        		public void run() {
        			synchronized(lock)
        			{
        				// Repeats exitWpspbc for as long as its BleError shows no dialog, with no
        				// limit on attempts.
        				do
        				{
        					try 
        					{
        						OobeMainActivity.setWpspbcActive(false);
        						BleAccess.getConnection(context).getSocIfs().exitWpspbc();
        						
        					} catch (BleError e) 
        					{ 
        						if (BleErrorDialogs.showErrorDialog(getFragment(), e) == null)
        						{
        							continue;
        						}
        					}
        					break;
        				} while(true);
        				
        				exitThread = null;
        			}
        		}
        	});
        	
        	exitThread.start();
	    } catch (IllegalAccessException e) 
	    {
			e.printStackTrace();
		}
	}

    protected void showFallbackFragment() {
        replaceFragment( new WpsSettingFragment() );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_oobe_wps_waiting, container, false);
        ((CommonFooterButton)v.findViewById(R.id.oobe_wps_cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopWpsPbc();
				replaceFragment(new WifiConnectFragment());
			}
        });
        
        // Runs on each view creation, so coming back to this screen cancels any earlier poll and
        // enters PBC mode again.
        restartWpsPbc();
        return v;
    }
}
