package jp.co.draratro.ts.lspxsdk.ble.controller.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * String helpers shared by the BLE and HTTP layers.
 */
public class StringUtil {

    /**
     * Decodes UTF-8 bytes read from a characteristic.
     */
    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Time of day with milliseconds, for log lines.
     */
    public static String toStringHour(Date date) {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(date);
    }
}
