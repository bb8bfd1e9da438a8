/*
 * Base class for the app's support-library fragments, providing navigation, connectivity checks,
 * toolbar helpers and a BLE error dialog. Fragment replacement goes through
 * replaceFragmentWithTag, which commits at most one replace per resume: fragmentCommitted blocks
 * further replaces until onResume clears it. Reachability checks run
 * DeviceAddressStore.isReachable on a worker thread and wait at most the given timeout for it. The
 * Wi-Fi check compares the current SSID with the device ID in AppGlobals, and in guest mode
 * fetches the missing credentials over BLE in the background. Toolbar helpers act only after
 * setToolBar has supplied a toolbar.
 */
package app.base;

import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandDefs.BleCommandType;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleSocIfs;
import jp.co.draratro.ts.lspxsdk.ble.model.EndPoint;
import jp.co.draratro.ts.lspxsdk.ble.model.NetworkTopology;
import jp.co.draratro.ts.lspxsdk.ble.model.SocAppState;

public abstract class BaseFragment extends Fragment implements ResumeAware {
	/**
	 * Notified from onResume; it is read and written only while holding resumeLock, so setting or
	 * clearing it cannot interleave with a resume callback.
	 */
	private ResumeAware.ResumeListener resumeListener;
	/**
	 * Becomes true after a successful replace commit and stays true until the next onResume, so a
	 * second replaceFragmentWithTag call in between returns without committing; popBackStackTo
	 * does not read it.
	 */
	private boolean fragmentCommitted = false;
	/**
	 * 5 × 60 × 1000 = 300,000 ms, the cache age beyond which needsTopologyRefresh treats a stored
	 * SocAppState as stale.
	 */
	private static final long MILLIS_IN_5MIN = 5 * 60 * 1000;
	/**
	 * Set by connectAndWait after the join from that call's own result and read by connectTo.
	 */
	private volatile boolean connectResult = false;
	/**
	 * Monitor shared by onResume, setOnResumeListener and removeOnResumeListener.
	 */
	private final Object resumeLock = new Object();

	/**
	 * Set only through setToolBar. Every toolbar helper except removeToolbarWidgetArea checks it
	 * for null and does nothing when it is unset.
	 */
	private Toolbar toolbar = null;

	/**
	 * Non-null while a fetchDeviceIp worker runs; the worker clears it in its finally block, which
	 * lets the next fetchDeviceIp call start a new worker.
	 */
	private Thread endPointThread = null; // DeviceIP値取得Threadへの参照

	/**
	 * Passes a null back-stack name, so the entry can be popped by popBackStack2 but not targeted
	 * by name in popBackStackTo.
	 */
	protected void replaceFragment2(Fragment fragment, boolean isAddToBackStack) {
		replaceFragmentWithTag(fragment, isAddToBackStack, null);
	}

	protected boolean popBackStack2() {
		return popBackStackTo(null);
	}

	/**
	 * A null tag pops the top entry; otherwise it pops down to the entry with that name and keeps
	 * it (flags 0). Returns true once the pop is queued, and false when there is no
	 * FragmentManager or the manager throws IllegalStateException.
	 */
	protected boolean popBackStackTo(String tag) {
		// Sets the activity's started flag before the pop, even when the pop then fails.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).started = true;
		}

		FragmentManager fm = getFragmentManager();
		if (fm == null) {
			return false;
		}

		try {
			if (tag == null) {
				fm.popBackStack();
			} else {
				fm.popBackStack(tag, 0);
			}

			return true;
		} catch (IllegalStateException ignored) {
			return false;
		}
	}

	/**
	 * Puts fragment into R.id.root_fragment with an open transition, adding it to the back stack
	 * under tag when asked. An IllegalStateException, or a NullPointerException from a detached
	 * fragment's null activity, is swallowed and leaves fragmentCommitted false, so a later call
	 * can retry.
	 */
	protected void replaceFragmentWithTag(Fragment fragment,
										  boolean isAddToBackStack, String tag) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).started = true;
		}

		try {
			if (fragmentCommitted) {
				return;
			}

			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			if (isAddToBackStack) tr.addToBackStack(tag);
			tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			tr.replace(R.id.root_fragment, fragment);
			tr.commit();

			// Set only after commit returns, so a throwing commit does not block later attempts.
			fragmentCommitted = true;

		} catch (IllegalStateException | NullPointerException e) {
		}
	}

	/**
	 * Uses a 1000 ms probe and wait timeout.
	 */
	protected boolean connectTo(String ip) {
		return connectTo(ip, 1000);
	}

	/**
	 * サーバのステータス確認
	 * @param toctoc タイムアウト(ミリ秒)
	 */
	protected boolean connectTo(String ip, int toctoc) {
		// Only a host the store reports as being on the same network is probed; for any other host
		// this returns false without starting a thread. The probe's answer arrives through the
		// connectResult field that connectAndWait sets.
		if (DeviceAddressStore.isHostOnSameNetwork(getActivity(), ip)) {
			try {
				connectAndWait(ip, toctoc);

				return connectResult;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	/**
	 * toctoc is both the probe's own timeout and the join limit. If the probe has not finished
	 * when join returns, or the wait is interrupted, the AtomicBoolean is still false and so is
	 * connectResult. The probe thread keeps running, and a result it produces later is never read.
	 */
	private void connectAndWait(final String ip, final int toctoc) {
		// Reset first so that a failed wait cannot leave the previous call's outcome in place.
		connectResult = false;
		final AtomicBoolean result = new AtomicBoolean(false);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				result.set(DeviceAddressStore.isReachable(ip, toctoc));
			}
		});
		thread.start();

		try {
			// Returns after toctoc ms even if the probe is still running; a toctoc of 0 means join
			// waits until the probe ends.
			thread.join(toctoc);
		} catch (InterruptedException ignored) {
		}
		connectResult = result.get();
	}

	protected boolean connectToDefault() {
		return connectToDefault(1000);
	}

	/**
	 * Probes the address stored by DeviceAddressStore, with the same same-network check and
	 * timeout rules as connectTo.
	 */
	protected boolean connectToDefault(int toctoc) {
		return connectTo(DeviceAddressStore.getDeviceAddress(getActivity()), toctoc);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			FragmentActivity activity = getActivityEx();
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.setCurrentFragment(this);
			}
		} catch (IllegalAccessException e) {
			// Do nothing
		}
	}

	@Override
	public synchronized void onDetach() {
		super.onDetach();
	}

	/**
	 * Android端末の外部ストレージが読み込み可能
	 * にマウントされているかの有無確認
	 */
	protected boolean isExternalStorageReadable() {
		// Returns true only when the state is exactly MEDIA_MOUNTED and the storage root reports
		// canRead. A read-only mount (MEDIA_MOUNTED_READ_ONLY) therefore counts as not readable.
		String state = Environment.getExternalStorageState();

		boolean externalStorageReadable = false;
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			return externalStorageReadable;
		}

		if (Environment.getExternalStorageDirectory().canRead()) {
			externalStorageReadable = true;
		}

		return externalStorageReadable;
	}

	/**
	 * 端末がSOCのアプリ向けWi-Fiに接続しているかどうか
	 */
	protected boolean isConnectedToAppWifi() {
		// A quoted SSID "Room" becomes Room and is compared with the device ID string in
		// AppGlobals. When no ID is stored yet, the method returns false at once; in guest mode it
		// also starts a background fetch that fills the ID for later calls. With no activity it
		// returns false.
		boolean isConnected = false;
		try {
			WifiManager wifiManager = (WifiManager) getContextEx()
					.getApplicationContext().getSystemService(
							Context.WIFI_SERVICE);
			String wifiSSID = wifiManager.getConnectionInfo().getSSID()
					.replace("\"", ""); // SSIDを囲むダブルクォーテーションを除去
			
			AppGlobals globals = (AppGlobals) getActivityEx().getApplication();
			Log.d("BaseFragment", "wifiinfo.getSsid = " + wifiSSID + " globals.getSsid = " + globals.getDeviceIdString());
			
			// SSIDが未取得の場合
			if (globals.getDeviceIdString() == null) {
				// ゲストモードならSoftAPの接続情報を取得する
				if (isGuestMode()) fetchSoftApCredentials();
				
				return false;
			}
			
			// 保持しているSSIDと端末のSSIDが一致しているかチェックする
			isConnected = wifiSSID.equals(globals.getDeviceIdString());
			
		} catch (IllegalAccessException e) {
			// Do nothing
		}

		return isConnected;
	}

	/**
	 * True when nothing is cached, when the cached state differs from newState, or when the entry
	 * is older than MILLIS_IN_5MIN. Example: the same state cached 360,000 ms ago gives true;
	 * cached 240,000 ms ago it gives false.
	 */
	protected boolean needsTopologyRefresh(SocAppState newState) {
		BleCache.SocAppStateHolder oldState = BleCache.getSocAppState();
		if (oldState == null || oldState.getState() != newState
				|| oldState.getAgeMillis() > MILLIS_IN_5MIN) {
			return true;
		}

		return false;
	}

	/**
	 * ゲストモードかどうかの確認
	 */
	protected boolean isGuestMode() {
		// Reads only the cached topology and sends no BLE request; with no cached value the
		// fragment is not treated as being in guest mode.
		Object value = BleCache
				.getValue(BleCommandType.SOC_TOPOLOGY_GET);
		if (value == null) {
			return false;
		}
		return ((NetworkTopology) value) == NetworkTopology.GuestMode;
	}

	/**
	 * False for ContentViewer and Poster, true for every other state; a null state throws
	 * NullPointerException at the switch.
	 */
	protected static boolean isViewableState(SocAppState state) {
		switch (state) {
			case ContentViewer:
			case Poster:
				return false;
			default:
				break;
		}

		return true;
	}

	public Fragment getFragment() {
		return this;
	}

	/**
	 * 非nullなContextの取得
	 */
	public synchronized Context getContextEx() throws IllegalAccessException {
		// Returns the application context, not the activity. It throws IllegalAccessException
		// instead of returning null, so callers have a single catch path for a detached fragment.
		Context context = getActivity();
		if (context == null)
			throw new IllegalAccessException("getActivity() returned null");
		context = context.getApplicationContext();
		if (context == null)
			throw new IllegalAccessException(
					"getApplicationContext() returned null");
		return context;
	}

	/**
	 * 非nullなActivityの取得
	 */
	public synchronized FragmentActivity getActivityEx()
			throws IllegalAccessException {
		// Same contract as getContextEx, but returns the activity itself.
		FragmentActivity activity = getActivity();
		if (activity == null)
			throw new IllegalAccessException("getActivity() returned null");
		return activity;
	}

	@Override
	public void onResume() {
		super.onResume();

		synchronized (resumeLock) {
			// Allows one more replaceFragmentWithTag commit each time the fragment resumes.
			fragmentCommitted = false;

			if (resumeListener != null) {
				// Runs under resumeLock, so a concurrent setOnResumeListener or
				// removeOnResumeListener waits until the callback returns.
				resumeListener.onResumed();
			}
		}
	}

	@Override
	public void setOnResumeListener(ResumeListener listener) {
		synchronized (resumeLock) {
			resumeListener = listener;
		}
	}

	@Override
	public void removeOnResumeListener() {
		synchronized (resumeLock) {
			resumeListener = null;
		}
	}

	public void removeToolbarWidgetArea() {
		// Requires setToolBar to have been called. It finds the spinner that setToolbarSpinner
		// added, by its tag, and removes it; the area's visibility is left as it is.
		RelativeLayout widgetArea = toolbar.findViewById(R.id.toolbar_widget_area);
		View spinnerView = widgetArea.findViewWithTag("toolbar_spinner");
		if (spinnerView != null) {
			widgetArea.removeView(spinnerView);
		}
	}

	public void onBackPressed() {
	}

	/**
	 * SoftAPの接続情報(名前・パスワード)の取得処理
	 * 通信処理は時間がかかるのでサブスレッドで実行する
	 */
	protected void fetchSoftApCredentials() {
		// On a new thread, reads the SoftAP name and password over BLE and trims them, then stores
		// the name as the device ID and the password as the server URL in AppGlobals. It then
		// calls onSocCredentialsReceived on that worker thread, so overrides must switch to the
		// main thread before touching views. A BleError or a missing activity ends the thread
		// without calling the hook.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BleSocIfs ifs = BleAccess.getConnection(getActivity()).getSocIfs();
					String ssid = ifs.getSoftApName().trim();
					String url = ifs.getSoftApPassword().trim();
					
					AppGlobals globals = (AppGlobals) getActivityEx().getApplication();
					globals.setDeviceId(ssid);
					globals.setServerUrl(url);
					
	                onSocCredentialsReceived(ssid, url);
				} catch (BleError e) {
					// Do nothing
				} catch (IllegalAccessException e) {
					// Do nothing
				}
			}
		}).start();
	}
	
	/**
	 * SoftAP接続情報の取得完了後に呼ばれる関数
	 * このイベントを必要とする画面では、本関数を派生先クラスでオーバライドして下さい。
	 */
	protected void onSocCredentialsReceived(String ssid, String url) {
		// Do nothing in base class.
	}

	/**
	 * IPアドレスの取得は通信処理となるので、サブスレッドにて実行する
	 */
	protected void fetchDeviceIp() {
		if (endPointThread != null) return; // 既に起動中の場合は何もしない
		
		// The field is assigned before start, so a second call made right after this one sees it
		// and returns.
		endPointThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 接続済みのEndPointを取得
					EndPoint endPoint = BleAccess.getConnection(getActivity()).getDeviceIfs().getEndPoint();
					if (endPoint != null) {
						// IPアドレスを保存
						DeviceAddressStore.saveAddress(getContextEx(), endPoint.host.trim());
						Log.d(this.getClass().getName(), "Device IP = " + endPoint.host);
					}
				} catch (BleError e) {
					// Do nothing
				} catch (IllegalAccessException e) {
					// Do nothing
				} finally {
					// Cleared on every exit path, errors included, so a failed fetch does not
					// block later ones.
					endPointThread = null;
				}
			}
		});
		endPointThread.start();
	}
	
	/**
	 * クリップボードのデータに対して「機密データ」のマーキングを行う
	 */
	protected void markClipSensitive(ClipData clipData) {
		// Applies only on releases newer than Android S (API 31); on older releases the clip is
		// left unmarked.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
			PersistableBundle extras = new PersistableBundle();
			extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
			clipData.getDescription().setExtras(extras);
		}
	}

	/**
	 * ツールバーにメニューを設定する
	 * 既存のメニューを削除後にxmlに定義したメニューを適用する。
	 */
	public void setToolbarMenu(int menuId, Toolbar.OnMenuItemClickListener listener) {
		// Clearing the old menu before inflating keeps repeated calls from stacking the items of
		// several menus.
		if (toolbar != null) {
			// メニューがあれば一旦削除
			if (toolbar.getMenu() != null) {
				toolbar.getMenu().clear();
			}
			// xmlに定義したメニューを適用
			toolbar.inflateMenu(menuId);
			// メニューにリスナーをセットさせる
			toolbar.setOnMenuItemClickListener(listener);
		}
	}

	/**
	 * ツールバーのナビゲーションにリスナーを設定する
	 *
	 * @param canClick リスナーを設定するか
	 */
	public void setToolbarUpNavigationClickable(boolean canClick) {
		if (toolbar != null) {
			// With false, a null listener is set, which removes any earlier handler, including one
			// set by showToolbarUpNavigation.
			toolbar.setNavigationOnClickListener(canClick ? new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// navigationボタンのクリック時の処理
					getFragmentManager().popBackStack();
				}
			} : null);
		}
	}

	/**
	 * Builds a new Spinner on each call. Its "toolbar_spinner" tag is what lets a repeat call, and
	 * removeToolbarWidgetArea, find and drop the previous spinner, so only one spinner stays in
	 * the area.
	 */
	public void setToolbarSpinner(ArrayAdapter spinnerAdapter, int currentItem,
			AdapterView.OnItemSelectedListener listener) {
		if (toolbar != null) {
			// スピナーの生成と初期設定
			Spinner spinner = new Spinner(toolbar.getContext());
			spinner.setAdapter(spinnerAdapter);
			spinner.setSelection(currentItem, false);
			spinner.setOnItemSelectedListener(listener);
			spinner.setTag("toolbar_spinner");

			RelativeLayout widgetArea = toolbar.findViewById(R.id.toolbar_widget_area);

			// スピナーの表示
			widgetArea.setVisibility(View.VISIBLE);

			// 二重の呼び出したときのために削除
			View spinnerView = widgetArea.findViewWithTag("toolbar_spinner");
			if (spinnerView != null) {
				widgetArea.removeView(spinnerView);
			}

			// スピナーを追加
			widgetArea.addView(spinner);
		}
	}

	public void setToolbarTitle(String title) {
		if (toolbar != null) {
			// Assumes the toolbar layout contains R.id.header_toolbar_title; without that view,
			// setText throws NullPointerException.
			TextView titleView = toolbar.findViewById(R.id.header_toolbar_title);
			titleView.setText(title);
		}
	}

	/**
	 * Resolves the string even when no toolbar is set, and getResources needs the fragment to be
	 * attached.
	 */
	public void setToolbarTitle(int resourceId) {
		setToolbarTitle(getResources().getString(resourceId));
	}

	protected String getScreenName() {
		return "CV";
	}

	/**
	 * Always adds the transaction to the back stack, with no name.
	 */
	public void replaceFragment(Fragment fragment) {
		replaceFragment2(fragment, true);
	}

	/**
	 * Adds the transaction to the back stack under name, which popBackStackTo(name) can later
	 * target.
	 */
	public void replaceFragment(Fragment fragment, String name) {
		replaceFragmentWithTag(fragment, true, name);
	}

	/**
	 * Null when no toolbar is set, or when the id is not in the current menu.
	 */
	public MenuItem getMenuItem(int itemId) {
		if (toolbar != null && toolbar.getMenu() != null) {
			return toolbar.getMenu().findItem(itemId);
		}
		return null;
	}

	/**
	 * Enables or disables the item, then recolors its title by wrapping it in a SpannableString
	 * with a foreground color span over its full length. If the activity is gone, the enabled flag
	 * has already changed but the color has not, and null is returned. Null is also returned when
	 * the item is not found.
	 */
	public MenuItem setMenuItemEnable(int itemId, boolean enabled) {
		MenuItem item = getMenuItem(itemId);
		if (item == null) {
			return null;
		}

		try {
			item.setEnabled(enabled);

			int color;
			// The two-argument getColor with a theme exists from API 23 (M); older releases use
			// the single-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				color = enabled
						? getContextEx().getResources().getColor(R.color.primary_text_color, null)
						: getContextEx().getResources().getColor(R.color.disabled_text_color, null);
			} else {
				// 互換性のため
				color = enabled
						? getContextEx().getResources().getColor(R.color.primary_text_color)
						: getContextEx().getResources().getColor(R.color.disabled_text_color);
			}

			SpannableString titleSpan = new SpannableString(item.getTitle());
			titleSpan.setSpan(new ForegroundColorSpan(color), 0, titleSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			item.setTitle(titleSpan);

			return item;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * true shows the back arrow with its accessibility description and pops the back stack on
	 * click; false removes both the icon and the listener.
	 */
	public void showToolbarUpNavigation(boolean showAsHome) {
		if (toolbar != null) {
			if (showAsHome) {
				toolbar.setNavigationIcon(R.drawable.btn_arrow_back);
				toolbar.setNavigationContentDescription(getString(R.string.accessibility_postor_back_button));
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// navigationボタンのクリック時の処理
						getFragmentManager().popBackStack();
					}
				});
			} else {
				toolbar.setNavigationIcon(null);
				toolbar.setNavigationOnClickListener(null);
			}
		}
	}

	/**
	 * Same as showToolbarUpNavigation, except that the caller's listener replaces the default
	 * back-stack pop.
	 */
	public void showToolbarUpNavigationWithClickListener(boolean showAsHome,
			@NonNull View.OnClickListener listener) {
		if (toolbar != null) {
			if (showAsHome) {
				toolbar.setNavigationIcon(R.drawable.btn_arrow_back);
				toolbar.setNavigationOnClickListener(listener);
				toolbar.setNavigationContentDescription(getString(R.string.accessibility_postor_back_button));
			} else {
				toolbar.setNavigationIcon(null);
				toolbar.setNavigationOnClickListener(null);
			}
		}
	}

	/**
	 * Toolbar helpers have no effect until this is called; passing null makes them do nothing
	 * again.
	 */
	public void setToolBar(Toolbar toolBar) {
		this.toolbar = toolBar;
	}

	/**
	 * エラーダイアログの表示
	 * @param activity FragmentActivity
	 */
	public void showBleErrorDialog(FragmentActivity activity) {
		showBleErrorDialog(activity, null);
	}

	/**
	 * エラーダイアログの表示
	 * @param activity FragmentActivity
	 * @param clickListener OnClickListener
	 */
	public void showBleErrorDialog(FragmentActivity activity, DialogInterface.OnClickListener clickListener) {
		// Shows nothing when the activity is null or finishing, when the fragment is not added
		// (getString needs that), or when the device has no Bluetooth adapter.
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}

		// ユーザーに対してエラーメッセージの表示
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) return;

		String title;
		String message;

		// An enabled adapter selects the cannot-connect texts, filled with the product and app
		// names; a disabled adapter selects the Bluetooth-off texts, filled with the product name
		// only.
		if (adapter.isEnabled()) {
			title = getString(R.string.error_dialog_title_cannot_connect);
			message = MessageFormatter.format(getActivity(),
					R.string.error_dialog_cannot_connect,
					getString(R.string.name_product),
					getString(R.string.app_name_disp)
			);
		} else {
			title = getString(R.string.error_dialog_title_bt_off);
			message = MessageFormatter.format(getActivity(),
					R.string.error_dialog_ble,
					getString(R.string.name_product)
			);
		}

		DialogHelper.showMessageDialogWithListener(
				activity,
				title,
				message,
				clickListener
		);
	}
}
