/*
 * Region codes as two-letter strings. fromCode matches ignoring case; when nothing matches, it
 * stores the given code on Unknown and returns it. isLogEnable is false for an empty code and for
 * "EC".
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

import android.text.TextUtils;

public enum Region {
    Japan("JP"),
    // 北米
    USA("US"),
    // 欧州
    Euro("EC"),
    China("CN"),
    Korea("KR"),
    Taiwan("TW"),
    // アジア
    Singapore("SG"),
    Malaysia("MY"),
    Thailand("TH"),
    Philippines("PH"),
    Vietnam("VN"),
    Unknown("");

    private String mCode;

    Region(String code) {
        mCode = code;
    }

    public String code() {
        return mCode;
    }

    public static Region fromCode(String code) {
        for (Region region : Region.values()) {
            if (0 == region.mCode.compareToIgnoreCase(code)) {
                return region;
            }
        }
        // Unknown is one shared constant, so the code stored here is seen by every holder of
        // Unknown and replaced by the next unmatched lookup.
        return Unknown.setCode(code);
    }

    private Region setCode(String code) {
        this.mCode = code;
        return this;
    }

    public boolean isLogEnable() {
        // Reads the stored code, so after fromCode("XX") Unknown reports true here until another
        // unmatched code replaces it.
        return !TextUtils.isEmpty(mCode) && !"EC".equals(mCode);
    }
}
