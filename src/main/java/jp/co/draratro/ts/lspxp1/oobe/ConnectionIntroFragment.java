/*
 * Explanatory screen describing the BLE and Wi-Fi connection methods, each text formatted with the
 * product name. Its Next button routes to Bluetooth enabling or straight to pairing depending on
 * the adapter state.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;

/**
 * 接続方法説明画面のFragment
 *
 */
public class ConnectionIntroFragment extends BaseOobeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // オブジェクト生成
        View view = inflater.inflate(R.layout.fragment_oobe_connection_introduction, container, false);

        // プロダクト名取得
        String prodName = getString(R.string.name_product);
        // 表題
        TextView titleText = (TextView) view.findViewById(R.id.oobe_header_area);
        // prodName fills the format placeholder in the title and in both description strings.
        titleText.setText(getString(R.string.oobe_title_connection_direction, prodName));
        // BLE接続説明
        TextView bleText = (TextView) view.findViewById(R.id.oobe_connection_intro_bt);
        bleText.setText(getString(R.string.oobe_info_ble_connection_direction, prodName));
        //  Wi-Fi接続説明
        TextView wiFiText = (TextView) view.findViewById(R.id.oobe_connection_intro_wifi);
        wiFiText.setText(getString(R.string.oobe_info_wifi_connection_direction, prodName));

        // 次へボタン処理登録
        CommonFooterButton button = (CommonFooterButton) view.findViewById(R.id.oobe_next_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only an adapter that is present but switched off goes to the enable screen. An
                // enabled adapter, or a null one on hardware without Bluetooth, goes to pairing.
                BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
                if (ba != null && !ba.isEnabled()) {
                    // ローカルBLEアダプターが有効でない場合(OFF)、BT有効化画面に遷移
                    replaceFragment(new BluetoothEnableFragment());
                } else {
                    // 有効化の場合、BT接続画面に遷移
                    replaceFragment(new BluetoothPairingFragment());
                }
            }
        });
        return view;
    }
}
