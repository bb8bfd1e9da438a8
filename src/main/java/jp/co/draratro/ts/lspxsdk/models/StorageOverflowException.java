/*
 * An IOException that can carry a status code plus remaining, total and used storage amounts. Only
 * the five-argument constructor fills these fields; the other constructors leave them all at 0.
 */
package jp.co.draratro.ts.lspxsdk.models;

import java.io.IOException;

/**
 * 内部ストレージの記録領域に
 * 容量が空いてない場合に発生する例外
 */
public class StorageOverflowException extends IOException {

    private int statusCode;
    private long remain;
    private long size;
    private long used;

    public StorageOverflowException(String message) {
        super(message);
    }

    public StorageOverflowException(String message, int statusCode, long remain, long size, long used) {
        super(message);
        this.statusCode = statusCode;
        this.remain = remain;
        this.size = size;
        this.used = used;
    }

    public StorageOverflowException() {
    }

    /**
     * 内部ストレージの残り容量を返します
     *
     * @return 内部ストレージの残り容量
     */
    public long getRemain() {
        // This is 0 when the exception was built with the message-only or the no-arg constructor.
        return remain;
    }

    /**
     * 内部ストレージの状態を返します
     *
     * @return 内部ストレージの状態
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * 内部ストレージの使用済み容量を返します
     *
     * @return 内部ストレージの使用済み容量
     */
    public long getUsed() {
        return used;
    }
}
