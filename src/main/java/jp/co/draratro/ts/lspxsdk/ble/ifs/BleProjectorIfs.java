/*
 * Drives projector settings over BLE: focus, brightness, keystone, volume, picture direction,
 * auto-direction, focus assist, auto-brightness flags and xLOUD, each read or written as a
 * characteristic on the inherited connection. Public getters and setters run their reads and
 * writes inside connectLock, so multi-step sequences on one connection do not interleave. Focus,
 * keystone and brightness first call updateFocusLimit or updateProjectorLimit. These read a
 * separate limits characteristic and store the result as a Range on the CharacteristicInfoCache
 * entry for that property. A stored range skips later limit reads until clearRange sets it back to
 * null.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import app.log.Logger;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjAutoBright;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjFcsLimits;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPrjParamRange;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.ProjectionDirection;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;

/**
 * BLE Projector 接続コマンドインターフェース
 */
public class BleProjectorIfs extends BleConnection {

    /**
     * Positions in the two-element arrays returned by getAutoLuminance and setAutoLuminance: slot
     * 0 holds the AC-caused flag and slot 1 the illumination-caused flag, matching the order of
     * the request array built in setAutoLuminance.
     */
    public static final int INDEX_AUTO_LUMINANCE_BY_AC = 0;
    public static final int INDEX_AUTO_LUMINANCE_BY_ILLUMINANCE = 1;

    /**
     * Loads the focus range lazily. A missing cache entry for ProjectorFocus is a NOT_IMPL error,
     * and an entry that already has a range returns at once. Only otherwise is autoConnect called
     * and ProjectorFocusLimits read. Callers hold connectLock, and this method also locks the
     * instance.
     */
    protected synchronized void updateFocusLimit() throws BleError {
        CharacteristicBasicInformation information = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.ProjectorFocus);
        if (information == null) {
            throw new BleError(BleError.BleErrorCode.NOT_IMPL, String.format("Characteristic[%s] is not defined", UUIDList.Characteristic.ProjectorFocus), "confirm program code");
        }
        if (information.getRange() != null) {
            return;
        }
        autoConnect();
        try {
            Logger.debug("BleProjectorIfs", "updateFocusLimit start");
            ReadPrjFcsLimits.PrjFcsLimits limit = (ReadPrjFcsLimits.PrjFcsLimits) readValue(UUIDList.Characteristic.ProjectorFocusLimits);
            Logger.debug("BleProjectorIfs", String.format("updateFocusLimit end[far:%d/near:%d]", limit.FarLimit, limit.NearLimit));
            // A reply of far 0 and near 0 is not stored, so the range stays null and the next call
            // reads the limits again; far 0 and near 120, for example, is stored as Range(0, 120)
            // with the far limit first.
            if (limit.FarLimit != 0 || limit.NearLimit != 0) {
                information.setRange(new CharacteristicBasicInformation.Range(limit.FarLimit, limit.NearLimit));
            }
        } catch (ClassCastException e) {
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, e.getMessage(), "retry.");
        }
    }

    /**
     * One ProjectorParameterRange read supplies both the brightness and the keystone limits. The
     * read is skipped only when both cached ranges exist; if one is already set, it is left as is
     * and only the missing one is filled.
     */
    protected synchronized void updateProjectorLimit() throws BleError {
        CharacteristicBasicInformation brightinfo = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.ProjectorBrightness);
        if (brightinfo == null) {
            throw new BleError(BleError.BleErrorCode.NOT_IMPL, String.format("Characteristic[%s] is not defined", UUIDList.Characteristic.ProjectorBrightness), "confirm program code");
        }
        CharacteristicBasicInformation keystoneinfo = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.ProjectorKeystone);
        if (keystoneinfo == null) {
            throw new BleError(BleError.BleErrorCode.NOT_IMPL, String.format("Characteristic[%s] is not defined", UUIDList.Characteristic.ProjectorKeystone), "confirm program code");
        }
        if (brightinfo.getRange() != null && keystoneinfo.getRange() != null) {
            return;
        }
        autoConnect();
        try {
            Logger.debug("BleProjectorIfs", "updateProjectorLimit start");
            ReadPrjParamRange.PrjParamRange limit = (ReadPrjParamRange.PrjParamRange) readValue(UUIDList.Characteristic.ProjectorParameterRange);
            Logger.debug("BleProjectorIfs", String.format("updateProjectorLimit end[bright|min:%d/max:%d][keystone|min:%d/max:%d]", limit.BrightnessMin, limit.BrightnessMax, limit.KeystoneMin, limit.KeystoneMax));
            // Each range is checked again so that a range present before the read is never
            // replaced. An all-zero pair, such as brightness min 0 and max 0, leaves that range
            // null while the other may still be stored.
            if (brightinfo.getRange() == null) {
                if (limit.BrightnessMin != 0 || limit.BrightnessMax != 0) {
                    brightinfo.setRange(new CharacteristicBasicInformation.Range(limit.BrightnessMin, limit.BrightnessMax));
                }
            }
            if (keystoneinfo.getRange() == null) {
                if (limit.KeystoneMin != 0 || limit.KeystoneMax != 0) {
                    keystoneinfo.setRange(new CharacteristicBasicInformation.Range(limit.KeystoneMin, limit.KeystoneMax));
                }
            }
        } catch (ClassCastException e) {
            Logger.debug("BleProjectorIfs", "updateProjectorLimit error");
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, e.getMessage(), "retry.");
        }
    }

    /**
     * クラス宣言を封じる
     */
    BleProjectorIfs(BleConnection connection) {
        // Builds on an existing connection, passing its control and device objects and the
        // connection itself to the parent constructor; package-private, so instances come from
        // code in this package.
        super(connection.control, connection.device, connection);
    }

    /**
     * 範囲キャッシュをクリアする
     */
    public static synchronized void clearRange() {
        // Static and synchronized on the class, so it does not take connectLock. Clearing all
        // three ranges makes the next focus, keystone or brightness call read its limits
        // characteristic again; UUIDs with no cache entry are skipped.
        for (java.util.UUID uuid : new java.util.UUID[]{UUIDList.Characteristic.ProjectorFocus,
                UUIDList.Characteristic.ProjectorBrightness, UUIDList.Characteristic.ProjectorKeystone}) {
            CharacteristicBasicInformation information = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
            if (information != null) {
                information.setRange(null);
            }
        }
    }


    /**
     * 投影映像の自動反転を有効にするか？
     *
     * @return 有効？
     */
    public boolean getAutoDirection() {
        synchronized (connectLock) {
            // Any positive raw value counts as enabled; zero or a negative value gives false.
            return readInt(UUIDList.Characteristic.ProjectorAutoPicDirection) > 0;
        }
    }

    /**
     * 自動フォーカス調整を有効にするか？
     *
     * @return 有効？
     */
    public boolean getAutoFocus() {
        synchronized (connectLock) {
            return readInt(UUIDList.Characteristic.ProjectorFocusAssist) > 0;
        }
    }

    /**
     * 自動輝度設定の状態を返す
     *
     * @return 状態
     */
    public boolean[] getAutoLuminance() throws BleError {
        // Reads the structured auto-brightness value and converts both fields with the same
        // positive-means-on rule, ordered by the INDEX constants; a reply of another type becomes
        // VALUE_MISMATCH.
        try {
            synchronized (connectLock) {
                ReadPrjAutoBright.PrjAutoBright bright = (ReadPrjAutoBright.PrjAutoBright) readValue(UUIDList.Characteristic.ProjectorAutoBrightness);
                return new boolean[]{bright.CausedByAC > 0, bright.CausedByIllumination > 0};
            }
        } catch (ClassCastException e) {
            throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, e.getMessage(), "retry.");
        }
    }

    /**
     * 照明状態で明るさを調整するか？を得る
     *
     * @return 調整？
     */
    public boolean getAutoLuminanceByAc() throws BleError {
        // Each call performs a full auto-brightness read, so asking for both flags through the two
        // single getters costs two reads.
        return getAutoLuminance()[INDEX_AUTO_LUMINANCE_BY_AC];
    }

    /**
     * 照度で明るさを自動調整するか？を得る
     *
     * @return 調整？
     */
    public boolean getAutoLuminanceByIlluminance() throws BleError {
        return getAutoLuminance()[INDEX_AUTO_LUMINANCE_BY_ILLUMINANCE];
    }

    /**
     * 投影映像の反転状態を得る
     *
     * @return 反転状態
     */
    public ProjectionDirection getDirection() {
        synchronized (connectLock) {
            return ProjectionDirection.fromValue(readInt(UUIDList.Characteristic.ProjectorPictureDirection));
        }
    }

    /**
     * xLOUDが有効か？を取得する
     *
     * @return 値
     */
    public boolean getEnableXLoud() {
        synchronized (connectLock) {
            return readInt(UUIDList.Characteristic.AudioXloud) > 0;
        }
    }

    /**
     * フォーカス値をプロパティで取得する
     *
     * @return 取得値
     * @throws BleError 機能エラー
     */
    public PropertyInt getFocus() throws BleError {
        synchronized (connectLock) {
            // The limit refresh runs inside the same lock as the value read, so no other caller on
            // this connection can run between them.
            updateFocusLimit();
            return readProperty(UUIDList.Characteristic.ProjectorFocus);
        }
    }
    

    /**
     * キーストーン(台形補正)をプロパティで取得する
     *
     * @return 取得値
     * @throws BleError 機能エラー
     */
    public PropertyInt getKeystone() throws BleError {
        synchronized (connectLock) {
            // Keystone and brightness share one limits characteristic, so whichever is called
            // first fills both ranges when non-zero limits are reported.
            updateProjectorLimit();
            return readProperty(UUIDList.Characteristic.ProjectorKeystone);
        }
    }


    /**
     * 輝度をプロパティで得る
     *
     * @return 輝度
     */
    public PropertyInt getLuminance() throws BleError {
        synchronized (connectLock) {
            updateProjectorLimit();
            return readProperty(UUIDList.Characteristic.ProjectorBrightness);
        }
    }


    /**
     * メイン音量に関する状態を、プロパティで返す
     *
     * @return 値
     */
    public PropertyInt getVolume() throws BleError {
        synchronized (connectLock) {
            return readProperty(UUIDList.Characteristic.AudioVolume);
        }
    }





    /**
     * 投影映像の自動反転を設定する
     *
     * @param value 値
     */
    public boolean setAutoDirection(boolean value) {
        synchronized (connectLock) {
            // The result is the value returned by writeInt passed through the positive-means-on
            // rule, not the requested flag itself.
            return writeInt(UUIDList.Characteristic.ProjectorAutoPicDirection, value ? 1 : 0) > 0;
        }
    }


    /**
     * 自動フォーカスを有効にするか？を設定する
     * @param value 値
     * @return 値
     */
    public boolean setAutoFocus(boolean value) {
        synchronized (connectLock) {
            return writeInt(UUIDList.Characteristic.ProjectorFocusAssist, value ? 1 : 0) > 0;
        }
    }


    /**
     * 自動輝度設定を行う
     *
     * @param ac     照明で輝度を変えるか
     * @param illumi 照度で輝度を調整するか？
     */
    public boolean[] setAutoLuminance(boolean ac, boolean illumi) throws BleError {
        synchronized (connectLock) {
            try {
                // Both flags are sent together as 1 or 0 in INDEX order, so changing one flag
                // needs the current value of the other; a reply that is not an int array becomes
                // VALUE_MISMATCH.
                int[] request = new int[]{ac ? 1 : 0, illumi ? 1 : 0};
                int[] rc = (int[]) writeValue(UUIDList.Characteristic.ProjectorAutoBrightness, request);
                return new boolean[]{rc[0] > 0, rc[1] > 0};
            } catch (ClassCastException e) {
                throw new BleError(BleError.BleErrorCode.VALUE_MISMATCH, e.getMessage(), "retry.");
            }
        }
    }

    /**
     * 照明で明るさを自動調整するか？を設定する
     *
     * @param value 値
     * @return 設定後の値
     * @throws BleError 通信エラーなど
     */
    public boolean setAutoLuminanceByAc(boolean value) throws BleError {
        synchronized (connectLock) {
            // Read-modify-write under connectLock: a write happens only when the AC flag differs,
            // and the illumination flag is kept as read. With current flags true and false, false
            // sends false and false and returns reply slot 0, while true writes nothing and
            // returns true.
            boolean[] all = getAutoLuminance();
            return (all[INDEX_AUTO_LUMINANCE_BY_AC] != value) ? setAutoLuminance(value, all[INDEX_AUTO_LUMINANCE_BY_ILLUMINANCE])[INDEX_AUTO_LUMINANCE_BY_AC] : all[INDEX_AUTO_LUMINANCE_BY_AC];
        }
    }

    /**
     * 照度で明るさを自動調整するか？を設定する
     *
     * @param value 値
     * @return 設定後の値
     * @throws BleError 通信エラーなど
     */
    public boolean setAutoLuminanceByIlluminance(boolean value) throws BleError {
        synchronized (connectLock) {
            boolean[] all = getAutoLuminance();
            // Mirror of setAutoLuminanceByAc: the AC flag is carried over from the read, and only
            // the illumination slot decides whether a write is made and which reply slot is
            // returned.
            return (all[INDEX_AUTO_LUMINANCE_BY_ILLUMINANCE] != value) ? setAutoLuminance(all[INDEX_AUTO_LUMINANCE_BY_AC], value)[INDEX_AUTO_LUMINANCE_BY_ILLUMINANCE] : all[INDEX_AUTO_LUMINANCE_BY_ILLUMINANCE];
        }
    }

    /**
     * 投影映像方向を変更する
     *
     * @param flg 値
     * @return 設定後の値
     */
    public ProjectionDirection setDirection(ProjectionDirection flg) {
        synchronized (connectLock) {
            // Sends the enum's raw value and converts what writeInt returns, so the result can
            // differ from flg.
            return ProjectionDirection.fromValue(writeInt(UUIDList.Characteristic.ProjectorPictureDirection, flg.value()));
        }
    }

    /**
     * xLOUDを有効にするか？を設定する
     *
     * @param xloudFlag 値
     */
    public boolean setEnableXLoud(boolean xloudFlag) {
        synchronized (connectLock) {
            return writeInt(UUIDList.Characteristic.AudioXloud, xloudFlag ? 1 : 0) > 0;
        }
    }

    
    /**
     * フォーカス値を設定する
     *
     * @param value 値
     * @return 設定値
     * @throws BleError 機能エラー
     */
    public PropertyInt setFocus(int value) throws BleError {
        synchronized (connectLock) {
            updateFocusLimit();
            return writeProperty(UUIDList.Characteristic.ProjectorFocus, value);
        }
    }

    /**
     * キーストーン(台形補正)を設定する
     *
     * @param value 値
     * @return 設定値
     * @throws BleError 機能エラー
     */
    public PropertyInt setKeystone(int value) throws BleError {
        synchronized (connectLock) {
            // The limits read is skipped once both the brightness and the keystone ranges are
            // cached, whichever call cached them.
            updateProjectorLimit();
            return writeProperty(UUIDList.Characteristic.ProjectorKeystone, value);
        }
    }
    
    /**
     * 輝度を設定する
     *
     * @param value 値
     * @return 設定値
     * @throws BleError 機能エラー
     */
    public PropertyInt setLuminance(int value) throws BleError {
        synchronized (connectLock) {
            updateProjectorLimit();
            return writeProperty(UUIDList.Characteristic.ProjectorBrightness, value);
        }
    }


    /**
     * メイン音量を設定する
     *
     * @param value 値
     * @return 設定値
     * @throws BleError 例外
     */
    public PropertyInt setVolume(int value) throws BleError {
        synchronized (connectLock) {
            // Volume is written without a limit refresh, unlike focus, keystone and brightness.
            return writeProperty(UUIDList.Characteristic.AudioVolume,value);
        }
    }

}
