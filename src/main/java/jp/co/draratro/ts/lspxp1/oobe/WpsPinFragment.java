/*
 * Guide screen for WPS PIN setup. Cancel returns to the Wi-Fi connect screen, and the start button
 * opens WpsPinSearchFragment, which requests the PIN from the device and displays it.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;

/**
 * WPS PIN設定開始の案内を表示するためのFragmentクラス
 * WPS method のうちの PINの方法、がPushとの違い
 */
public class WpsPinFragment extends BaseOobeFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oobe_wps_pin, container, false);

        // キャンセルボタン
        CommonFooterButton cancelButton = (CommonFooterButton) view.findViewById(R.id.oobe_start_wps_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new WifiConnectFragment is created, so it reloads the phone's Wi-Fi status
                // when it resumes.
                replaceFragment(new WifiConnectFragment());
            }
        });

        // WPSボタン
        CommonFooterButton wpsNextButton = (CommonFooterButton) view.findViewById(R.id.oobe_start_wps_button);
        wpsNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // WPSボタン
                replaceFragment(new WpsPinSearchFragment());
            }
        });

        //WPSボタン押下案内 (WPS連携の方法PINの場合)
        try {
            // The guide text embeds the start button's own label, so the instructions name the
            // button as displayed. If getContextEx throws, the stack trace is printed and the
            // layout's default text remains.
            String wpsDescription = MessageFormatter.format(getContextEx(), R.string.info_wps_pin, wpsNextButton.getText());
            TextView wpsDescView = (TextView) view.findViewById(R.id.wps_discription);
            wpsDescView.setText(wpsDescription);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return view;
    }
}
