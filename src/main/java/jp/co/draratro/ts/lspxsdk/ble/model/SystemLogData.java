/*
 * Parses a system log record of at least 7 bytes: a count in bytes 0 to 1, hours in bytes 3 to 4,
 * minutes in byte 5 and seconds in byte 6; byte 2 is not read. Null or shorter input leaves every
 * field at 0.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

import java.nio.ByteBuffer;

public class SystemLogData {
    /**
     * @var システムログ付与ON回数
     **/
    public int on_count = 0;

    /**
     * @var システムログ付与ON状態の累積時間（時
     **/
    public int hours = 0;

    /**
     * @var システムログ付与ON状態の累積時間（分
     **/
    public int minutes = 0;

    /**
     * @var システムログ付与ON状態の累積時間（秒
     **/
    public int seconds = 0;

    public SystemLogData(byte[] logData) {
        if (null != logData && 7 <= logData.length){
            // A new ByteBuffer is big-endian, and the absolute gets below ignore the position left
            // by put.
            ByteBuffer analyzeData = ByteBuffer.allocate(logData.length);
            analyzeData.put(logData);

            // getShort and get read signed values, so 0x80 in byte 5 gives -128 minutes.
            this.on_count = analyzeData.getShort(0);
            this.hours = analyzeData.getShort(3);
            this.minutes = analyzeData.get(5);
            this.seconds = analyzeData.get(6);
        }
    }

    /**
     * @brief ログ累積時間を秒数に変換して返す
     * @return 累積時間（秒
     **/
    public long getTotalSeconds() {
        // For example 1 hour, 2 minutes and 3 seconds gives 3 + 120 + 3600 = 3723.
        return (long) this.seconds + (this.minutes * 60) + (this.hours * 60 * 60);
    }

    @Override
    public String toString() {
        return String.format("SystemLogData[count:%d/%d:%d:%d]", this.on_count, this.hours, this.minutes, this.seconds);
    }
}
