package app.alarm;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;

/**
 * Standby settings menu. The on-mode row opens ResumeModeFragment only when
 * AppHelper.isAtLeastVersion3 passes; otherwise it shows a version error dialog. The auto-laser
 * link opens AutoLaserFragment. Below API 28 the title is announced.
 */
public class SettingOnStandbyFragment extends BaseFragment {

    /**
     * 非対応バージョンエラーダイアログを表示する。
     */
    private void showVersionErrorDialog() {
        String strTitle = getString(R.string.error_dialog_title_version);
        String strMessage = getString(R.string.error_dialog_version,
                getString(R.string.name_product), getString(R.string.setting_item_update));
        // The dialog has no listener, so dismissing it only closes it and leaves this screen open.
        DialogHelper.showMessageDialogWithListener(getActivity(), strTitle, strMessage, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // レイアウトの設定
        View v = inflater.inflate(R.layout.fragment_setting_on_standby,
                container, false);

        // ツールバーの設定
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.setting_on_standby_toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_onstandby_setting);
        showToolbarUpNavigation(true);

        // 待機モードオンのリンク
        LinearLayout settingOnMode = (LinearLayout)v.findViewById(R.id.setting_on_mode);
        settingOnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Older versions get the update prompt instead of the mode screen.
                if (AppHelper.isAtLeastVersion3(getActivity())) {
                    replaceFragment(new ResumeModeFragment());
                } else {
                    showVersionErrorDialog();
                }
            }
        });

        // 待機モードオン情報表示
        TextView textInfoOnMode = (TextView) v.findViewById(R.id.text_info_on_mode);

        // 自動オフ検出モードのリンク
        TextView linkSettingAutoLaserOff = (TextView) v.findViewById(R.id.link_setting_auto_laser);
        linkSettingAutoLaserOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AutoLaserFragment with no version check.
                replaceFragment(new AutoLaserFragment());
            }
        });

        // Below API 28 the screen title is announced through ToastHelper, as the other settings
        // screens do.
        if (Build.VERSION.SDK_INT < 28) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_onstandby_setting));
        }

        return v;
    }
}
