/*
 * Shows the intro screen for wireless HDMI pairing. onCreateView fills the toolbar title and the
 * info text from format strings that take the wireless HDMI name. It wires the start button to
 * onClick, which swaps this screen for HdmiPairingProgressFragment.
 */
package app.settings;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.BaseFragment;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;

/**
 * Settings screen introducing the wireless HDMI pairing
 */
public class HdmiPairingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Only read inside onCreateView, to give the layout its accessibility pane title.
     */
    private RelativeLayout hdmiLayout;

    @Override
    public void onClick(View v) {
        // Only the start button has this listener, so any other id falls to the default and does
        // nothing.
        switch (v.getId()) {
            case R.id.button_start:
                replaceFragment(new HdmiPairingProgressFragment());
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting_misc_hdmi_paring_1, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(String.format(getString(R.string.setting_item_paring_hdmi), getString(R.string.name_wireless_hdmi)));
        showToolbarUpNavigation(true);

        rootView.findViewById(R.id.button_start).setOnClickListener(this);

        TextView info = rootView.findViewById(R.id.text_info);
        info.setText(String.format(getString(R.string.setting_info_reset_hdmi), getString(R.string.name_wireless_hdmi)));

        hdmiLayout = rootView.findViewById(R.id.hdmi_paring);
        // From API 28 (P) the pane title is spoken when the screen appears. Older versions get the
        // same text as an explicit announcement.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ) {
            hdmiLayout.setAccessibilityPaneTitle( String.format(getString(R.string.setting_item_paring_hdmi), getString(R.string.name_wireless_hdmi)) );
        }else {
            ToastHelper.announce(getContext(), String.format(getString(R.string.setting_item_paring_hdmi), getString(R.string.name_wireless_hdmi)));
        }

        return rootView;
    }

}
