/*
 * First setup screen; its start button picks the next screen from EULA acceptance, init mode and
 * the Bluetooth adapter state.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.Prefs;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;

/**
 * OOBE開始画面のFragment
 */
public class StartFragment extends BaseOobeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // オブジェクトの生成
        View view = inflater.inflate(R.layout.fragment_oobe_start, container, false);
        // 「セットアップ開始」ボタン
        CommonFooterButton setupButton = (CommonFooterButton) view
                .findViewById(R.id.oobe_start_button);
        setupButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Until "eula_accepted" is stored, with false as the default, every start goes to
                // the EULA screen first.
                if (!Prefs.getBoolean2(getActivity(), "eula_accepted", false)) {
                    // 未読の場合、EULA説明画面に遷移
                    replaceFragment(new EulaFragment());
                } else {
                    // 既読の場合
                    if (((OobeMainActivity) getActivity()).isInitMode()) {
                        // 初期化モードの場合、接続方法説明画面に遷移
                        replaceFragment(new ConnectionIntroFragment());
                    }
                    else {
                        // Outside init mode, only an adapter that is present but switched off
                        // leads to the enable screen; an enabled or missing adapter leads straight
                        // to pairing.
                        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                        if (ba != null && !ba.isEnabled()) {
                            // BLEがOFFの場合、BT有効化画面に遷移
                            replaceFragment(new BluetoothEnableFragment());
                        } else {
                            // BLEがONの場合
                            // 或いは端末のBTアダプターが取れない場合、BT接続画面に遷移
                            replaceFragment(new BluetoothPairingFragment());
                        }
                    }
                }
            };
        });
        return view;
    }
}
