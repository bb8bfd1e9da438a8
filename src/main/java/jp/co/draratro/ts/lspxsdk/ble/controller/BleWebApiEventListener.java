/*
 * Receives the outcome of a Proxy Server Web API call: failure as a BleError, success as status
 * code and data, plus progress rates.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

/**
 * BLE WebApiのイベントリスナー.<br>
 * いわゆる Proxy ServerのWebAPIを実行完了した際のイベントは本リスナーにより受け取る。
 *
 */
public interface BleWebApiEventListener extends BleEventListenerIfc {
	@Override
	public void onFailed(BleError error);

	public void onSucceeded(int statusCode, String data);	// WebAPI実行成功

	public void onProgress(float rate);						// WebAPI実行進捗
}
