/*
 * Callback pair for read, write and command requests: onFailed receives a BleError, onSucceeded a
 * BleResult.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

/**
 * BLEより読み取ったデータを通知されるためのリスナー
 *
 */
public interface BleRemoteControlEventListener extends BleEventListenerIfc {

	@Override
	public void onFailed(BleError error);

	public void onSucceeded(BleResult result);				// 結果を返す. read, write では各種読み込んだ情報（もしくは書き込む前の情報）、他のコマンドでは返事の情報などが含まれることが多い

}
