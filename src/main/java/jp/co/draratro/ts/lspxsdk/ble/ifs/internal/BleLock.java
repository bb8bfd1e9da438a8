/*
 * Adds a millisecond tryLock to ReentrantLock that turns thread interruption into a BleError, so
 * callers handle a single error type.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs.internal;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;

public class BleLock extends ReentrantLock {
    /**
     * @param timeout タイムアウト値（ミリ秒
     * @throws BleError 割り込みが発生した場合
     * @return true=獲得 / false=タイムアウト
     */
    public boolean tryLock(long timeout) throws BleError {
        try {
            // Returns false when the timeout passes without the lock; a zero or negative timeout
            // makes one attempt without waiting.
            return super.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new BleError(BleError.BleErrorCode.LOW_LAYER_UNKNOWN, "InterruptedException @ BleLock.tryLock");
        }
    }
}
