/*
 * Runs HTTP GET, POST and DELETE calls through a BLE Web API pass-through. Path, body and response
 * bytes move over a parameter characteristic, while headers go to a control point that answers by
 * notification. executeRequest builds a job queue whose head is the step in flight; each GATT
 * callback finishes that step, and processNextJob removes it and starts the next. A control point
 * step completes only when both its write status and its notification have arrived, which
 * WebApiPassThrowPacketResult tracks. Body read jobs are appended while response bytes remain, and
 * an empty queue ends the call through finishWebApi.
 */
package jp.co.draratro.ts.lspxsdk.ble.controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadWebApi;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.web.BleWebApiJob;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.web.HttpApi;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;
import jp.co.draratro.ts.lspxsdk.ble.controller.util.CharacteristicConverter;

/**
 * BLEのWebAPIパススルーを使ってHTTPリクエストを実行する。
 */
class BleWebApiExecutor extends BleExecutorBase implements BleReadWriteListener {
    /**
     * Upper bound on the accumulated retry delay for failed response-header calls. With 1000 ms
     * steps from 0 it allows 30 retries (delays 0 through 29000) before the error is reported.
     */
    public static final int timeoutMilliSec = 30000;
    private final static String TAG = BleGattConnector.class.getName();
    /**
     * Standard Client Characteristic Configuration descriptor, written with
     * ENABLE_NOTIFICATION_VALUE so the control point sends notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Set by startExecution and cleared by notifyExecutionEnd; executeRequest rejects a new call
     * while it is true.
     */
    private boolean running = false;
    /**
     * Queue of BleWebApiJob. Index 0 is the job currently in flight, and it is removed only when
     * its completion callback arrives.
     */
    private List jobs = new ArrayList<>();
    private BluetoothGattCharacteristic controlPoint;
    private BluetoothGattCharacteristic paramCharacteristic;
    /**
     * Collects the write status and the notification of the current control point write; it is
     * cleared before every characteristic write job.
     */
    WebApiPassThrowPacketResult passThroughResult = new WebApiPassThrowPacketResult();
    private BluetoothGatt gatt;
    /**
     * Next job id written into headers. executeRequest does not reset it, so ids keep counting
     * across requests.
     */
    private int nextJobIndex = 0;
    /**
     * Accumulates the HTTP status and body bytes for the current request; executeRequest creates
     * it fresh.
     */
    private HttpApi.ResponseHttpApi response;
    /**
     * Body bytes still expected. It is set from the response header's totalLength and reduced by
     * each read.
     */
    private int remainingLength = 0;
    private BleWebApiEventListener listener;
    /**
     * Guards jobs in the enqueue helpers and in processNextJob.
     */
    private final Object lock = new Object();
    /**
     * Delay already spent on response-header retries. It grows by 1000 per retry and is compared
     * with timeoutMilliSec.
     */
    private int retryDelayMs = 0;
    /**
     * Queue size right after buildJobQueue, used as the progress denominator. It is a float so the
     * division is not integer division.
     */
    private float totalJobs = 0;

    /**
     * レスポンスBodyのJobが必要なリクエストのJobをキューに積む
     * @param nextJobId
     * @param requestOperation
     * @return 次のID
     */
    private int enqueueResponseBody(int nextJobId, int requestOperation) {
        // The header is the job id followed by the opcode, written to the control point to request
        // a body chunk; the RES_BODY job after it reads that chunk from the parameter
        // characteristic. Both jobs are added in one locked block, so they stay adjacent and use
        // two ids.
        byte[] index = CharacteristicConverter.convertIntToUint16(nextJobId);
        byte[] op = CharacteristicConverter.convertIntToUint16(requestOperation);
        byte[] header = new byte[index.length + op.length];
        System.arraycopy(index,0,header,0,index.length);
        System.arraycopy(op,0,header,index.length,op.length);
        synchronized (lock) {
            jobs.add(new BleWebApiJob(nextJobId, BleWebApiJob.BLEWebApiJobType.RES_CALL_BODY, controlPoint, header));
            jobs.add(new BleWebApiJob(nextJobId + 1, BleWebApiJob.BLEWebApiJobType.RES_BODY, paramCharacteristic, null));
            return nextJobId + 2;
        }
    }

    /**
     * Responseの種類に応じたJobキューを積む
     * @param nextJobId
     * @param type
     * @return 次のID
     */
    private int enqueueResponseForType(int nextJobId, HttpApi.HttpType type) {
        // Picks the body-fetch opcode matching the request: GET 0x53, POST 0x43, DELETE 0x5b. Any
        // other type, such as GET_GZIP or POST_GZIP, falls through to 0x53.
        switch (type){
            case GET:
                return enqueueResponseBody(nextJobId, 0x53);
            case POST:
                return enqueueResponseBody(nextJobId, 0x43);
            case DELETE:
                return enqueueResponseBody(nextJobId, 0x5b);
        }
        return enqueueResponseBody(nextJobId, 0x53);
    }

    /**
     * レスポンスヘッダを取得するResponse-CallのJobをキューに積む
     * @param nextJobId
     * @param requestOperation
     * @return 次のID
     */
    private int enqueueResponseHeader(int nextJobId, int requestOperation) {
        // Builds the same id-plus-opcode header as enqueueResponseBody but queues a single control
        // point call. handleControlPointResult reads the HTTP status and body length from its
        // notification.
        byte[] index = CharacteristicConverter.convertIntToUint16(nextJobId);
        byte[] op = CharacteristicConverter.convertIntToUint16(requestOperation);
        byte[] header = new byte[index.length + op.length];
        System.arraycopy(index,0,header,0,index.length);
        System.arraycopy(op,0,header,index.length,op.length);
        synchronized (lock) {
            jobs.add(new BleWebApiJob(nextJobId, BleWebApiJob.BLEWebApiJobType.RES_CALL_HEADER, controlPoint, header));
            return nextJobId + 1;
        }
    }

    /**
     * リクエストにPathのみ追加
     * @param nextJobId
     * @param op
     * @param path
     * @return 次のID
     */
    private int enqueueRequestPath(int nextJobId, int op, String path) {
        // getBytes uses the platform default charset, so the length field counts bytes, not
        // characters. The path job on the parameter characteristic is queued before the header job
        // (id, opcode, path length) on the control point, so the path is written first.
        byte[] pathValue = path.getBytes();
        byte[] index = CharacteristicConverter.convertIntToUint16(nextJobId);
        byte[] operand = CharacteristicConverter.convertIntToUint16(op);
        byte[] length = CharacteristicConverter.convertIntToUint16(pathValue.length);
        byte[] header = new byte[index.length + operand.length + length.length];
        System.arraycopy(index,0,header,0,index.length);
        System.arraycopy(operand,0,header,index.length,operand.length);
        System.arraycopy(length,0,header,index.length + operand.length,length.length);
        synchronized (lock) {
            jobs.add(new BleWebApiJob(nextJobId, BleWebApiJob.BLEWebApiJobType.REQ_PATH, paramCharacteristic, pathValue));
            jobs.add(new BleWebApiJob(nextJobId + 1, BleWebApiJob.BLEWebApiJobType.REQ_HEADER, controlPoint, header));
            return nextJobId + 2;
        }
    }

    /**
     * リクエストにBodyのみを追加
     * @param nextJobId
     * @param op
     * @param bodyString
     * @return 次のID
     */
    private int enqueueRequestBody(int nextJobId, int op, String bodyString) {
        // Same layout as enqueueRequestPath, but for the body: the raw body goes to the parameter
        // characteristic first, then a header of id, opcode and body length goes to the control
        // point.
        byte[] body = bodyString.getBytes();
        byte[] index = CharacteristicConverter.convertIntToUint16(nextJobId);
        byte[] operand = CharacteristicConverter.convertIntToUint16(op);
        byte[] length = CharacteristicConverter.convertIntToUint16(body.length);
        byte[] header = new byte[index.length + operand.length + length.length];
        System.arraycopy(index,0,header,0,index.length);
        System.arraycopy(operand,0,header,index.length,operand.length);
        System.arraycopy(length,0,header,index.length + operand.length,length.length);
        synchronized (lock) {
            jobs.add(new BleWebApiJob(nextJobId, BleWebApiJob.BLEWebApiJobType.REQ_BODY_DATA, paramCharacteristic, body));
            jobs.add(new BleWebApiJob(nextJobId + 1, BleWebApiJob.BLEWebApiJobType.REQ_BODY_HEADER, controlPoint, header));
            return nextJobId + 2;
        }
    }

    /**
     * Request時にPathとBodyが揃った場合
     * @param nextJobId
     * @param op
     * @param path
     * @param bodyString
     * @return 次のID
     */
    private int enqueueRequestPathWithBody(int nextJobId, int op, String path, String bodyString) {
        // Writes only the path data; enqueueRequestBody sends the body itself afterwards. The
        // header adds the body length, converted with convertIntToUint32, after the path length.
        byte[] pathValue = path.getBytes();
        byte[] body = bodyString.getBytes();
        byte[] index = CharacteristicConverter.convertIntToUint16(nextJobId);
        byte[] operand = CharacteristicConverter.convertIntToUint16(op);
        byte[] pathlength = CharacteristicConverter.convertIntToUint16(pathValue.length);
        byte[] bodylength = CharacteristicConverter.convertIntToUint32(body.length);
        byte[] header = new byte[index.length + operand.length + pathlength.length + bodylength.length];
        System.arraycopy(index,0,header,0,index.length);
        System.arraycopy(operand,0,header,index.length,operand.length);
        System.arraycopy(pathlength,0,header,index.length + operand.length,pathlength.length);
        System.arraycopy(bodylength,0,header,index.length + operand.length + pathlength.length,bodylength.length);
        synchronized (lock) {
            jobs.add(new BleWebApiJob(nextJobId, BleWebApiJob.BLEWebApiJobType.REQ_PATH, paramCharacteristic, pathValue));
            jobs.add(new BleWebApiJob(nextJobId + 1, BleWebApiJob.BLEWebApiJobType.REQ_HEADER, controlPoint, header));
            return nextJobId + 2;
        }
    }


    /**
     * Try to build job queue.
     * @param api http method httpResource(url, params) [http body]
     */
    private void buildJobQueue(HttpApi api) {
        // The descriptor write that enables control point notifications is always the first job,
        // because control point steps finish only once a notification arrives.
        jobs.add(new BleWebApiJob(0, BleWebApiJob.BLEWebApiJobType.WRITE_DESCRIPTOR, null, null));

        // Request
        switch (api.getType()) {
            case GET:case GET_GZIP:
                // GET sends the path with opcode 0x50, then a response header call with 0x52. Body
                // jobs with 0x53 are added later, and only if the header reports a length.
                nextJobIndex = enqueueRequestPath(nextJobIndex, 0x50, api.getUrl());
                nextJobIndex = enqueueResponseHeader(nextJobIndex, 0x52);
                break;
            case POST:case POST_GZIP:
                // The cast assumes POST types are built as RequestHttpApiPost. POST sends the path
                // plus lengths (0x40), then the body (0x41), then asks for the response header
                // (0x42).
                String body = ((HttpApi.RequestHttpApiPost)api).getBody();
                nextJobIndex = enqueueRequestPathWithBody(nextJobIndex, 0x40, api.getUrl(), body);
                nextJobIndex = enqueueRequestBody(nextJobIndex, 0x41, body);
                nextJobIndex = enqueueResponseHeader(nextJobIndex, 0x42);
                break;
            case DELETE:
                nextJobIndex = enqueueRequestPath(nextJobIndex, 0x58, api.getUrl());
                nextJobIndex = enqueueResponseHeader(nextJobIndex, 0x5a);
                break;
        }

        // For example, a GET starts with 4 jobs: descriptor, path, header and response header
        // call.
        totalJobs = jobs.size();
    }


    private void processNextJob(boolean isFinishWork) {
        synchronized (lock) {
            // Progress is measured before the head is removed; for example, 4 total with 4 still
            // queued gives 0.
            this.listener.onProgress((totalJobs - jobs.size()) / totalJobs);
            // With isFinishWork false the current head is re-sent instead of removed.
            // executeRequest uses this to start the queue, and handleControlPointResult uses it to
            // retry.
            if (jobs.size() > 0 && isFinishWork) {
                jobs.remove(0);
            }

            if (jobs.size() > 0) {
                BleWebApiJob nextJob = (BleWebApiJob) this.jobs.get(0);
                BluetoothGattCharacteristic characteristic = nextJob.characteristic;
                byte[] value;
                BleLog.d(TAG, "Job WebAPI:" + nextJob.type.name());
                switch (nextJob.type) {
                    // Completion arrives in onDescriptorWrite, which advances the queue.
                    case WRITE_DESCRIPTOR: {
                        enableControlPointNotification();
                        break;
                    }
                    case RES_BODY: {
                        BleLog.d(TAG, "Try to read WebAPI().");
                        // The read result arrives in onRead, which appends the bytes and advances.
                        if (!gatt.readCharacteristic(characteristic)) {
                            notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write characteristic failed @ doJob", "retry")));
                        }
                        break;
                    }
                    case RES_CALL_BODY:
                    case RES_CALL_HEADER:
                    case REQ_PATH:
                    case REQ_HEADER:
                    case REQ_BODY_HEADER: {
                        value = nextJob.data;
                        characteristic.setValue(value);
                        BleLog.d(TAG, "Try to write WebAPI().");
                        // Reset so that the coming onWrite and notification pair belongs to this
                        // write only.
                        passThroughResult.clear();
                        if (!gatt.writeCharacteristic(characteristic)) {
                            notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write characteristic failed @ doJob", "retry")));
                        }
                        break;
                    }
                    case REQ_BODY_DATA: {
                        value = nextJob.data;
                        characteristic.setValue(value);
                        BleLog.d(TAG, "Try to write WebAPI().");
                        passThroughResult.clear();
                        if (!gatt.writeCharacteristic(characteristic)) {
                            notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write characteristic failed @ doJob", "retry")));
                        }
                        break;
                    }
                }
            } else {
                // The queue is empty, so every step, including all body reads, has completed.
                finishWebApi();
            }
        }
    }




    private void finishWebApi() {
        BleLog.d(TAG, "End Web API!");
        listener.onProgress(1.0f);
        // ReadWebApi turns the accumulated response into the object whose status and body go to
        // the listener, before the base class is told of success.
        HttpApi.ResponseHttpApi res = (HttpApi.ResponseHttpApi) (new ReadWebApi(response)).getValue();
        listener.onSucceeded(res.getHttpStatus(), res.getBody());
        notifyExecutionSucceeded();
    }

    /**
     * UUIDからキャラクタリスティックの情報を取得し、参照のあるGATTから実キャラクタリスティックを参照する。
     * @param uuid
     * @return
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        // Returns null when the UUID is not in CharacteristicInfoCache, no GATT is set, or the
        // device lacks the service or characteristic.
        CharacteristicBasicInformation basicInfo = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        if (basicInfo == null) return null;

        BluetoothGatt localGatt = gatt;
        BluetoothGattService localServer = (localGatt != null)? localGatt.getService(basicInfo.getServiceUuid()) : null;
        BluetoothGattCharacteristic characteristic = null;

        if(localServer != null) {
            characteristic = localServer.getCharacteristic(basicInfo.getUuid());
        }

        return characteristic;
    }


    /**
     * Handles a complete control point answer (write status plus notification). A parse failure
     * ends the call, a device error is retried or reported, and success may append body jobs
     * before advancing.
     */
    private void handleControlPointResult(BluetoothGattCharacteristic value) {
        int retryDelay;
        BleWebApiJob.BLEWebApiCP webApiCP = BleWebApiJob.parseCPNotify(value);
        if (webApiCP == null) {
            notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.NOT_IMPL, "BLE parsing failed", "take this code to someone in charge about BLE"));
        } else if (webApiCP.error != 0x00) {
            // Only response-header calls (0x52, 0x42, 0x5a) are retried. The thread is blocked for
            // 1 s, retryDelayMs grows by 1000, and the same head job is re-sent. Once retryDelayMs
            // reaches 30000, the error is reported instead.
            if ((webApiCP.operation == 0x52 || webApiCP.operation == 0x42 || webApiCP.operation == 0x5a) && timeoutMilliSec > (this.retryDelayMs)) {
                retryDelay = this.retryDelayMs;
                this.retryDelayMs = (retryDelay + 1000);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    ;
                }

                this.processNextJob(false);
            } else {
                // The device error code AccessDenied maps to ACCESS_DENIED, and every other code
                // maps to BLE_MODULE_ERROR; the raw code goes into the message.
                BleError.BleErrorCode errorCode = BleError.BleErrorCode.BLE_MODULE_ERROR;
                BleLowLayerError error = BleLowLayerError.fromValue((byte)webApiCP.error);
                switch(error) {
                    case AccessDenied:
                        errorCode = BleError.BleErrorCode.ACCESS_DENIED;
                }

                this.notifyFailedOnWorker(this.listener, new BleError(errorCode, "code : " + webApiCP.error, "take this code to someone in charge about BLE"));
            }
        } else {
            // A successful response-header answer stores the HTTP status and body length. For
            // example, totalLength 0 adds no jobs, so the queue empties and the call finishes
            // without any body reads.
            if (webApiCP.operation == 0x52 || webApiCP.operation == 0x42 || webApiCP.operation == 0x5a) {
                this.response.setHttpStatus(webApiCP.httpStatus);
                this.remainingLength = webApiCP.totalLength;
                if (this.remainingLength > 0) {
                    this.nextJobIndex = this.enqueueResponseForType(this.nextJobIndex, this.response.getType());
                }
            }

            this.processNextJob(true);
        }
    }


    /**
     * Entry point for get, post and delete. The listener is stored and running is set before
     * setup, so later failures here reach this listener. Queue, retry delay and response are reset
     * per request, and both pass-through characteristics must exist before any job starts.
     */
    private void executeRequest(BluetoothGatt gatt, HttpApi httpApi, BleWebApiEventListener listener) {

        // The rejection is reported to this caller's listener; the running request keeps its own.
        if(this.isRunning()) {
            BleError error = new BleError(BleError.BleErrorCode.ILLEGAL_SEQUENCE, "WebApi is already executing.", "denbug. maybe program error on method caller");
            notifyFailedOnWorker(listener, error);
            return;
        }
        this.listener = listener;
        this.startExecution();

        this.gatt = gatt;
        this.retryDelayMs = 0;
        this.jobs.clear();
        this.totalJobs = this.jobs.size();
        this.response = new HttpApi.ResponseHttpApi(httpApi.getType(), httpApi.getUrl());

        controlPoint = findCharacteristic(UUIDList.Characteristic.WebAPIpassthroughControlPoint);
        paramCharacteristic = findCharacteristic(UUIDList.Characteristic.WebAPIpassthroughParam);

        if(controlPoint == null || paramCharacteristic == null){
            notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.INVALID_ARGS, "characteristic[WebAPIpassthroughControlPoint|WebAPIpassthroughParam] is not found", "maybe program error. confirm characteristic UUID."));
            return;
        }

        buildJobQueue(httpApi);
        BleLog.d(TAG, "Start Web API!");
        // Called with false so that the first job, the descriptor write, is started rather than
        // removed.
        processNextJob(false);
    }

    private void enableControlPointNotification(){
        // Looked up through BleCpAdapter, separately from the controlPoint field found in
        // executeRequest.
        BluetoothGattCharacteristic characteristic = BleCpAdapter.getBluetoothGattCharacteristic(gatt, UUIDList.Characteristic.WebAPIpassthroughControlPoint);
        if (characteristic == null){
            String msg = String.format("characteristic[%s] is not found", UUIDList.Characteristic.WebAPIpassthroughControlPoint);
            notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.INVALID_ARGS, msg, "maybe program error. confirm characteristic UUID."));
            return;
        }

        // Enables notifications locally; the descriptor write below enables them on the device.
        gatt.setCharacteristicNotification(characteristic, true);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)){
            String msg = String.format("writeDescriptor failed[%s]", UUIDList.Characteristic.WebAPIpassthroughControlPoint);
            notifyFailedOnWorker(listener, new BleError(BleError.BleErrorCode.INVALID_ARGS, msg,"retry."));
            return;
        }
    }

    /**
     * Reuses the path-only request type with DELETE. These public methods issue only GET, POST and
     * DELETE.
     */
    public void delete(BluetoothGatt gatt, String url, BleWebApiEventListener listener) {
        executeRequest(gatt, new HttpApi.RequestHttpApiGet(HttpApi.HttpType.DELETE, url), listener);
    }

    public void get(BluetoothGatt gatt, String url, BleWebApiEventListener listener) {
        executeRequest(gatt, new HttpApi.RequestHttpApiGet(HttpApi.HttpType.GET, url), listener);
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void notifyExecutionEnd(BleError error) {
        running = false;
        super.notifyExecutionEnd(error);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor writes for other characteristics are ignored, so only this job's own
        // descriptor write advances the queue.
        if (descriptor.getCharacteristic().getUuid().compareTo(UUIDList.Characteristic.WebAPIpassthroughControlPoint) != 0) return;

        if (status != BluetoothGatt.GATT_SUCCESS){
            notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write characteristic failed @ onDescriptorWrite : " +  status, "i don't know. retry?")));
            return;
        }

        processNextJob(true);
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt, int status) {
        // A disconnect at any point ends the current request with NOT_CONNECTED.
        notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.NOT_CONNECTED,  "connection is disconnected in working")));
    }

    @Override
    public void onNotify(BluetoothGattCharacteristic characteristic) {
        // Parameter notifications are ignored, because data on that characteristic is fetched by
        // explicit reads.
        if (characteristic.getUuid().compareTo(UUIDList.Characteristic.WebAPIpassthroughParam) == 0) {

        } else if (characteristic.getUuid().compareTo(UUIDList.Characteristic.WebAPIpassthroughControlPoint) == 0) {
            // The notification alone completes the step only if the write status has already been
            // recorded.
            if (passThroughResult.setWriteResult(characteristic)) {
                handleControlPointResult(passThroughResult.getResult());
            }
        }
    }

    @Override
    public void onRead(BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS){
            notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT read characteristic failed @ onRead : " +  status, "i don't know. retry?")));
            return;
        }

        response.addBody(characteristic.getValue());

        // For example, totalLength 300 and a 180-byte read leave 120, so another body call and
        // read pair is appended. A following 120-byte read reaches 0, and nothing more is queued.
        remainingLength -= characteristic.getValue().length;
        if(this.remainingLength > 0) {
            nextJobIndex = enqueueResponseForType(nextJobIndex, response.getType());
        }

        processNextJob(true);
    }

    @Override
    public void onWrite(BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyFailedOnWorker(listener, (new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "BLE GATT write characteristic failed @ onWrite : " +  status, "i don't know. retry?")));
            return;
        }

        // Parameter writes get no notification, so the write callback alone finishes the step.
        if (characteristic.getUuid().compareTo(UUIDList.Characteristic.WebAPIpassthroughParam) == 0) {
            processNextJob(true);

        } else if (characteristic.getUuid().compareTo(UUIDList.Characteristic.WebAPIpassthroughControlPoint) == 0) {
            // The status here is always GATT_SUCCESS, since failures returned above. The step
            // finishes only if the notification has already arrived.
            if (passThroughResult.setWriteStatus(status)) {
                handleControlPointResult(passThroughResult.getResult());
            }
        }
    }

    public void post(BluetoothGatt gatt, String url, String body, BleWebApiEventListener listener) {
        executeRequest(gatt, new HttpApi.RequestHttpApiPost(HttpApi.HttpType.POST, url, body), listener);
    }

    @Override
    public void startExecution() {
        super.startExecution();
        running = true;
    }

    /**
     * WebAPI Jobの中でNotifyがきた場合の該非判定をするクラス
     */
    static class WebApiPassThrowPacketResult {
        /**
         * Null until onWrite reports a status; a non-success status would finish the step without
         * a notification.
         */
        private Integer status = null;
        private BluetoothGattCharacteristic result = null;

        public void clear() {
            status = null;
            result = null;
        }

        public BluetoothGattCharacteristic getResult() {
            return result;
        }

        /**
         * Finished when the status is known and is either a failure or has the notification
         * present. On success both callbacks are therefore needed, in either order.
         */
        public boolean isFinished() {
            if (status == null) {
                return false;
            }

            return (status != BluetoothGatt.GATT_SUCCESS) || (result != null);
        }


        public boolean setWriteResult(BluetoothGattCharacteristic result) {
            this.result = result;
            return isFinished();
        }

        public boolean setWriteStatus(int status) {
            this.status = status;
            return isFinished();
        }
    }

}
