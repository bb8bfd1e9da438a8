/*
 * Bundles the listener and the scan duration in milliseconds that describe one scan request.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

/**
 * BLEスキャン処理の開始を依頼するためのパラメータ.
 *
 */
public class BleScanParam {
	/**
	 * 処理途中結果を受け取るListener.
	 */
	public BleScanEventListener listener;

	/**
	 * スキャン処理の実行時間（ミリ秒）.
	 */
	public long scanMsec;

	public BleScanParam(BleScanEventListener listener, long msec) {
		this.listener = listener;
		this.scanMsec = msec;
	}
}
