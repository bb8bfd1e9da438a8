/*
 * Runs one extended application command against the device as a state machine driven by GATT
 * callbacks. start splits the request into a two-byte command and a parameter payload, then
 * enables notifications on the control-point characteristic. It writes the payload, if any, to the
 * parameter characteristic, then writes a header holding the command and the payload length to the
 * control point. The control-point reply gives a result status and a response length, and a
 * nonzero length leads to a read of the parameter characteristic. finishCommand rebuilds a status,
 * command and data frame, parses it and reports to the BleReaderWriter, and each failure path
 * resets state and reports through onHugeFailed.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.CPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.UartCommandList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.cp.apphuge.AppCommandExCPInfo;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadCharacteristic;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

/**
 * start registers this object as the shared GATT read/write listener, so every callback arrives
 * here and is filtered by characteristic UUID before it touches the state machine.
 */
public class BleHugeReaderWriter extends BleExecutorBase implements BleReadWriteListener {
    private static final String logTag = BleHugeReaderWriter.class.getCanonicalName();
    private BleReaderWriter readWriter;
    private CharacteristicBasicInformation basicInformation;
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic paramCharacteristic;
    private BluetoothGatt gatt;
    /**
     * Set by start and startExecution, and cleared by finishCommand, failed and
     * notifyExecutionEnd; while it is true, start rejects a new command with ILLEGAL_SEQUENCE.
     */
    private boolean executing = false;

    /**
     * Taken from bytes 0–1 of the request; a control-point reply for any other command value is
     * ignored.
     */
    private int command;
    private int paramLength;
    private byte[] paramData;
    /**
     * Filled from the control-point reply; responseLength comes from the first two bytes of the
     * reply data and decides whether the parameter characteristic is read back.
     */
    private byte resultStatus;
    private int responseLength;
    private byte[] responseData;

    /**
     * Guards the state transitions and the reset in failed; advanceState calls itself while
     * holding it, which works because Java monitors are reentrant.
     */
    private Object lock = new Object();

    /**
     * Cleared before each header write, then fed by onNotify and onWrite until it reports a
     * complete control-point reply.
     */
    BleWebApiExecutor.WebApiPassThrowPacketResult packetResult = new BleWebApiExecutor.WebApiPassThrowPacketResult();

    /**
     * Normal order is CreateCP, PreExecute, optionally WriteParamStart and WriteParamEnd,
     * WriteCPStart, WriteCPCallback, optionally ReadParamStart, then ReadParamEnd and back to
     * Idle; WriteCPEnd is handled the same way as WriteCPCallback.
     */
    private enum ExecState {
        Idle,
        CreateCP,
        PreExecute,
        WriteParamStart,
        WriteParamEnd,
        WriteCPStart,
        WriteCPEnd,
        WriteCPCallback,
        ReadParamStart,
        ReadParamEnd
    }

    private ExecState execState;

    /**
     * setup ControlPoint Notification
     */
    private void enableControlPointNotification() {
        UUID targetUUID = UUIDList.Characteristic.ApplicationCommandHugeControlPoint;
        // Looked up on the live gatt through BleCpAdapter, not through the controlPoint field that
        // start fills.
        final BluetoothGattCharacteristic cha = BleCpAdapter.getBluetoothGattCharacteristic(gatt, targetUUID);
        if (cha == null) {
            String reason = String.format("characteristic[%s] is not found", targetUUID);
            failed(new BleError(BleError.BleErrorCode.INVALID_ARGS, reason
                    , "maybe program error. confirm characteristic UUID."));
            return;
        }

        // Client Characteristic Configuration descriptor
        UUID NOTIFY_DESCRIPTIOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // Enabling notification locally only affects delivery on the phone; the descriptor write
        // tells the device, and its completion arrives in onDescriptorWrite, which moves the state
        // to PreExecute.
        gatt.setCharacteristicNotification(cha, true);
        BluetoothGattDescriptor descriptor = cha.getDescriptor(NOTIFY_DESCRIPTIOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A false return means the write was never queued, so no onDescriptorWrite will follow and
        // the command must fail here or it would hang.
        if (!gatt.writeDescriptor(descriptor)) {
            String reason = String.format("writeDescriptor failed[%s]", targetUUID);
            this.failed(new BleError(BleError.BleErrorCode.INVALID_ARGS, reason, "retry."));
            return;
        }
    }

    /**
     * Each state either finishes at once, setting the next state and recursing, or starts a GATT
     * operation and returns, leaving the matching callback to set the next state and call back in.
     */
    private void advanceState() {
        synchronized (lock) {
            switch (execState) {
                case CreateCP:
                    enableControlPointNotification();
                    break;
                case PreExecute:
                    // A request of exactly two bytes gives paramLength 0, so the parameter write
                    // is skipped and the header is written directly.
                    if (paramLength > 0) {
                        execState = ExecState.WriteParamStart;
                        advanceState();
                    } else {
                        execState = ExecState.WriteCPStart;
                        advanceState();
                    }
                    break;

                case WriteParamStart:
                    paramCharacteristic.setValue(paramData);
                    // Completion comes through onWrite for the parameter UUID, which sets
                    // WriteParamEnd.
                    requestWrite(paramCharacteristic);
                    break;
                case WriteParamEnd:
                    execState = ExecState.WriteCPStart;
                    advanceState();
                    break;
                case WriteCPStart:
                    writeCommandHeader();
                    break;
                case WriteCPEnd:
                case WriteCPCallback:
                    // For example, a reply declaring a length of 16 leads to reading the parameter
                    // characteristic; a length of 0 finishes without a read.
                    if (responseLength > 0) {
                        execState = ExecState.ReadParamStart;
                        advanceState();
                    } else {
                        execState = ExecState.ReadParamEnd;
                        // no response payload: reuse the parameter buffer
                        responseData = paramData;
                        // With responseLength 0, finishCommand copies no data bytes, so the frame
                        // is only the status and command bytes.
                        responseLength = paramLength;
                        advanceState();
                    }
                    break;
                case ReadParamStart:
                    // onRead stores the value read into responseData and moves to ReadParamEnd.
                    requestRead(paramCharacteristic);
                    break;

                case ReadParamEnd:
                    finishCommand();
                    break;
            }
        }
    }

    private void finishCommand() {
        Log.d(logTag, "End App Command EX!");

        // State is cleared before the listener is notified, so a listener may call start again
        // without being refused.
        execState = ExecState.Idle;
        executing = false;

        // Data longer than the declared length is accepted, and the extra bytes are dropped by the
        // copy below.
        if (this.responseData == null || this.responseData.length < responseLength) {
            failed(new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN
                    , "response length mismatch : expected " + responseLength
                    + ", actual " + (this.responseData == null ? 0 : this.responseData.length)
                    , "take this code to someone in charge about BLE"));
            return;
        }

        byte[] commandBytes = CharacteristicConverter.convertIntToUint16(this.command);
        // Frame layout is status at index 0, the command at 1–2 in convertIntToUint16 byte order,
        // and data from index 3; a status of 0, command and 4 data bytes give a 7-byte array.
        byte[] response = new byte[responseLength + 3];
        response[0] = resultStatus;
        System.arraycopy(
                this.responseData,
                0,
                response,
                3,
                responseLength);
        System.arraycopy(
                commandBytes,
                0,
                response,
                1,
                2);
        // A null result means the device answered with a NAK or the frame could not be decoded.
        CPInfo.ReturnCPValue cpInfo = parseResponse(response);
        if (cpInfo == null) {
            BleError error = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "can not decode response");
            failed(error);
        } else {
            ReadCharacteristic rc = AppCommandExCPInfo.getReturnCharacteristicCP(cpInfo);
            // Set commands complete as a write and get commands as a read with status 0; notify
            // commands produce no listener callback but still count as success.
            if (UartCommandList.isSetCommand(cpInfo.command)){
                readWriter.onWriteCompleted(rc);
            } else if (UartCommandList.isGetCommand(cpInfo.command)) {
                readWriter.onReadCompleted(rc, 0);
            } else if (UartCommandList.isNotifyCommand(cpInfo.command)){
            }
            notifyExecutionSucceeded();
        }
    }


    /**
     * Resolves the service UUID through CharacteristicInfoCache and returns null when gatt, the
     * service or the characteristic is missing.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID targetUUID) {
        final CharacteristicBasicInformation info = CharacteristicInfoCache.getCharacteristicBasicInfo(targetUUID);

        BluetoothGattService service = null;
        if (gatt != null) {
            service = gatt.getService(info.getServiceUuid());
        }
        BluetoothGattCharacteristic cha = null;

        if (service != null) {
            cha = service.getCharacteristic(info.getUuid());
        }
        return cha;
    }

    private void handleControlPointReply(BluetoothGattCharacteristic characteristic) {
        // The state is marked before parsing, so a reply for another command still leaves the
        // machine in WriteCPCallback, waiting for the next reply.
        execState = ExecState.WriteCPCallback;
        byte[] rawValue = characteristic.getValue();
        UUID targetUUID = characteristic.getUuid();

        CPInfo.ReturnCPValue reply = CPInfo.parseCommand(targetUUID, rawValue);
        if (reply == null) {
            this.failed(new BleError(BleError.BleErrorCode.NOT_IMPL
                    , "BLE parsing failed"
                    , "take this code to someone in charge about BLE"));
            return;
        }

        if (reply.command != this.command) {
            // reply to another command; ignore
            return;
        }

        byte[] replyData = reply.data;
        // The first two data bytes carry the response length, so a shorter reply cannot be
        // processed.
        if (replyData.length < 2) {
            this.failed(new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN
                    , "reply.data.length : "+ reply.data.length
                    , "take this code to someone in charge about BLE"));
            return;
        }

        this.resultStatus = (byte) reply.result;
        this.responseLength = CharacteristicConverter.convertUint16toInt(replyData[0], replyData[1]);
        advanceState();
    }

    private CPInfo.ReturnCPValue parseResponse(byte[] response) {
        final CPInfo.ReturnCPValue reply = CPInfo.parseCommand(UUIDList.Characteristic.ApplicationCommandHugeControlPoint, response);

        // A result of 3 is treated as a NAK: the error code is mapped through BleLowLayerError,
        // AccessDenied becomes ACCESS_DENIED and any other code becomes LOW_LAYER_UNKNOWN.
        if (reply.result == 3) {
            BleLowLayerError lowLayerError = BleLowLayerError.fromValue((byte) reply.getErrorCode());
            BleError error = null;
            switch(lowLayerError) {
                case AccessDenied:
                    error = new BleError(BleError.BleErrorCode.ACCESS_DENIED, "device is un-authorized : " + lowLayerError.toString());
                    break;
                default:
                    error = new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "returned NAK : " + lowLayerError.toString());
                    break;
            }
            this.failed(error);
            return null;
        }
        return reply;
    }

    private void requestRead(BluetoothGattCharacteristic characteristic) {
        // A false return means the read was not started and no onRead will follow, so the command
        // fails at once instead of waiting.
        if (!this.gatt.readCharacteristic(characteristic)) {
            String reason = String.format("readCharacteristic failed[%s]", characteristic.getUuid());
            this.failed(new BleError(BleError.BleErrorCode.INVALID_ARGS, reason, "retry."));
        }
    }

    private void requestWrite(BluetoothGattCharacteristic characteristic) {
        // As with reads, a refused write produces no onWrite callback, so the failure is reported
        // immediately.
        if (!this.gatt.writeCharacteristic(characteristic)) {
            String reason = String.format("writeCharacteristic failed[%s]", characteristic.getUuid());
            this.failed(new BleError(BleError.BleErrorCode.INVALID_ARGS, reason, "retry."));
        }
    }

    /**
     * The header is the command followed by the payload length, each as two bytes; clearing
     * packetResult first keeps parts of an earlier reply from being combined with this one.
     */
    private void writeCommandHeader() {
        packetResult.clear();
        byte[] commandBytes = CharacteristicConverter.convertIntToUint16(this.command);
        byte[] payloadLengthBytes = CharacteristicConverter.convertIntToUint16(this.paramLength);

        byte[] packet = new byte[commandBytes.length + payloadLengthBytes.length];
        System.arraycopy(
                commandBytes,
                0,
                packet,
                0,
                commandBytes.length);
        System.arraycopy(
                payloadLengthBytes,
                0,
                packet,
                commandBytes.length,
                payloadLengthBytes.length);
        this.controlPoint.setValue(packet);
        requestWrite(controlPoint);
    }

    public static BleResult createResult(ReadCharacteristic rc) {
        BleResult br = new BleResult(rc.getValue(), "object");
        br.result = rc;
        return br;
    }

    public void failed(BleError error) {
        synchronized (lock) {
            // Dropping gatt makes findCharacteristic return null until the next start supplies a
            // connection; the listener is called outside the lock.
            gatt = null;
            executing = false;
            execState = ExecState.Idle;
        }
        readWriter.onHugeFailed(error);
    }

    public boolean isAppCommandEx(UUID uuid) {
        // True for either the control-point or the parameter UUID, which are the only
        // characteristics this class reacts to.
        return CharacteristicConverter.compareUUID(uuid, UUIDList.Characteristic.ApplicationCommandHugeControlPoint)
                || CharacteristicConverter.compareUUID(uuid, UUIDList.Characteristic.ApplicationCommandHugeParam);
    }

    public boolean isExec() {
        return executing;
    }


    /**
     * 処理終了通知
     * @param error
     */
    @Override
    public void notifyExecutionEnd(BleError error) {
        executing = false;
        super.notifyExecutionEnd(error);
    }

    /**
     * readWriteParam must hold at least the two command bytes. The state and gatt are set before
     * findCharacteristic runs because findCharacteristic reads gatt. On refusal it reports through
     * the passed listener and returns false.
     */
    public boolean start(BluetoothGatt gatt, CharacteristicBasicInformation basicInfo, byte[] readWriteParam, BleReaderWriter readWriter){
        if (executing) {
            readWriter.onHugeFailed(new BleError(
                    BleError.BleErrorCode.ILLEGAL_SEQUENCE,
                    "WebApi is already executing.",
                    "denbug. maybe program error on method caller"));
            return false;
        }
        this.readWriter = readWriter;
        this.basicInformation = basicInfo;
        BleGattCallback.setReadWriteListener(this);
        this.startExecution();

        this.execState = ExecState.CreateCP;
        this.gatt = gatt;
        this.executing = true;

        this.controlPoint = findCharacteristic(UUIDList.Characteristic.ApplicationCommandHugeControlPoint);
        this.paramCharacteristic = findCharacteristic(UUIDList.Characteristic.ApplicationCommandHugeParam);

        // For example, {b0, b1, 0xAA, 0xBB} gives command from b0 and b1, paramLength 2 and
        // paramData {0xAA, 0xBB}.
        command = CharacteristicConverter.convertUint16toInt(readWriteParam[0], readWriteParam[1]);
        paramLength = readWriteParam.length - 2;
        paramData = new byte[paramLength];
        System.arraycopy(
                readWriteParam,
                2,
                paramData,
                0,
                paramLength);
        Log.d(logTag, "Start ApCommand Extra!");

        this.advanceState();

        return true;
    }

    @Override
    public void startExecution() {
        super.startExecution();
        executing = true;

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        UUID targetUUID = UUIDList.Characteristic.ApplicationCommandHugeControlPoint;
        // Descriptor writes for any other characteristic belong to other users of the shared
        // listener and are ignored.
        if (0 != descriptor.getCharacteristic().getUuid().compareTo(targetUUID)) {
            return;
        }

        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.failed(new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN
                    , "BLE GATT write characteristic failed @ onDescriptorWrite : " + status
                    , "i don't know. retry?"));
            return;
        }

        this.execState = ExecState.PreExecute;
        advanceState();
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt, int status) {
    }

    @Override
    public void onNotify(BluetoothGattCharacteristic characteristic) {
        UUID targetUuid = characteristic.getUuid();

        if (!isAppCommandEx(targetUuid)) {
            // not mine
            return;
        } else if (CharacteristicConverter.compareUUID(targetUuid, UUIDList.Characteristic.ApplicationCommandHugeParam)) {
            // do nothing
        } else if (CharacteristicConverter.compareUUID(targetUuid, UUIDList.Characteristic.ApplicationCommandHugeControlPoint)) {
            // handleControlPointReply runs from whichever of onNotify or onWrite receives a true
            // return from packetResult.
            if (packetResult.setWriteResult(characteristic)) {
                BluetoothGattCharacteristic result = packetResult.getResult();
                handleControlPointReply(result);
            }
        }
    }

    @Override
    public void onRead(BluetoothGattCharacteristic characteristic, int status) {
        UUID targetUuid = characteristic.getUuid();

        if (!isAppCommandEx(targetUuid)) {
            // not mine
            return;
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            this.failed(new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN
                    , "BLE GATT read characteristic failed @ onRead : " + status
                    , "i don't know. retry?"));
            return;
        } else {
            // A successful read of either characteristic is taken as the response payload.
            execState = ExecState.ReadParamEnd;
            responseData = characteristic.getValue();
            advanceState();
        }
    }

    @Override
    public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
        UUID targetUuid = characteristic.getUuid();

        if (!isAppCommandEx(targetUuid)) {
            // not mine
            return;
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            this.failed(new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN
                    , "BLE GATT write characteristic failed @ onWrite : " + status
                    , "i don't know. retry?"));
            return;
        } else if (CharacteristicConverter.compareUUID(targetUuid, UUIDList.Characteristic.ApplicationCommandHugeParam)) {
            execState = ExecState.WriteParamEnd;
            advanceState();
            return;
        } else if (CharacteristicConverter.compareUUID(targetUuid, UUIDList.Characteristic.ApplicationCommandHugeControlPoint)) {
            // A successful control-point write feeds its status into the same packetResult that
            // collects notifications.
            if (packetResult.setWriteStatus(status)) {
                BluetoothGattCharacteristic result = packetResult.getResult();
                handleControlPointReply(result);
            }
        }
    }

}
