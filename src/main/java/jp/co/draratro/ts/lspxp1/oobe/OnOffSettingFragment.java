/*
 * Setup screen with Auto On and Auto Off detection switches, both starting unchecked. The Auto Off
 * summary uses a Japan-specific text when the region resolves to Japan. Next reads the switches
 * and saves them to the device in a background thread. It then moves to the finish screen without
 * waiting for the save.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.ble.BleAccess;
import app.ble.BleCache;
import app.ble.BleCommandDefs;
import app.log.Logger;
import app.util.AppHelper;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;

public class OnOffSettingFragment extends BaseOobeFragment {

    /**
     * 「Auto On Detect」設定項目のView
     */
    protected SettingSwitchItemView autoOnSwitch = null;
    /**
     * 「Auto Off Detect」設定項目のView
     */
    protected SettingSwitchItemView autoOffSwitch = null;

    /**
     * 設定を保存する
     * @param context
     *            Context
     */
    private void saveAutoSleepSettings(final Context context) {
        // The switch states are read on the UI thread and captured before the thread starts, so
        // later UI changes do not affect the saved values.
        final boolean autoOn = autoOnSwitch.isSwitchChecked();
        final boolean autoOff = autoOffSwitch.isSwitchChecked();
        Logger.debug("set setting : autoOn=" + autoOn);
        Logger.debug("set setting : autoOff=" + autoOff);

        Thread task = new Thread(new Runnable() {

            @Override
            public void run() {
                // Up to three attempts; each BleError from the read or the write uses one. After
                // three failures the settings are dropped without notice.
                int retryCount = 3;
                while (retryCount > 0) {
                    try {
                        AutoSleep autoSleep = BleAccess.getConnection(context).getDeviceIfs().getAutoSleep();
                        // Activity-based sleep is always set to AutoOff regardless of the
                        // switches; only proximity follows them.
                        autoSleep.activity = AutoSleep.Status.AutoOff;
                        // Proximity mapping: both on gives AutoOffOn, only off gives AutoOff, only
                        // on gives AutoOn, and neither gives None. For example, autoOn=true and
                        // autoOff=false yields AutoOn.
                        if (autoOn && autoOff) {
                            autoSleep.proximity = AutoSleep.Status.AutoOffOn;
                        } else if (!autoOn && autoOff) {
                            autoSleep.proximity = AutoSleep.Status.AutoOff;
                        } else if (autoOn && !autoOff) {
                            autoSleep.proximity = AutoSleep.Status.AutoOn;
                        } else {
                            autoSleep.proximity = AutoSleep.Status.None;
                        }
                        BleAccess.getConnection(context).getDeviceIfs().setAutoSleep(autoSleep);
                        // Only after the device write returns is the value cached under
                        // DEVICE_AUTO_SLEEP_SET, the cache persisted and the service updated.
                        BleCache.putValue(BleCommandDefs.BleCommandType.DEVICE_AUTO_SLEEP_SET,
                                autoSleep);
                        BleCache.saveCache(context);
                        BleAccess.updateService(context);
                        break;

                    } catch (BleError e) {
                        retryCount--;
                    }
                }
            }
        });
        task.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // オブジェクト生成
        View view = inflater.inflate(R.layout.fragment_oobe_on_off_setting, container, false);
        // 「Auto On Detect」設定を取得
        autoOnSwitch = (SettingSwitchItemView) view.findViewById(R.id.setting_on);
        autoOnSwitch.setChecked(false);
        String prodName = getString(R.string.name_product);
        autoOnSwitch.setSummary(
                getString(R.string.setting_info_auto_on_detect, prodName));
        // 「Auto Off Detect」設定を取得
        autoOffSwitch = (SettingSwitchItemView) view.findViewById(R.id.setting_off);
        autoOffSwitch.setChecked(false);
        autoOffSwitch.setTitle(getString(R.string.setting_item_auto_off_detect, prodName));
        // Region stays Unknown when the context cannot be obtained, which selects the non-Japan
        // summary.
        Region region = Region.Unknown;
        try {
            region = AppHelper.getRegion3(getContextEx());
        } catch (IllegalAccessException ignore) {}
        if (region == Region.Japan) {
            autoOffSwitch.setSummary(getString(R.string.setting_info_auto_off_detect_jp, prodName));
        } else {
            autoOffSwitch.setSummary(getString(R.string.setting_info_auto_off_detect, prodName));
        }
        // Nextボタン処理登録
        CommonFooterButton button = (CommonFooterButton) view.findViewById(R.id.oobe_next_button);
        button.setOnClickListener(new View.OnClickListener() {

            // Navigation does not wait for the save thread, so the finish screen can appear before
            // the device has the new settings.
            @Override
            public void onClick(View view) {
                // 設定を保存
                saveAutoSleepSettings(getActivity().getApplicationContext());
                // 完了画面に遷移
                replaceFragment(new FinishFragment(), FinishFragment.TAG);
            }
        });
        return view;
    }
}
