/*
 * Runs one GATT read, write or notification-enable operation at a time and turns the asynchronous
 * GATT callbacks into listener results. read and write call startExecution, store the caller's
 * listener, look the UUID up in CharacteristicInfoCache and hand the work to BleCpAdapter. The
 * constructor registers this instance with BleGattCallback, so onRead, onWrite, onNotify,
 * onDescriptorWrite and onDisconnected receive the outcomes. Completion handlers build a BleResult
 * or BleError, report it to the stored listener, then close the execution in BleExecutorBase
 * through notifyExecutionEnd, notifyExecutionSucceeded or notifyFailedOnWorker.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.CPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.UartCommandList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadUint;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;

/**
 * BLE GATT で characteristic の読み書きを行うクラス.
 */
class BleReaderWriter extends BleExecutorBase implements BleReadWriteListener {

	/**
	 * ログ用のタグ.
	 */
	private static final String logTag = BleGattConnector.class.getName();

	/**
	 * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902 on the Bluetooth
	 * base UUID); setNotification writes it to switch notifications on.
	 */
	public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");	// 0x2902

	/**
	 * Listener of the most recent read or write request; every later completion, failure and
	 * disconnect is reported to it, and it stays null until the first read or write.
	 */
	private BleRemoteControlEventListener			listener;
	/**
	 * True only between a successfully queued writeDescriptor in setNotification and the next
	 * onDescriptorWrite, so descriptor writes started elsewhere are ignored.
	 */
	private boolean descriptorWritePending;
	
	public BleReaderWriter() {
		// Registers this instance with BleGattCallback so GATT results reach the callback methods
		// below.
		BleGattCallback.setReadWriteListener(this);
	}

	/** ReadCharacteristicクラスから BleResult を生成する */
	public static BleResult createResult(ReadCharacteristic result) {
		// The characteristic's value becomes the result value with type tag "object", which none
		// of the BleResult isXxx checks match, so callers use getObject or a typed getter.
		BleResult ret = new BleResult(result.getValue(), "object");
		// Keeps the whole characteristic for callers that need more than its value.
		ret.result = result;
		return ret;
	}

	/**
	 * GATT read 非同期処理の結果を受ける。
	 *
	 * @param characteristic 読み込んだキャラクタリスティック
	 * @param status  GATT ステータス
	 */
	@Override
	public void onRead(BluetoothGattCharacteristic characteristic, int status) {
		BleLog.d(logTag, String.format("read[%s] completed", characteristic.getUuid().toString()));
		ReadCharacteristic readCharacteristic = null;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			// On any other status readCharacteristic stays null, which sends onReadCompleted down
			// its error path.
			readCharacteristic = ReadCharacteristic.get(characteristic);
		}

		onReadCompleted(readCharacteristic, status);
	}

	/**
	 * GATT write 非同期処理の結果を受ける。
	 *
	 * @param characteristic 書き込んだキャラクタリスティック
	 * @param status GATT ステータス
	 */
	@Override
	public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
		// Hands the write outcome, together with this instance, to BleCpAdapter.
		BleCpAdapter.onWritten(this, characteristic, status);
	}

	/**
	 * GATT Notification を処理する
	 *
	 * @param characteristic 通知のあった characteristic
	 */
	@Override
	public void onNotify(BluetoothGattCharacteristic characteristic) {
		// Notifications are likewise passed to BleCpAdapter with this instance.
		BleCpAdapter.onNotify(this, characteristic);
	}

	/**
	 * Reports a NOT_IMPL error to the current listener, if any; it does not end the execution.
	 */
	public void onNotifyNoChaser(BluetoothGattCharacteristic characteristic) {
		if (listener != null) {
			BleError err = new BleError(BleError.BleErrorCode.NOT_IMPL, "Notifying is not implemented", "confirm with someone in charge");
			listener.onFailed(err);
		}
	}

	/**
	 * read 処理の結果を処理する
	 *
	 * @param readCharacteristic 読み込んだキャラクタリスティック（成功時のみ）
	 * @param status GATT ステータス
	 */
	public void onReadCompleted(ReadCharacteristic readCharacteristic, int status) {
		// Starts as none so that the success path ends the execution without an error.
		BleError err = BleError.none();

		if (status == BluetoothGatt.GATT_SUCCESS && readCharacteristic != null) {
			BleResult result = createResult(readCharacteristic);
			result.result = readCharacteristic;
			if (listener != null) {
				listener.onSucceeded(result);
			}
		} else {
			// Status is narrowed to a byte, so only its low 8 bits choose the BleLowLayerError;
			// for example 0x105 maps like 0x05.
			BleLowLayerError lowLayerError = BleLowLayerError.fromValue((byte)status);
			String message;
			switch (lowLayerError) {
				case AccessDenied:
					err = new BleError(BleError.BleErrorCode.ACCESS_DENIED, "access denied", "try re-pairing");
					break;
				default:
					// After a failed status from onRead readCharacteristic is null, so that path
					// always logs "characteristic[null]".
					if (readCharacteristic != null) {
						message = String.format("characteristic[%s] failed[status:0x%x]", readCharacteristic.getUuid(), status);
					} else {
						message = String.format("characteristic[null] failed[status:0x%x]", status);
					}
					err = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, message, "confirm syscon version. or retry.");
					break;
			}
			if (listener != null) {
				listener.onFailed(err);
			}
		}

		// Runs for both outcomes; err is still none after a success.
		notifyExecutionEnd(err);
	}

	/**
	 * write 処理の結果を処理する
	 *
	 * @param characteristic 書き込んだキャラクタリスティック
	 * @param status GATT ステータス
	 */
	public void onWriteCompleted(BluetoothGattCharacteristic characteristic, int status) {
		BleError err;
		String message;

		BleLog.d(logTag, String.format("write[%s] completed", characteristic.getUuid().toString()));

		if (status == BluetoothGatt.GATT_SUCCESS) {
			// When parseCommand recognises the written bytes as a command, the lookup uses that
			// command's parent UUID instead of the written characteristic's own UUID.
			final CPInfo.ReturnCPValue cp = CPInfo.parseCommand(characteristic.getUuid(), characteristic.getValue());

			final CharacteristicBasicInformation cpInfo = CharacteristicInfoCache.getCharacteristicBasicInfo((cp == null) ? characteristic.getUuid() : UartCommandList.getParentUUID(cp.command));
			if (cpInfo != null) {
				// 完了を通知するため、書き込んだ characteristic の情報を元に値 0 の結果として返す。
				ReadCharacteristic readCharacteristic = new ReadUint(cpInfo.getUuid(), cpInfo.getcType(), 0);
				// That overload reports success and calls notifyExecutionSucceeded, so the return
				// skips notifyExecutionEnd below.
				onWriteCompleted(readCharacteristic);
				return;
			} else {
				// This error falls through to notifyExecutionEnd at the end of the method.
				err = new BleError(BleError.BleErrorCode.INVALID_ARGS, "cpBasicInfo is not found", "coding error. confirm characteristic.");
				if (listener != null) {
					listener.onFailed(err);
				}
			}
		} else {
			// As in onReadCompleted, only the low byte of status selects the error kind.
			BleLowLayerError lowLayerError = BleLowLayerError.fromValue((byte)status);
			switch (lowLayerError) {
				case AccessDenied:
					err = new BleError(BleError.BleErrorCode.ACCESS_DENIED, "access denied", "try re-pairing");
					break;
				default:
					message = String.format("write characteristic failed. [0x%x]", status);
					err = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, message, "confirm syscon version. or retry.");
					break;
			}
			if (listener != null) {
				listener.onFailed(err);
			}
		}

		// Reached by both failure branches; the success branch has already returned.
		notifyExecutionEnd(err);
	}

	/**
	 * write 処理の結果を通知する
	 *
	 * @param readCharacteristic 結果として返すキャラクタリスティック
	 */
	public void onWriteCompleted(ReadCharacteristic readCharacteristic) {
		BleResult result = createResult(readCharacteristic);
		if (listener != null) {
			listener.onSucceeded(result);
		}

		// Success counterpart of notifyExecutionEnd for write operations.
		notifyExecutionSucceeded();
	}

	/**
	 * GATTオペレーション途中でエラーが発生した際に呼び出される（途中断のみ）
	 *
	 * @param error    エラー情報
	 */
	public void onHugeFailed(BleError error) {
		// Failure is reported through the worker helper to the current listener without a separate
		// end call here.
		notifyFailedOnWorker(listener, error);
	}

	/**
	 * GATT 切断の通知.<br>
	 * GATTのCallbackで認知できる切断（異常を含む）を通知する.
	 *
	 * @param gatt     GATT情報.
	 * @param status   途中結果
	 */
	@Override
	public void onDisconnected(BluetoothGatt gatt, int status) {
		// Any disconnect seen by the callback becomes NOT_CONNECTED, whatever the status value.
		notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "connection is disconnected in working"));
	}

	/**
	 * read非同期処理を開始する。
	 *
	 * @param gatt          GATT情報.
	 * @param uuid          Characteristic の UUID.
	 * @param listener      リスナー
	 */
	public void read(BluetoothGatt gatt, UUID uuid, BleRemoteControlEventListener listener) {
		// The execution begins before the checks, so the early failures below are reported on an
		// execution already started.
		this.startExecution();

		BleLog.d(logTag, String.format("read[%s] start", uuid.toString()));

		// Stored before the null check so that both the early failures and later callbacks go to
		// this caller.
		this.listener = listener;
		if (gatt == null) {
			BleLog.i(logTag, "read() gatt is null");
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
			return;
		}

		// Only UUIDs known to the cache are read; an unknown one fails with INVALID_ARGS without
		// touching gatt.
		CharacteristicBasicInformation cpInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
		if (cpInfo == null) {
			BleLog.i(logTag, "read() characteristic is not found:" + uuid);
			String message = String.format("characteristic[%s] is not found", uuid.toString());
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.INVALID_ARGS, message, "maybe program error. confirm characteristic UUID."));
			return;
		}

		// The result arrives later through onRead and onReadCompleted.
		BleCpAdapter.read(this, gatt, cpInfo, listener);
	}

	/**
	 * write非同期処理を開始する。
	 *
	 * @param gatt          GATT情報.
	 * @param uuid          Characteristic の UUID.
	 * @param value         書き込む値.
	 * @param listener      リスナー
	 */
	public void write(BluetoothGatt gatt, UUID uuid, Object value, BleRemoteControlEventListener listener) {
		this.startExecution();

		// A null value logs only the UUID.
		BleLog.d(logTag, (value != null) ? String.format("write[%s/%s] start", uuid.toString(), value.toString()) : String.format("write[%s] start", uuid.toString()));

		this.listener = listener;
		if (gatt == null) {
			BleLog.i(logTag, "write() gatt is null");
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.NOT_CONNECTED, "ble is not connected", "get connection first"));
			return;
		}

		// Same cache rule as read: unknown UUIDs fail with INVALID_ARGS before anything is sent.
		CharacteristicBasicInformation cpInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
		if (cpInfo == null) {
			BleLog.i(logTag, "write() characteristic is not found:" + uuid);
			String message = String.format("characteristic[%s] is not found", uuid.toString());
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.INVALID_ARGS, message, "maybe program error. confirm characteristic UUID."));
			return;
		}

		// The outcome arrives asynchronously in onWrite.
		BleCpAdapter.write(this, gatt, cpInfo, value, listener);
	}

	/**
	 * characteristic の通知を有効にする.
	 *
	 * @param gatt     GATT情報.
	 * @param uuid     Characteristic の UUID.
	 */
	public void setNotification(BluetoothGatt gatt, UUID uuid) {
		this.startExecution();
		// The characteristic is looked up by UUID through BleCpAdapter; not finding it fails with
		// INVALID_ARGS.
		BluetoothGattCharacteristic characteristic = BleCpAdapter.getBluetoothGattCharacteristic(gatt, uuid);
		String message;
		if (characteristic == null) {
			message = String.format("characteristic[%s] is not found", uuid);
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.INVALID_ARGS, message, "maybe program error. confirm characteristic UUID."));
			return;
		}
		// Enabling notification locally alone does not make the remote device send; the descriptor
		// write below is also needed.
		gatt.setCharacteristicNotification(characteristic, true);

		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// A false return means the write was not queued, so no onDescriptorWrite follows and the
		// pending flag stays false.
		if (!gatt.writeDescriptor(descriptor)) {
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write descriptor characteristic failed", "i don't know. retry?"));
			return;
		}
		// Set only after the write is queued so that onDescriptorWrite can tell this request
		// apart.
		descriptorWritePending = true;
	}

	/**
	 * descriptor 書き込みの結果を受ける.
	 * @param gatt     GATT情報.
	 * @param descriptor 書き込んだ descriptor
	 * @param status   GATT ステータス
	 */
	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// setNotification による書き込みでなければ何もしない.
		if (!descriptorWritePending) { return; }
		// Cleared first so that a repeated callback is ignored.
		descriptorWritePending = false;

		if (status != BluetoothGatt.GATT_SUCCESS) {
			notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write descriptor characteristic failed", "i don't know. retry?"));
			return;
		}
		
		// Ends the setNotification execution successfully.
		notifyExecutionSucceeded();
	}
}
