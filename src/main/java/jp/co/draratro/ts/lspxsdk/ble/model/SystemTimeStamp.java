/*
 * Decodes a four-byte time stamp read over BLE into hours, minutes and seconds, plus the same four
 * bytes read as one int. A null or shorter array leaves every field at 0.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

import java.nio.ByteBuffer;

public class SystemTimeStamp {
    public int hours = 0;
    public int minutes = 0;
    public int seconds = 0;

    public int combined = 0;

    public SystemTimeStamp(byte[] value) {
        if (value == null || value.length < 4) {
            return;
        }
        // The buffer is big-endian by default, and the absolute getters ignore its position. For
        // example, bytes 00 0C 1E 2D give hours 12, minutes 30, seconds 45 and combined
        // 0x000C1E2D. The byte reads are signed, so 0x80 becomes -128.
        ByteBuffer buf = ByteBuffer.allocate(value.length).put(value);
        this.hours = buf.getShort(0);
        this.minutes = buf.get(2);
        this.seconds = buf.get(3);
        this.combined = buf.getInt(0);
    }

    @Override
    public String toString() {
        return String.format("SystemTimeStamp[hours:0x%x/minutes:0x%x/seconds:0x%x/combined:0x%x(%d)]",
                this.hours, this.minutes, this.seconds, this.combined, this.combined);
    }
}
