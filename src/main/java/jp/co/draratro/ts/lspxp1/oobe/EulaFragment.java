/*
 * Shows the licence text in a child AssetTextFragment; when the user agrees, it records acceptance
 * and moves to the connection introduction. The "eula_accepted" preference written here is what
 * StartFragment checks to skip this screen.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppHelper;
import app.util.Prefs;
import info.AssetTextFragment;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CommonFooterButton;

/**
 * EULA確認画面のFragment
 *
 */
public class EulaFragment extends BaseOobeFragment {
    /**
     * The child fragment manager scopes the embedded text fragment to this one, and a new text
     * fragment replaces any restored one each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // オブジェクト生成
        View view = inflater.inflate(R.layout.fragment_oobe_eula, container, false);
        // AssetTextFragment初期化
        AssetTextFragment topFragment = new AssetTextFragment();
        // EULAファイル名を設定
        topFragment.setAssetFile(AppHelper.getEulaFileName());

        // FragmentManager初期化
        FragmentManager fm = getChildFragmentManager();
        // FragmentTransaction初期化
        FragmentTransaction ft = fm.beginTransaction();
        // 指定Resource IDに表示
        ft.replace(R.id.content_area, topFragment);
        // コミット
        ft.commit();

        // Agreeボタン処理登録
        CommonFooterButton button = (CommonFooterButton) view.findViewById(R.id.oobe_eula_agree_button);
        button.setOnClickListener(new View.OnClickListener() {

            // The transition and the saving of "eula_accepted" happen in the same click, so
            // acceptance is recorded even though this screen is being replaced.
            @Override
            public void onClick(View view) {
                // 接続方法説明画面に遷移
                replaceFragment(new ConnectionIntroFragment());
                // 既読についての記録(保存)
                Prefs
                        .putBoolean(getActivity().getApplicationContext(), "eula_accepted", true);
            }
        });
        return view;
    }
}
