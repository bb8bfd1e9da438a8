/*
 * Reads and writes picture settings (mode, saturation, brightness, contrast, sharpness, RGB) and
 * returns each numeric value paired with its valid range. The ranges live in the static
 * CharacteristicInfoCache, so every instance shares them. ensureRangesLoaded fills them once from
 * PictureParameterRange, and clearPictureRange empties them so the next access loads them again.
 * Public methods hold connectLock, and range-dependent getters and setters call ensureRangesLoaded
 * before reading or writing, so createProperty and getValidRange see loaded ranges. Saving and
 * resetting accept only custom modes.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import java.util.UUID;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicBasicInformation;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.CharacteristicInfoCache;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPictureParamRange;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPictureParameters;
import jp.co.draratro.ts.lspxsdk.ble.characteristic.type.ReadPictureRGB;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureMode;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureParameters;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;

public class BlePictureTuneIfs extends BleConnection {
    /**
     * Positions of the red, green and blue channels in the int array that setRgb gets back from
     * writeValue.
     */
    public static final int RGB_INDEX_R = 0;
    public static final int RGB_INDEX_G = 1;
    public static final int RGB_INDEX_B = 2;
    /**
     * Rejects any mode whose value is below Custom1's with INVALID_ARGS. Custom1 and every mode
     * with an equal or higher value pass.
     */
    private void validateCustomMode(PictureMode mode) throws BleError {
        if (PictureMode.Custom1.value() > mode.value()) {
            throw new BleError(
                    BleError.BleErrorCode.INVALID_ARGS,
                    String.format("can not save to picture mode[%s]", mode.name()),
                    String.format("save to CustomXX")
            );
        }
    }
    /**
     * Static synchronized, so it locks the class rather than connectLock. It cannot interleave
     * with clearPictureRange, even across instances. A characteristic absent from the cache is
     * skipped silently, and the other four still get their ranges.
     */
    synchronized private static void applyPictureRanges(ReadPictureParamRange.PictureParamRange ret) {
        CharacteristicBasicInformation sat = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureSaturation);
        if (null != sat) {
            sat.setRange(new CharacteristicBasicInformation.Range(ret.SaturationMin, ret.SaturationMax));
        }
        CharacteristicBasicInformation bri = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureBrightness);
        if (null != bri) {
            bri.setRange(new CharacteristicBasicInformation.Range(ret.BrightnessMin, ret.BrightnessMax));
        }
        CharacteristicBasicInformation con = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureContrast);
        if (null != con) {
            con.setRange(new CharacteristicBasicInformation.Range(ret.ContrastMin, ret.ContrastMax));
        }
        CharacteristicBasicInformation sha = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureSharpness);
        if (null != sha) {
            sha.setRange(new CharacteristicBasicInformation.Range(ret.SharpnessMin, ret.SharpnessMax));
        }
        CharacteristicBasicInformation rgb = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureRGB);
        if (null != rgb) {
            rgb.setRange(new CharacteristicBasicInformation.Range(ret.RGBMin, ret.RGBMax));
        }
    }

    /**
     * The saturation entry stands in for all five ranges. If its range is non-null, the others are
     * assumed loaded as well and nothing is read. A missing saturation entry in the cache is
     * reported as NOT_IMPL, because no range could be stored for it.
     */
    protected void ensureRangesLoaded() throws BleError {
        UUID uuid = UUIDList.Characteristic.PictureSaturation;
        CharacteristicBasicInformation sat = CharacteristicInfoCache.getCharacteristicBasicInfo(uuid);
        if (null == sat) {
            throw new BleError(
                BleError.BleErrorCode.NOT_IMPL,
                String.format("Characteristic[%s] is not defined", uuid),
                "confirm program code"
            );
        }
        if (null != sat.getRange()) {
            return;
        }

        // The range characteristic is read only on a cache miss, after making sure the link is up.
        // The result is cast directly, so an unexpected type throws ClassCastException here.
        autoConnect();
        ReadPictureParamRange.PictureParamRange names =
                (ReadPictureParamRange.PictureParamRange) readCharacteristic(UUIDList.Characteristic.PictureParameterRange, this);
        applyPictureRanges(names);
    }
    BlePictureTuneIfs(BleConnection parent) {
        super(parent.control, parent.device, parent);
    }
    /**
     * Nulls all five cached ranges. Because ensureRangesLoaded checks only saturation, clearing it
     * is what forces the next range-dependent call to re-read the device.
     */
    synchronized public static void clearPictureRange() {
        CharacteristicBasicInformation sat = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureSaturation);
        if (null != sat) {
            sat.setRange(null);
        }
        CharacteristicBasicInformation bri = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureBrightness);
        if (null != bri) {
            bri.setRange(null);
        }
        CharacteristicBasicInformation con = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureContrast);
        if (null != con) {
            con.setRange(null);
        }
        CharacteristicBasicInformation sha = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureSharpness);
        if (null != sha) {
            sha.setRange(null);
        }
        CharacteristicBasicInformation rgb = CharacteristicInfoCache.getCharacteristicBasicInfo(UUIDList.Characteristic.PictureRGB);
        if (null != rgb) {
            rgb.setRange(null);
        }
    }

    /**
     * 映像の全設定を取得する
     * @return 全映像設定
     */
    public PictureParameters getAllParams() throws BleError {
        // One read of PictureParameters supplies every value, and each is wrapped with the range
        // cached for its own characteristic. Red, green and blue all share the PictureRGB range.
        // ClassCastException, from either the range load or this read, is turned into
        // VALUE_MISMATCH.
        PictureParameters ret_val;
        synchronized (connectLock) {
            try {
                ensureRangesLoaded();
                ReadPictureParameters.PictureParamRange ret =
                        (ReadPictureParameters.PictureParamRange) readValue(UUIDList.Characteristic.PictureParameters);
                PropertyInt saturation = createProperty(
                        getValidRange(UUIDList.Characteristic.PictureSaturation),
                        ret.Saturation
                );
                PropertyInt brightness = createProperty(
                        getValidRange(UUIDList.Characteristic.PictureBrightness),
                        ret.Brightness
                );
                PropertyInt contrast = createProperty(
                        getValidRange(UUIDList.Characteristic.PictureContrast),
                        ret.Contrast
                );
                PropertyInt sharpness = createProperty(
                        getValidRange(UUIDList.Characteristic.PictureSharpness),
                        ret.Sharpness
                );
                CharacteristicBasicInformation.Range rgbRange = getValidRange(UUIDList.Characteristic.PictureRGB);
                ret_val = new PictureParameters(
                    saturation,
                    brightness,
                    contrast,
                    sharpness,
                    createProperty(rgbRange, ret.Red),
                    createProperty(rgbRange, ret.Green),
                    createProperty(rgbRange, ret.Blue)
                );
            } catch (ClassCastException e) {
                throw new BleError(
                    BleError.BleErrorCode.VALUE_MISMATCH,
                    e.getMessage(),
                    "retry."
                );
            }
        }
        return ret_val;
    }

    /**
     * 映像の明るさ設定値を取得する
     * @return 映像の明るさ設定値
     */
    public PropertyInt getBrightness() throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return readProperty(UUIDList.Characteristic.PictureBrightness);
        }
    }

    /**
     * 映像のコントラスト設定値を取得する
     * @return 映像のコントラスト設定値
     */
    public PropertyInt getContrast() throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return readProperty(UUIDList.Characteristic.PictureContrast);
        }
    }

    /**
     * 映像モードを取得する
     * @return 映像モード
     */

    public PictureMode getCurrentMode() {
        // Mode is a plain enum and carries no range, so no range load is needed. The raw int is
        // mapped through PictureMode.fromValue.
        synchronized (connectLock) {
            int mode = readIntValue(UUIDList.Characteristic.PictureMode);
            return PictureMode.fromValue(mode);
        }
    }

    /**
     * RGBの設定値を取得する
     * @return RGBの設定値
     */
    public PropertyInt[] getRgb() throws BleError {
        synchronized (connectLock) {
            try {
                ensureRangesLoaded();
                ReadPictureRGB.PictureRGB rgb = (ReadPictureRGB.PictureRGB) readValue(UUIDList.Characteristic.PictureRGB);
                // One range applies to all three channels.
                CharacteristicBasicInformation.Range names = getValidRange(UUIDList.Characteristic.PictureRGB);
                return new PropertyInt[]{
                        createProperty(names, rgb.Red),
                        createProperty(names, rgb.Green),
                        createProperty(names, rgb.Blue),
                };
            } catch (ClassCastException e) {
                throw new BleError(
                        BleError.BleErrorCode.VALUE_MISMATCH,
                        e.getMessage(),
                        "retry."
                );
            }
        }
    }

    /**
     * 映像の彩度設定値を取得する
     * @return 映像の彩度設定値
     */
    public PropertyInt getSaturation() throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return readProperty(UUIDList.Characteristic.PictureSaturation);
        }
    }

    /**
     * 映像の鮮鋭度設定値を取得する
     * @return 映像の鮮鋭度設定値
     */
    public PropertyInt getSharpness() throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return readProperty(UUIDList.Characteristic.PictureSharpness);
        }
    }

    /**
     * 映像設定を工場出荷時に戻す
     * @param mode 対象とする映像モード
     * @return 映像全設定値
     */
    public PictureParameters reset(PictureMode mode) throws BleError {
        synchronized (connectLock) {
            // Custom modes only. After the reset write, it re-reads every setting. The nested
            // synchronized block in getAllParams re-enters connectLock, which Java monitors allow
            // for the same thread.
            validateCustomMode(mode);
            writeIntValue(UUIDList.Characteristic.ResetCustomParameter, mode.value());
            return getAllParams();
        }
    }

    /**
     * 設定をカスタムモードに保存する
     * @param mode カスタムモード
     */
    public void save(PictureMode mode) throws BleError {
        synchronized (connectLock) {
            validateCustomMode(mode);
            writeIntValue(UUIDList.Characteristic.SaveAsCustomParameter, mode.value());
        }
    }

    /**
     * 映像の明るさ設定値を指定する
     * @param value 映像の明るさ設定値
     * @return 映像の明るさ設定値
     */
    public PropertyInt setBrightness(int value) throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            // writeProperty is expected to apply the range loaded just before. The same pattern
            // holds for the other single-value setters.
            return writeProperty(UUIDList.Characteristic.PictureBrightness, value);
        }
    }

    /**
     * 映像のコントラスト設定値を指定する
     * @param value 映像のコントラスト設定値
     * @return 映像のコントラスト設定値
     */
    public PropertyInt setContrast(int value) throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return writeProperty(UUIDList.Characteristic.PictureContrast, value);
        }
    }

    /**
     * 映像モードを指定する
     * @param mode 映像モード
     * @return 映像モード
     */
    public PictureMode setMode(PictureMode mode) {
        synchronized (connectLock) {
            // Returns the mode decoded from the device's write result, which can differ from the
            // one requested.
            int ret = writeIntValue(UUIDList.Characteristic.PictureMode, mode.value());
            return PictureMode.fromValue(ret);
        }
    }

    /**
     * RGBの設定値を指定する
     * @param value R,G,Bの設定値
     * @return 実際に反映されたR,G,Bの設定値
     */
    public PropertyInt[] setRgb(int[] value) throws BleError {
        synchronized (connectLock) {
            try {
                ensureRangesLoaded();
                // The caller's array is sent as given. The reply must be an int[] with at least
                // three elements, read at the RGB_INDEX positions. A non-int[] reply becomes
                // VALUE_MISMATCH.
                int[] ret = (int[]) writeValue(UUIDList.Characteristic.PictureRGB, value);
                CharacteristicBasicInformation.Range names = getValidRange(UUIDList.Characteristic.PictureRGB);
                return new PropertyInt[]{
                        createProperty(names, ret[RGB_INDEX_R]),
                        createProperty(names, ret[RGB_INDEX_G]),
                        createProperty(names, ret[RGB_INDEX_B]),
                };
            } catch (ClassCastException e) {
                throw new BleError(
                        BleError.BleErrorCode.VALUE_MISMATCH,
                        e.getMessage(),
                        "retry."
                );
            }
        }
    }

    /**
     * 映像の彩度設定値を指定する
     * @param value 映像の彩度設定値
     * @return 映像の彩度設定値
     */
    public PropertyInt setSaturation(int value) throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return writeProperty(UUIDList.Characteristic.PictureSaturation, value);
        }
    }

    /**
     * 映像の鮮鋭度設定値を指定する
     * @param value 映像の鮮鋭度設定値
     * @return 映像の鮮鋭度設定値
     */
    public PropertyInt setSharpness(int value) throws BleError {
        synchronized (connectLock) {
            ensureRangesLoaded();
            return writeProperty(UUIDList.Characteristic.PictureSharpness, value);
        }
    }

}
