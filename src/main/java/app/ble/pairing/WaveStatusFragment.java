/*
 * A signal-strength screen that binds four device images into a WaveStatusView and sets up three
 * labels for unknown links, then runs a SignalStrengthTask to fetch and show the strengths. A task
 * starts on every resume and on the toolbar refresh item; refreshSignal cancels the previous task
 * before replacing it, and onStop cancels the current one. createConnection is overridden so the
 * existing BLE connection is broken before the base class makes a new one.
 */
package app.ble.pairing;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.BaseFragment;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.settings.network.WaveStatusView;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnection;
import jp.co.draratro.ts.lspxsdk.ble.ifs.BleConnector;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;

public class WaveStatusFragment extends BaseFragment {
    private static final String TAG = "z.h";

    private WaveStatusView waveStatusView = null;
    private TextView unknownBtText = null;
    private TextView unknownApText = null;
    private TextView unknownHemiText = null;
    private ProgressOverlay pageHelper;
    private SignalStrengthTask refreshTask = null;

    /**
     * Only the refresh item is handled; returning false for others lets the toolbar treat them
     * elsewhere.
     */
    private Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() != R.id.menu_item_reflesh) {
                return false;
            }
            refreshSignal();
            return true;
        }
    };

    @Override
    protected String getScreenTag() {
        return TAG;
    }

    @Override
    protected BleConnection createConnection() throws BleError {

        // 現在の接続を解除してから接続を作成する
        BleConnector.breakCurrentConnection();

        // The base connection is created only after the current one has been broken, so the two
        // are never made in the other order.
        return super.createConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_network_wave_status, container,
                false);

        Toolbar toolbar;
        toolbar = view.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_signal_strength);
        showToolbarUpNavigation(true);
        setToolbarMenu(R.menu.menu_network_wave_status, menuListener);

        pageHelper = ProgressOverlay.attach(getActivity(), view);

        // WaveStatusView に各機器の画像を設定する
        waveStatusView = view.findViewById(R.id.wave_status);
        ImageView wirelessHemiImage = view.findViewById(R.id.image_wireless_hdmi);

        ImageView apImage = view.findViewById(R.id.image_ap);
        ImageView lspxp1Image = view.findViewById(R.id.image_lspxp1);
        ImageView phoneImage = view.findViewById(R.id.image_phone);
        // Images are passed in the order product, wireless HDMI, AP, phone.
        waveStatusView.bindRectViews(lspxp1Image, wirelessHemiImage, apImage, phoneImage);

        // 接続状態が不明な場合の表示テキストを設定する

        String toMeasure = getString(R.string.accessibility_setting_item_signal_strength_list_question);

        unknownBtText = view.findViewById(R.id.unknown_bt);
        unknownBtText.setText(getString(R.string.info_disconnect_bt, getString(R.string.name_product)));
        // The spoken description joins the formatted question prefix for this line with the same
        // text shown on screen.
        unknownBtText.setContentDescription(String.format(toMeasure,
                getString(R.string.accessibility_setting_item_signal_strength_blue))
                + getString(R.string.info_disconnect_bt, getString(R.string.name_product)));

        unknownApText = view.findViewById(R.id.unknown_ap);
        // Only the description is set here; the AP label keeps the text from the layout, and the
        // wireless HDMI label gets neither.
        unknownApText.setContentDescription(String.format(toMeasure,
                getString(R.string.accessibility_setting_item_signal_strength_red))
                + getString(R.string.info_disconnect_ap));

        unknownHemiText = view.findViewById(R.id.unknown_wirelesshemi);

        // Below API 28 the screen title is announced for accessibility.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // SDK 28 未満のみ実行
            ToastHelper.announce(getContext(), getString(R.string.setting_item_signal_strength));
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh measurement runs every time the screen returns to the foreground.
        refreshSignal();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onResume always runs before onStop, so refreshTask is set here. Earlier tasks were
        // already cancelled by refreshSignal.
        refreshTask.cancel(false);
    }

    /**
     * onResume もしくは再取得ボタンのクリックによって、信号強度の取得、表示更新処理を実行します。
     */
    private void refreshSignal() {
        // Each call cancels the previous task, then makes a new one and replaces the reference.
        if (refreshTask != null) {
            refreshTask.cancel(false);
        }
        // All setters run before execute, so the task has its overlay, view and labels when it
        // starts.
        refreshTask = new SignalStrengthTask(getActivity());
        refreshTask.setProgressDialog(pageHelper);
        refreshTask.setWaveStatusView(waveStatusView);
        refreshTask.setApLabel(unknownApText);
        refreshTask.setPhoneLabel(unknownBtText);
        refreshTask.setWirelessHdmiLabel(unknownHemiText);
        refreshTask.execute();
    }
}
