/*
 * Reads and writes the poster-related characteristics: the pre-installed contents version, the
 * poster display mode, and a weather ID. Each public method holds connectLock for its single read
 * or write. Mode values are converted to PosterTheme.V10, and weather is passed through as a raw
 * int.
 */
package jp.co.draratro.ts.lspxsdk.ble.ifs;

import jp.co.draratro.ts.lspxsdk.ble.characteristic.UUIDList;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.ContentsVersion;
import jp.co.draratro.ts.lspxsdk.ble.model.PosterTheme;

public class BlePosterIfs extends BleConnection {
    BlePosterIfs(BleConnection parent) {
        super(parent.control, parent.device, parent);
    }

    /**
     * プリインストールされたバージョンを取得する
     * @return バージョン
     */
    public ContentsVersion getContentsVersion() throws BleError {
        synchronized (connectLock) {
            Object buf = readValue(UUIDList.Characteristic.SocPreInstalledVersion);
            // fromReadResult returning null means the payload could not be interpreted, and that
            // is reported as VALUE_MISMATCH with no message.
            ContentsVersion ret = ContentsVersion.fromReadResult(buf);
            if (null == ret) {
                throw new BleError(
                    BleError.BleErrorCode.VALUE_MISMATCH
                );
            }
            return ret;
        }
    }
    
    /**
     * ポスター表示モードを取得する
     * @return ポスターモード
     */
    public PosterTheme.V10 getPoster() {
        synchronized (connectLock) {
            int mode = readIntValue(UUIDList.Characteristic.SocPoster);
            return PosterTheme.V10.fromValue(mode);
        }
    }

    /**
     * 天気を取得する
     * @return 天気
     */
    public int getWeather() {
        synchronized (connectLock) {
            // Returned as the raw int with no mapping or range check.
            return readIntValue(UUIDList.Characteristic.SocWeather);
        }
    }

    /**
     * ポスター表示モードを指定する
     * @param mode ポスターモード
     * @return ポスターモード
     */
    public PosterTheme.V10 setPoster(PosterTheme.V10 mode) {
        synchronized (connectLock) {
            // The mode returned is decoded from the device's write result, not echoed from the
            // argument.
            int ret = writeIntValue(UUIDList.Characteristic.SocPoster, mode.value());
            return PosterTheme.V10.fromValue(ret);
        }
    }

    /**
     * 天気を指定する
     * @param id 天気ID
     * @return 天気
     */
    public int setWeather(int id) {
        synchronized (connectLock) {
            return writeIntValue(UUIDList.Characteristic.SocWeather, id);
        }
    }

}
