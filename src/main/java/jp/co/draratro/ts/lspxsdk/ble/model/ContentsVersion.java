/*
 * Immutable set of four pre-installed content version numbers, built from a
 * ReadPreInstalledVersion.PreInstalledVersion read result. Value equality and a matching hash let
 * two readings be compared or used as map keys.
 */
package jp.co.draratro.ts.lspxsdk.ble.model;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPreInstalledVersion;

public class ContentsVersion {
    public final int OobeAmbient;
    public final int Clock;
    public final int Weather;
    public final int Demo;

    public ContentsVersion(int oobeAmbient, int clock, int weather, int demo) {
        OobeAmbient = oobeAmbient;
        Clock = clock;
        Weather = weather;
        Demo = demo;
    }

    /**
     * ReadPreInstalledVersion.PreInstalledVersion形式のものからこのクラスに合わせてObjectを抜き出す
     * @param preInstalledVersion ReadPreInstalledVersion.PreInstalledVersion
     * @return ContentsVersion
     */
    public static ContentsVersion fromReadResult(Object preInstalledVersion) {
        // Takes Object so a generic read result can be passed straight in; anything else,
        // including null, gives null.
        if (!(preInstalledVersion instanceof ReadPreInstalledVersion.PreInstalledVersion)) return null;

        ReadPreInstalledVersion.PreInstalledVersion pv = (ReadPreInstalledVersion.PreInstalledVersion)preInstalledVersion;
        return new ContentsVersion(
                pv.OobeAmbient, 
                pv.Clock, 
                pv.Weather, 
                pv.Demo
        );
    }

    /**
     * 内部データが完全に一致していたら同一
     *
     * @param obj Object
     * @return true 一致 / false 不一致
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) return false;
        if (!(obj instanceof  ContentsVersion)) return false;
        ContentsVersion dst = (ContentsVersion) obj;
        return (
                this.OobeAmbient == dst.OobeAmbient
                && this.Clock == dst.Clock
                && this.Weather == dst.Weather
                && this.Demo == dst.Demo
        );
    }

    /**
     * 内部データをすべて連結した文字列のハッシュコードを返す
     *
     * @return hash
     */
    @Override
    public int hashCode() {
        // Digits are joined with no separator, so (1,23,4,5) and (12,3,4,5) both become "12345"
        // and hash alike. equals still tells them apart, and equal objects always produce the same
        // string, so the hashCode contract holds.
        return String.format("%d%d%d%d", OobeAmbient, Clock, Weather, Demo).hashCode();
    }
}
