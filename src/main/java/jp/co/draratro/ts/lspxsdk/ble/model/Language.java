/*
 * Returns the current default locale as text, such as "ja_JP", read again on each call.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

import java.util.Locale;

public class Language {
    public static String here() {
        return Locale.getDefault().toString();
    }
}
