package jp.co.draratro.ts.lspxsdk.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * SettingsApplication
 * API モデルクラス
 * SettingsApplicationオブジェクトを実装したクラスです。
 */
public class SettingsApplication extends APIModelBase {
    /**
     * app : SSPからみたアプリ識別子
     */
    public String app;
    /**
     * 常時起動モード表示/非表示
     * "on", "off"
     */
    public String mode;
    /**
     * ネットワークディスプレイ表示/非表示
     * "on", "off"
     */
    public String net;

    /**
     * コンストラクタ
     *
     * @param app  app
     * @param mode mode
     * @param net  net
     */
    public SettingsApplication(String app, String mode, String net) {
        this.app = app;
        this.mode = mode;
        this.net = net;
    }

    /**
     * コンストラクタ
     */
    public SettingsApplication() {
    }

    /* (非 Javadoc)
     * @see jp.co.draratro.ts.lspxsdk.models.APIModelBase#getJson()
     */
    @Override
    public JsonObject getJson() {
        // Each key is added only when its field is non-null. An instance from the no-argument
        // constructor therefore gives {}, and setting only mode to "on" gives {"mode":"on"}.
        JsonObject settings = new JsonObject();
        if (app != null) {
            settings.add("app", new JsonPrimitive(app));
        }
        if (mode != null) {
            settings.add("mode", new JsonPrimitive(mode));
        }
        if (net != null) {
            settings.add("net", new JsonPrimitive(net));
        }

        return settings;
    }
}
