package jp.co.draratro.ts.lspxsdk.models;

/**
 * SettingsControlPanel<br>
 * 設定値を実装したオブジェクトクラスです。
 */
public class SettingsControlPanel {
    /**
     * keystone : 台形補正（垂直・水平）x2
     * 初期値:0
     * 台形補正 (-30～30)
     */
    public int[] keystone;
    /**
     * autoBrightness : [0:AILS状態, 自動明るさ状態]
     * 自動明るさ状態 (0：無効, 1：有効)
     */
    public int[] autoBrightness;
    /**
     * brightness : LDD Current
     * (50, 60, 70, 80, 90, 100, 110, 120,130 140, 150のいずれか）
     */
    public int brightness;
    /**
     * assistFocus : 自動フォーカス
     * 取得 データあり
     */
    public boolean assistFocus;
    /**
     * minFocus : アクチュエーターの駆動可能最小値
     */
    public int minFocus;
    /**
     * maxFocus : アクチュエーターの駆動可能最大値
     */
    public int maxFocus;
    /**
     * focus : フォーカス
     * 初期値:0
     * 範囲設定範囲内 (min, ～max) クライアントからはREST APIを使う
     * min: -30
     * max: 35
     * step: 1
     */
    public int focus;
    /**
     * direction : Projection Direction
     * (0,0):FRONT DESK,
     * (0,1):REAR DESK,
     * (1,0):FRONT CEILING,
     * (1,1):REAR CEILING
     * データあり
     */
    public int direction;
    /**
     * autoDirection : Projection Direction Auto選択
     * 取得
     * データあり
     */
    public boolean autoDirection;
    /**
     * volume : 音量
     */
    public int volume;

    /**
     * コンストラクタ<br>
     *
     * @param keystone 台形補正
     * @param autoBrightness 自動明るさ状態
     * @param brightness LDD Current値
     * @param assistFocus 自動フォーカス
     * @param minFocus アクチュエーターの駆動可能最小値
     * @param maxFocus アクチュエーターの駆動可能最大値
     * @param focus フォーカス
     * @param direction Projection Direction
     * @param autoDirection Projection Direction Auto選択
     * @param volume 音量
     */
    public SettingsControlPanel(int[] keystone, int[] autoBrightness, int brightness,
                                boolean assistFocus, int minFocus, int maxFocus,
                                int focus, int direction, boolean autoDirection, int volume) {
        // Both arrays are copied into new two-slot arrays, so later changes to the caller's arrays
        // do not reach this object. An input shorter than two leaves the remaining slots at 0. An
        // input longer than two makes System.arraycopy throw IndexOutOfBoundsException, and null
        // throws NullPointerException.
        this.keystone = new int[2];
        System.arraycopy(keystone,0,this.keystone,0,keystone.length);
        // Same two-slot copy as keystone. The no-argument constructor instead leaves both arrays
        // null.
        this.autoBrightness = new int[2];
        System.arraycopy(autoBrightness,0,this.autoBrightness,0,autoBrightness.length);
        this.brightness = brightness;
        this.assistFocus = assistFocus;
        this.minFocus = minFocus;
        this.maxFocus = maxFocus;
        this.focus = focus;
        this.direction = direction;
        this.autoDirection = autoDirection;
        this.volume = volume;
    }

    /**
     * コンストラクタ<br>
     */
    public SettingsControlPanel() {
    }
}
