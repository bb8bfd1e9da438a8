/*
 * Turns SDK characteristic read and write requests into Android GATT operations and routes the
 * resulting GATT events back to a BleReaderWriter. A request whose info is a control-point command
 * is encoded by CPInfo into a command byte array and written to the control-point characteristic,
 * either directly or through the shared BleHugeReaderWriter. Other requests read or write the
 * characteristic itself. The static pendingUuid, guarded by lock, records which control-point
 * request is outstanding, so onNotify delivers only the matching reply. onWritten stays silent on
 * successful control-point writes because their outcome arrives as a notification, and every early
 * failure goes through notifyFailedOnWorker, which also ends the caller's wait.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.CPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.UartCommandList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;

/**
 * Controlpoint adapter utility for package, not worker.
 */
class BleCpAdapter extends BleExecutorBase {
    private static final String tag = BleGattConnector.class.getName();
    private static final Object lock = new Object();
    /**
     * UUID of the control-point request whose reply is awaited, or null when none is; it is only
     * touched under lock so request threads and GATT callback threads see one consistent value.
     */
    private static UUID pendingUuid = null;

    /**
     * One static instance serves every command it claims through isAppCommandEx, so all callers of
     * this adapter share its state.
     */
    private static BleHugeReaderWriter hugeReaderWriter = new BleHugeReaderWriter();

    private static ReadCharacteristic getReadCharacteristic(CPInfo.ReturnCPValue returnCPValue) {
        return returnCPValue.getResult();
    }

    /**
     * Success path for a control-point reply: set commands complete as a write carrying the
     * notified characteristic, while get commands hand the parsed ReadCharacteristic to
     * onReadCompleted.
     */
    private static void notifyCpResult(BleReaderWriter handler, BluetoothGattCharacteristic cpCharacteristic, int error) {
        CPInfo.ReturnCPValue returnCPValue = CPInfo.parseCommand(cpCharacteristic.getUuid(), cpCharacteristic.getValue());
        if (UartCommandList.isSetCommand(returnCPValue.command)) {
            handler.onWriteCompleted(cpCharacteristic, error);
        } else {
            handler.onReadCompleted(getReadCharacteristic(returnCPValue), error);
        }
    }

    /**
     * Failure and unknown-notification path; unlike notifyCpResult it tolerates a value that does
     * not parse, reporting the raw characteristic through onRead unless the value parses as a set
     * command.
     */
    private static void notifyCpStatus(BleReaderWriter handler, BluetoothGattCharacteristic cpCharacteristic, int error) {
        CPInfo.ReturnCPValue returnCPValue = CPInfo.parseCommand(cpCharacteristic.getUuid(), cpCharacteristic.getValue());
        if (returnCPValue != null && UartCommandList.isSetCommand(returnCPValue.command)) {
            handler.onWriteCompleted(cpCharacteristic, error);
        } else {
            handler.onRead(cpCharacteristic, error);
        }
    }

    /**
     * Clearing pendingUuid first discards any reply still owed to an earlier request, so a late
     * notification for that request cannot complete this one.
     */
    static void read(BleReaderWriter handler, BluetoothGatt gatt, CharacteristicBasicInformation characteristicInfo, BleRemoteControlEventListener listener) {
        synchronized (lock) {
            pendingUuid = null;
        }
        if (characteristicInfo.isControlPointCommand()) {
            readByCp(handler, gatt, characteristicInfo, listener);
        } else {
            readStandard(handler, gatt, characteristicInfo, listener);
        }
    }

    /**
     * Encodes a get command and writes it to the control-point characteristic; the value comes
     * back later through onNotify, not from this call. Each check before sending reports
     * INVALID_ARGS, and a refused write reports LOW_LAYER_UNKNOWN.
     */
    private static void readByCp(BleReaderWriter handler, BluetoothGatt gatt, CharacteristicBasicInformation characteristicInfo, BleRemoteControlEventListener listener) {
        CPInfo cpInfo = characteristicInfo.getCPInfo();
        if (cpInfo == null) {
            String cause = String.format("characteristic[%s] is not found", characteristicInfo.getUuid().toString());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("readByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        // Resolves the control-point characteristic named by CPInfo rather than the requested one,
        // so the write below goes to the command channel.
        BluetoothGattCharacteristic writeCharacteristic = getBluetoothGattCharacteristic(gatt, cpInfo.getCharacteristic());
        if (writeCharacteristic == null) {
            String cause = String.format("characteristic[%s] is not found", characteristicInfo.getUuid());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("readByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        // A null command means CPInfo could not encode a get for this characteristic type, so
        // nothing is sent.
        byte[] command = cpInfo.composeCommandGet(characteristicInfo.getcType());
        if (command == null) {
            String cause = String.format("characteristic[%s] value convert failed", writeCharacteristic.toString());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("readByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        writeCharacteristic.setValue(command);
        BleLog.d(tag, "Try to readCP().");

        // Recorded before anything is sent so that a reply notified immediately after the write
        // finds pendingUuid already set and is not dropped.
        synchronized (lock) {
            pendingUuid = characteristicInfo.getUuid();
        }
        // Commands claimed by the shared reader-writer are sent by its start method instead of one
        // GATT write; pendingUuid stays set for them as well.
        if (hugeReaderWriter.isAppCommandEx(writeCharacteristic.getUuid())) {
            hugeReaderWriter.start(gatt, characteristicInfo, command, handler);
            return;
        }

        // The stack returns false when it refuses the request, for example while another GATT
        // operation is still in flight; pendingUuid is left set in that case until the next read
        // or write clears it.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            String cause = "write request is not accepted";
            String solution = "maybe program error. are parallelized requests nothing?";
            BleError error = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, cause, solution);
            BleLog.i(tag, String.format("readByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        BleLog.d(tag, "write is accepted");
    }

    /**
     * Plain GATT read of the characteristic itself; pendingUuid stays null because the value
     * returns through the read callback rather than a control-point notification.
     */
    private static void readStandard(BleExecutorBase handler, BluetoothGatt gatt, CharacteristicBasicInformation characteristicInfo, BleRemoteControlEventListener listener) {
        BluetoothGattCharacteristic readCharacteristic = getBluetoothGattCharacteristic(gatt, characteristicInfo.getUuid());
        if (readCharacteristic == null) {
            String cause = String.format("characteristic[%s] is not found", characteristicInfo.getUuid().toString());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("readStandard[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }

        if (!gatt.readCharacteristic(readCharacteristic)) {
            String cause = "read request is not accepted";
            String solution = "maybe program error. are parallelized requests nothing?";
            BleError error = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, cause, solution);
            BleLog.i(tag, String.format("readStandard[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        Log.d(tag, "read is accepted");
    }

    /**
     * Mirrors read: pending state is cleared first, then the request is routed by whether it is a
     * control-point command.
     */
    static void write(BleReaderWriter handler, BluetoothGatt gatt, CharacteristicBasicInformation characteristicInfo, Object value, BleRemoteControlEventListener listener) {
        synchronized (lock) {
            pendingUuid = null;
        }
        if (characteristicInfo.isControlPointCommand()) {
            writeByCp(handler, gatt, characteristicInfo, value, listener);
        } else {
            writeStandard(handler, gatt, characteristicInfo, value, listener);
        }
    }

    /**
     * Encodes value with composeCommandSet for the control-point channel; success is confirmed
     * only by the later notification, since onWritten ignores successful control-point writes.
     */
    private static void writeByCp(BleReaderWriter handler, BluetoothGatt gatt, CharacteristicBasicInformation characteristicInfo, Object value, BleRemoteControlEventListener listener) {
        CPInfo cpInfo = characteristicInfo.getCPInfo();
        if (cpInfo == null) {
            String cause = String.format("characteristic[%s] is not found", characteristicInfo.getUuid().toString());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("writeByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        BluetoothGattCharacteristic writeCharacteristic = getBluetoothGattCharacteristic(gatt, cpInfo.getCharacteristic());
        if (writeCharacteristic == null) {
            String cause = String.format("characteristic[%s] is not found", characteristicInfo.getUuid());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("writeByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        // A null result means value could not be encoded for this type, reported as INVALID_ARGS
        // before any write.
        byte[] command = cpInfo.composeCommandSet(characteristicInfo.getcType(), value);
        if (command == null) {
            String cause = String.format("characteristic[%s] value convert failed", writeCharacteristic.toString());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("writeByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        writeCharacteristic.setValue(command);

        synchronized (lock) {
            pendingUuid = characteristicInfo.getUuid();
        }
        // Unlike readByCp, this check uses the requested characteristic's UUID rather than the
        // control-point characteristic's UUID.
        if (hugeReaderWriter.isAppCommandEx(characteristicInfo.getUuid())) {
            hugeReaderWriter.start(gatt, characteristicInfo, command, handler);
            return;
        }

        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            String cause = "write request is not accepted";
            String solution = "maybe program error. are parallelized requests nothing?";
            BleError error = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, cause, solution);
            BleLog.i(tag, String.format("writeByCp[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        Log.d(tag, "write is accepted");
    }

    /**
     * Writes value directly to the characteristic, encoding it according to getcType.
     */
    private static void writeStandard(BleExecutorBase handler, BluetoothGatt gatt, CharacteristicBasicInformation characteristicInfo, Object value, BleRemoteControlEventListener listener) {
        BluetoothGattCharacteristic writeCharacteristic = getBluetoothGattCharacteristic(gatt, characteristicInfo.getUuid());
        if (writeCharacteristic == null) {
            String cause = String.format("characteristic[%s] is not found", characteristicInfo.getUuid());
            String solution = "maybe program error. confirm characteristic UUID.";
            BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
            BleLog.i(tag, String.format("writeStandard[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }

        // Integer formats are written at offset 0 and need value to be an Integer, and type 0
        // needs a String; otherwise the cast throws ClassCastException. Example: FORMAT_UINT16
        // with 300 (0x012C) stores bytes 0x2C 0x01, little-endian. Any other type reports
        // INVALID_ARGS without touching the stack.
        switch (characteristicInfo.getcType()) {
            case BluetoothGattCharacteristic.FORMAT_UINT8:
            case BluetoothGattCharacteristic.FORMAT_UINT16:
            case BluetoothGattCharacteristic.FORMAT_SINT8:
            case BluetoothGattCharacteristic.FORMAT_SINT16:
                writeCharacteristic.setValue((int) value, characteristicInfo.getcType(), 0);
                break;
            case 0: // string value
                writeCharacteristic.setValue((String) value);
                break;
            default:
                String cause = String.format("characteristic[%s] type[%d] is not found", writeCharacteristic.toString(), characteristicInfo.getcType());
                String solution = "maybe program error. confirm implemented type.";
                BleError error = new BleError(BleError.BleErrorCode.INVALID_ARGS, cause, solution);
                BleLog.i(tag, String.format("writeStandard[%s] -> %s", characteristicInfo.getUuid(), error));
                handler.notifyFailedOnWorker(listener, error);
                return;
        }

        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            String cause = "write request is not accepted";
            String solution = "maybe program error. are parallelized requests nothing?";
            BleError error = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, cause, solution);
            BleLog.i(tag, String.format("writeStandard[%s] -> %s", characteristicInfo.getUuid(), error));
            handler.notifyFailedOnWorker(listener, error);
            return;
        }
        Log.d(tag, "write is accepted");
    }

    @SuppressWarnings("WeakerAccess")
    public static BluetoothGattCharacteristic getBluetoothGattCharacteristic(BluetoothGatt gatt, UUID uuid) {
        CharacteristicBasicInformation basicInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        if (basicInfo == null) return null;
        UUID serviceUUID = basicInfo.getServiceUuid();
        BluetoothGattService read_service = ((gatt == null || serviceUUID == null) ? null : gatt.getService(serviceUUID));
        return ((read_service == null) ? null : read_service.getCharacteristic(basicInfo.getUuid()));
    }

    /**
     * receive notify from GATT event, then notify user's listener.
     *
     * @param handler:              context of user's listener.
     * @param notifyByCharacteristic: value object, not dependently newed from GATT.
     */
    @SuppressWarnings("WeakerAccess")
    public static void onNotify(BleReaderWriter handler, BluetoothGattCharacteristic notifyByCharacteristic) {
        // Notifications on characteristics unknown to the cache are dropped without any callback.
        CharacteristicBasicInformation characteristicInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(notifyByCharacteristic.getUuid());
        if (characteristicInfo == null) {
            return;
        }

        // Only a notification that parses and carries a result can complete the pending request;
        // anything else is logged and reported below.
        CPInfo.ReturnCPValue returnCPValue = CPInfo.parseCommand(notifyByCharacteristic.getUuid(), notifyByCharacteristic.getValue());
        String msg;
        if (returnCPValue == null) {
            msg = String.format("Unknown notification[null]");
        } else if (returnCPValue.getResult() != null) {
            BleLog.d(tag, String.format("onNotify[%s/status:0x%x]", returnCPValue.getResult().getUuid(), returnCPValue.getErrorCode()));

            synchronized (lock) {
                // A reply for another UUID, or one arriving when nothing is pending, is ignored.
                // Clearing pendingUuid makes a repeat of the same reply ignored too: a write for
                // UUID A sets A, the first reply for A clears it and is delivered, and a second
                // reply for A returns here.
                if (pendingUuid == null || returnCPValue.getResult().getUuid().compareTo(pendingUuid) != 0) {
                    // not the result of the pending request
                    return;
                }
                pendingUuid = null;
            }

            // A failed reply passes its error code, or the fixed code 16 when its result field is
            // 0; success passes NONE's code, 0.
            if (returnCPValue.isFailed()) {
                notifyCpStatus(handler, notifyByCharacteristic, returnCPValue.result == 0 ? 16 : returnCPValue.getErrorCode());
            } else {
                notifyCpResult(handler, notifyByCharacteristic, BleError.BleErrorCode.NONE.code());
            }
            return;
        } else {
            msg = String.format("Unknown notification[uuid:%s/value:%s]", notifyByCharacteristic.getUuid(), Arrays.toString(notifyByCharacteristic.getValue()));
        }
        // Both unparsable and result-less notifications reach this point and are passed on with
        // NOT_IMPL, code 0x106, so the handler still gets a callback.
        BleLog.d(tag, msg);
        // NotificationされたCharacteristicは処理されなかった(未知のデータだった等)。
        notifyCpStatus(handler, notifyByCharacteristic, BleError.BleErrorCode.NOT_IMPL.code());
    }

    /**
     * A failed status is reported through notifyCpStatus. On success, characteristics missing from
     * the cache get code 16, other non-control-point characteristics complete at once, and
     * control-point writes produce no callback because their outcome follows through onNotify.
     */
    public static void onWritten(BleReaderWriter handler, BluetoothGattCharacteristic characteristic, int status) {

        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyCpStatus(handler, characteristic, status);
        } else {
            CharacteristicBasicInformation info = CharacteristicInfoCache.getCharacteristicBasicInfo(characteristic.getUuid());
            if (info == null) {
                notifyCpStatus(handler, characteristic, 16);
            } else {
                if (!CPInfo.isCpUuid(info.getUuid())) {
                    handler.onWriteCompleted(characteristic, status);
                }
            }
        }
    }
}
