package jp.co.draratro.ts.lspxsdk.ble.controller;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.ts.lspxsdk.ble.controller.util.BleLog;

class BleExecutorBase {
    /**
     * Holds one BleError per finished operation. waitExecutionEnd takes one entry per call.
     */
    private final LinkedBlockingQueue resultQueue = new LinkedBlockingQueue<>();

    public void notifyExecutionEnd(BleError error) {
        resultQueue.add(error);
    }

    @SuppressWarnings("unused")
    public void notifyExecutionSucceeded() {
        notifyExecutionEnd(BleError.none());
    }

    /**
     * The listener runs on a separate thread, so a slow listener does not hold up the result. The
     * error is queued even when listener is null.
     */
    public void notifyFailedOnWorker(final BleEventListenerIfc listener, final BleError error) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null != listener) {
                    listener.onFailed(error);
                }
            }
        });
        th.start();
        notifyExecutionEnd(error);
    }

    /**
     * Drops results left from earlier operations, so the next wait does not pick up a stale one.
     */
    public void startExecution() {
        resultQueue.clear();
    }

    /**
     * to wait finish target event(ex: onWrite etc on user listener)
     * @param timeoutMsec: timeout to wait. abort long pending and ensure we can turn to "next operation".
     * @return error when ble event was done, or TIMEOUT_INTERNAL on timeout.
     */
    @SuppressWarnings("unchecked")
    public BleError waitExecutionEnd(int timeoutMsec) {
        BleError error = null;
        try {
            // Blocks for up to timeoutMsec and yields null on timeout.
            error = (BleError) resultQueue.poll(timeoutMsec, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait returns QUEUE_POLL_ABORTED instead of a result.
            return new BleError(BleError.BleErrorCode.QUEUE_POLL_ABORTED, "", "");
        }
        if (error == null) {
            error = new BleError(BleError.BleErrorCode.TIMEOUT_INTERNAL, "Job was timed out internally.", "make long timeout, if waiting is effectual");
            BleLog.i("JobLock timeout");
        }
        return error;
    }
}
