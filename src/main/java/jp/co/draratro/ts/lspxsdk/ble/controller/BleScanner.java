/*
 * Runs a timed BLE scan on a BluetoothAdapter and passes on only devices whose advertising data
 * the parser marks as a unit. startScan replaces any earlier timer, schedules a one-shot task that
 * stops the scan and calls endScanning after timeoutMsec, then starts the scan. stopScan performs
 * the same stop steps at once. Each reported device is also compared with the address stored by
 * registMyDevice.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.AdvertisePacketParser;

/**
 * BLEのスキャン時に利用するヘルパークラス.
 *
 */
class BleScanner extends BleExecutorBase {
	/**
	 * volatile because the timer task writes it on the timer's own thread while isScanning may
	 * read it from another.
	 */
	private volatile boolean		scanning = false;
	private BleScanEventListener	scanListener = null;	// スキャンを依頼したリスナー
	private String					registeredAddress = null;
	private Timer					timeoutTimer = null;

	/**
	 * 端末の BLE スキャンに依頼するコールバック.
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		// 次から次へと呼び出されるのを、内部でフィルタリングし、監視の依頼元に通知する.
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] advData) {
			AdvertisePacketParser.AdvPacketInfo info = AdvertisePacketParser.parseAdvPacket(advData);
			// The callback may fire many times for the same device; each unit packet is forwarded
			// without deduplication.
			if (info.unit) {
				scanListener.onDiscover(device, rssi, true, info.version, isRegisteredDevice(device));
			}
		}
	};

	private boolean isRegisteredDevice(BluetoothDevice device) {
		if(registeredAddress == null) { return false; }
		String address = device.getAddress();
		// Exact, case-sensitive comparison; an empty address never counts as registered.
		return !address.isEmpty() && address.equals(registeredAddress);
	}

	/**
	 * 端末のBLEスキャン中かを返す.
	 *
	 * @return	スキャン中か？
	 */
	public boolean isScanning() {
		return scanning;
	}

	/**
	 * 自デバイスとして扱うアドレスを登録する.
	 */
	public boolean registMyDevice(String address) {
		registeredAddress = address;

		return true;
	}

	/**
	 * スキャンを開始する.
	 *
	 * @param adapter		スキャンに使う BLE Adapter
	 * @param listener		結果を受け取るリスナー
	 * @param timeoutMsec	スキャンを終了するまでの時間（ミリ秒）
	 *
	 */
	public void startScan(BluetoothAdapter adapter, BleScanEventListener listener, long timeoutMsec) {
		scanListener = listener;

		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// A new Timer is created for each scan because a cancelled java.util.Timer cannot schedule
		// further tasks.
		final Timer timer = new Timer("timeout");

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling the timer inside its own one-shot task lets the timer thread end
				// after this run.
				timer.cancel();
				scanning = false;
				adapter.stopLeScan(leScanCallback);
				scanListener.endScanning();
			}
		};

		timeoutTimer = timer;
		timeoutTimer.schedule(task, timeoutMsec);

		scanning = true;
		adapter.startLeScan(leScanCallback);
	}
	/**
	 * スキャンを停止させる.
	 *
	 */
	public void stopScan(BluetoothAdapter adapter) {
		scanning = false;
		timeoutTimer.cancel();
		adapter.stopLeScan(leScanCallback);
		scanListener.endScanning();
	}
}
