package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothDevice;

/**
 * BLEスキャン結果を通知されるためのリスナー
 *
 */
public interface BleScanEventListener extends BleEventListenerIfc {

	/**
	 * デバイスが見つかった場合に通知される.<br>
	 * 同じデバイスに対し複数回通知される場合がある.<br>
	 * リストなど表示される間隔によって更新は間引く必要がある。
	 *
	 * @param device 発見された BLE デバイス
	 * @param rssi  受信された信号の強度.
	 * @param unit  Unit の ADVERTISE から発見されたデバイスか否か
	 * @param unitVersion Advertise から得られるUnit Version情報（Unitであれば）
	 * @param myDevice 登録済みのデバイスと同じ MACアドレスのデバイスか否か
	 */
	public void onDiscover(BluetoothDevice device, int rssi, boolean unit, int unitVersion, boolean myDevice);							// デバイス発見.

	/**
	 * Called on timeout from the Timer thread, or from stopScan on the caller's thread.
	 */
	public void endScanning();				// スキャン処理が完了したという通知
}
