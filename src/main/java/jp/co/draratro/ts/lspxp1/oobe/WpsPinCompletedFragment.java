/*
 * Shows that WPS PIN setup finished by displaying the SSID passed in the arguments under
 * key_ssid_wps. Its finish button moves on to the on/off setting screen.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;

/**
 * WPS PIN設定処理完了を表示するためのFragmentクラス
 */
public class WpsPinCompletedFragment extends BaseOobeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oobe_wps_pin_completed, container, false);

        Bundle bundle = this.getArguments();
        // WpsPinSearchFragment puts the SSID here only when the WPS result carried a connection;
        // otherwise the empty default is displayed.
        String ssid = bundle.getString("key_ssid_wps", "");

        TextView textSsid = view.findViewById(R.id.wps_ssid_txt);
        textSsid.setText(ssid);

        // 完了ボタン
        CommonFooterButton wpsSrcNextButton = (CommonFooterButton) view.findViewById(R.id.oobe_complete_wps_button);
        wpsSrcNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceed to ON/OFF setting screen
                replaceFragment(new OnOffSettingFragment());
            }

        });

        return view;
    }
}
