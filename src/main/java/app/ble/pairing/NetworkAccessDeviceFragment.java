/*
 * Screen for one paired device's network access. onStart builds the device from the fragment
 * arguments, and onResume shows its enable flag in a pair of mutually exclusive checkboxes. A user
 * tap on a checkbox sends setPairingEnable, and the delete button sends startDeletePairing, both
 * to the base class after showing the progress overlay. The BaseFragment result callbacks hide the
 * overlay again. onEnablePairingResult copies the controller's enable flag back into the device
 * and the boxes, while onDeviceIdReceived and onDeletePairingResult end by closing the screen. The
 * Android lifecycle order onCreateView, onStart, onResume matters, because each step uses fields
 * set by the one before.
 */
package app.ble.pairing;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import app.ble.BaseFragment;
import app.util.DialogHelper;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckBoxFromUser;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.BlePairingDevice;
import jp.co.draratro.ts.lspxsdk.ble.model.EnablePairingController;

/**
 * ネットワークアクセス許可デバイスの設定を操作するFragment。
 */
public class NetworkAccessDeviceFragment extends BaseFragment implements CheckedChangeListener {
    /**
     * Returned by getFragmentTag.
     */
    private final static String TAG = "z.d";

    /** 処理中表示 */
    private ProgressOverlay progressDialog;

    /** Wi-Fiアクセス許可のボタン */
    CheckBoxFromUser enableCheckBox;
    /** Wi-Fiアクセス拒否時のボタン */
    CheckBoxFromUser disableCheckBox;

    /** 実際に操作する対象デバイスの情報 */
    BlePairingDevice device;

    /** ネットワーク経由のデバイス一覧のトップレイアウト。アクセシビリティ処理対応のため */
    private RelativeLayout accessDeviceLayout;

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    /**
     * Exactly one box ends up checked, matching device.enable. This needs both boxes from
     * onCreateView and the device from onStart.
     */
    protected void updateCheckBoxes() {
        enableCheckBox.setCheckedFromCode(device.enable);
        disableCheckBox.setCheckedFromCode(!device.enable);
    }

    @Override
    protected void onEnablePairingResult(EnablePairingController enablePairingController, boolean moved, boolean completed) {
        super.onEnablePairingResult(enablePairingController, moved, completed);
        progressDialog.fadeOut();
        // The flag is taken from the controller rather than from the value requested, so the boxes
        // show what the result reports.
        device.enable = enablePairingController.enable;
        updateCheckBoxes();
    }

    @Override
    protected boolean onBleError(BleCommandType command, BleError e) {
        progressDialog.fadeOut();
        // The base class handles the error first, receiving a null command. If it reports the
        // error as handled, nothing more happens here.
        if (super.onBleError(null, e)) {
            return true;
        }

        try {
            // Only LOW_LAYER_UNKNOWN shows a dialog, whose button closes the screen. Every other
            // code just returns false after the overlay is hidden.
            switch (e.code) {
                case LOW_LAYER_UNKNOWN:
                    DialogHelper.showMessageDialogWithListener(getActivityEx(), getContextEx().getString(R.string.error_setting), getContextEx().getString(R.string.error_dialog_already_deleted), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeScreen();
                        }
                    });
                    break;
            }
        } catch ( IllegalAccessException illegal ) {
            // 画面情報が取得できない場合は何もしない
        }
        // Also reached when getActivityEx or getContextEx throws IllegalAccessException, in which
        // case no dialog is shown.
        return false;
    }

    @Override
    protected void onDeviceIdReceived(int targetId) {
        super.onDeviceIdReceived(targetId);
        // If the reported id differs from the device being edited, that device's pairing is
        // deleted and closing is left to onDeletePairingResult. If the id matches, the screen
        // closes at once.
        if ( device.id != targetId ) {
            // 操作対象と異なるIDの場合
            deletePairing(device.id);
        } else {
            finishAfterUpdate();
        }
    }
    /**
     * Hides the overlay started by the request before leaving the screen.
     */
    private void finishAfterUpdate() {
        progressDialog.fadeOut();
        closeScreen();
    }

    @Override
    protected void onDeletePairingResult(int targetId, boolean moved, boolean completed) {
        super.onDeletePairingResult(targetId, moved, completed);
        finishAfterUpdate();
    }

    /**
     * チェックボックスの状態が変化した場合に呼び出される。
     * ユーザ操作による変化のみ処理する。
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked, boolean fromUser) {
        if (!fromUser)
            return;

        CheckBoxFromUser checkBox = (CheckBoxFromUser)button;
        // Unchecking the checked box is undone, so the pair acts like radio buttons and the only
        // way to change the setting is to check the other box.
        if (!isChecked) {
            // チェック中のチェックボックスのチェック外しは許さず、チェック状態に戻す
            checkBox.setCheckedFromCode(true);
        } else {
            switch (checkBox.getId())
            {
                // Clears the other box, shows the overlay, announces the setting title for
                // accessibility, then requests enable. The disable case does the same steps but
                // unchecks the other box after the announcement.
                case R.id.checkbox_access_enable:
                    disableCheckBox.setCheckedFromCode(false);
                    progressDialog.fadeIn();
                    ToastHelper.announce(getContext(), getString(R.string.dialog_title_setting));
                    setPairingEnable(device.id, true);
                    break;
                case R.id.checkbox_access_disable:
                    progressDialog.fadeIn();
                    ToastHelper.announce(getContext(), getString(R.string.dialog_title_setting));
                    enableCheckBox.setCheckedFromCode(false);
                    setPairingEnable(device.id, false);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View networkAccessDeviceView = inflater.inflate(R.layout.fragment_setting_network_access_device, container, false);

        //Toolbar
        Toolbar toolbar = (Toolbar) networkAccessDeviceView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        showToolbarUpNavigation(true);

        accessDeviceLayout = (RelativeLayout) networkAccessDeviceView.findViewById(R.id.network_access_device);

        // プログレスダイアログ
        progressDialog = ProgressOverlay.attach(getActivity(), networkAccessDeviceView);

        // Wi-Fiアクセス許可・拒否ボタン設定
        enableCheckBox = (CheckBoxFromUser) networkAccessDeviceView.findViewById(R.id.checkbox_access_enable);
        enableCheckBox.setOnCheckedChangeListener(this);

        disableCheckBox = (CheckBoxFromUser) networkAccessDeviceView.findViewById(R.id.checkbox_access_disable);
        disableCheckBox.setOnCheckedChangeListener(this);

        // 削除ボタン
        networkAccessDeviceView.findViewById(R.id.button_access_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 処理中を表示
                progressDialog.fadeIn();
                ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));

                // デバイス情報を削除
                startDeletePairing();
            }
        });

        return networkAccessDeviceView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the boxes from device each time the screen returns, relying on onStart having
        // set device just before.
        updateCheckBoxes();
    }

    @Override
    public void onStart() {
        super.onStart();

        // デバイスの指定を受け取る
        Bundle bundle = getArguments();
        // The device id, name and enable flag come from the "keyDeviceId", "keyDeviceName" and
        // "keyDeviceEnable" arguments.
        if (bundle != null) {
            int id = bundle.getInt("keyDeviceId");
            String deviceName = bundle.getString("keyDeviceName");
            boolean enable = bundle.getBoolean("keyDeviceEnable");

            device = new BlePairingDevice(id, deviceName, enable);
            super.setToolbarTitle(deviceName);

            // アクセシビリティ設定
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                accessDeviceLayout.setAccessibilityPaneTitle(deviceName);
            } else {
                ToastHelper.announce(getContext(), deviceName);
            }
        } else {
            // 引数が取れなかった場合は空データを挿入
            device = new BlePairingDevice(0, "", false);
        }
    }
}
