/*
 * Runs a caller-supplied BLE action again and again until it returns without a BleError. The
 * retrying is bounded either by a number of attempts or by elapsed time. Both methods return the
 * first successful result. When they give up, they log the attempt figures and rethrow the last
 * BleError caught, or BleError.unknown() if none was caught.
 */
package app.ble;

import jp.co.draratro.ts.lspxp1.util.view.ThreadUtil;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import app.log.Logger;

/**
 * BLE通信成功まで再実行
 *
 */
public class BleRetry {

    /**
     * Lower bound on how long retryByTime keeps trying: 1000 * 60 * 3 = 180000 ms.
     */
    private static final long TJ_BLE_COMMUNICATION_RETRY_MAX = 1000 * 60 * 3;   // [ms]

    /** BLE通信処理 */
    public interface BleAction {
        /**
         * Returns any result object; throwing BleError marks the attempt as failed and lets the
         * retry loop go on.
         */
        Object execute() throws BleError;
    }

    /**
     * 指定回数、BLE通信リトライ
     *
     * @param bleAction BLE通信処理
     * @param retryMax  リトライ回数[回]
     * @return 処理結果
     * @throws BleError
     */
    public Object retryByCount(BleAction bleAction, int retryMax) throws BleError {
        long startTime = System.currentTimeMillis();
        BleError error = null;
        int retryCount = 0;

        // With retryMax of zero or less the action never runs, error stays null and
        // BleError.unknown() is thrown; with 3 it runs at most three times.
        while (retryCount < retryMax) {
            try {
                return bleAction.execute();
            } catch (BleError e) {
                error = e;
            }

            retryCount++;
        }

        long endTime = System.currentTimeMillis();
        Logger.debug(String.format("BleRetry[byNum/num:%d/%dms/%s]", retryMax, (endTime - startTime), error != null ? error.toString() : "null"));
        throw (error != null) ? error : BleError.unknown();
    }

    /**
     * 指定時間、BLE通信リトライ
     *
     * @param retryWaitMsec リトライ待ち時間[ms]
     * @param bleAction     BLE通信処理
     * @return 処理結果
     * @throws BleError
     */
    public Object retryByTime(BleAction bleAction, int retryWaitMsec) throws BleError {
        long startTime = System.currentTimeMillis();
        long elapsedTime = 0;
        BleError error = null;
        int retryCount = 0;

        // The body always runs at least once, and the loop only stops when elapsed time has passed
        // both retryWaitMsec and the three-minute limit, so with retryWaitMsec 5000 it keeps
        // retrying for about 180000 ms.
        do {
            try {
                return bleAction.execute();
            } catch (BleError e) {
                error = e;
            }

            // リトライ毎に待ち time [s]
            ThreadUtil.sleep(retryWaitMsec / 1000);

            // 経過時間
            elapsedTime = (System.currentTimeMillis() - startTime);
            retryCount++;
        } while (retryWaitMsec > elapsedTime || TJ_BLE_COMMUNICATION_RETRY_MAX > elapsedTime);

        long endTime = System.currentTimeMillis();
        // Unlike retryByCount, which logs retryMax, the count logged here is the number of
        // attempts actually made.
        Logger.debug(String.format("BleRetryT[byTime/num:%d/%dms/%s]", retryCount, (endTime - startTime), error != null ? error.toString() : "null"));
        throw (error != null) ? error : BleError.unknown();
    }
}
