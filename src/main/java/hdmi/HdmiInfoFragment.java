/*
 * Builds a fixed HDMI connection guide screen: a toolbar with a close icon, three step texts
 * formatted with the wireless HDMI unit's name, and two help paragraphs holding links to localized
 * help pages. Nothing here reads or reacts to the connection state.
 */
package hdmi;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.poster2.WelraRoUtil;
import app.util.AppHelper;
import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;

/**
 * HDMI 接続状態機能
 */
public class HdmiInfoFragment extends BaseFragment {

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one has to
     * stay.
     */
    public HdmiInfoFragment() {

    }

    private void setHtmlText(View view, int viewId, String htmlText) {
        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        TextView textView = (TextView) view.findViewById(viewId);
        textView.setMovementMethod(movementMethod);
        // Newlines become <br> because Html.fromHtml treats raw newlines as plain whitespace;
        // LinkMovementMethod lets taps on the resulting links open them.
        textView.setText(Html.fromHtml(htmlText.replace("\n", "<br>")));
    }

    /**
     * フラグメントが表示状態にあるか？を調べる
     *
     * @return 表示状態の場合、trueを返す
     */
    public boolean isFragmentVisible() {
        // Returns false when getFragment() gives null.
        return getFragment() != null && getFragment().isVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hdmi_info, container, false);

        // set toolbar
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.hdmi_info_toolbar);
        setToolBar(toolbar);
        showToolbarUpNavigation(true);
        toolbar.setNavigationIcon(R.drawable.ic_close_black);
        toolbar.setNavigationContentDescription(getString(R.string.accessibility_button_close_button));

        setToolbarTitle(R.string.hdmi_title_connection);

        // get main activity context
        FragmentActivity activity = getActivity();
        // set step1
        TextView step1View = (TextView) view.findViewById(R.id.hdmi_info_step1);
        step1View.setText(MessageFormatter.format(
                activity,
                R.string.hdmi_info_connection_step1,
                AppHelper.getWirelessHdmiName(activity)));
        // set step2
        TextView step2View = (TextView) view.findViewById(R.id.hdmi_info_step2);
        step2View.setText(MessageFormatter.format(
                activity,
                R.string.hdmi_info_connection_step2,
                AppHelper.getWirelessHdmiName(activity)));
        // set step3
        TextView step3View = (TextView) view.findViewById(R.id.hdmi_info_step3);
        // Step 3 takes two arguments: the HDMI name string first, then the unit name.
        step3View.setText(MessageFormatter.format(
                activity,
                R.string.hdmi_info_connection_step3,
                getString(R.string.name_hdmi),
                AppHelper.getWirelessHdmiName(activity)));

        // set help link
        String helpForHdmi = AppHelper.getLocalizedUrl(R.string.help_guid_url_for_hdmi_connection, activity);
        // The link's opening markup and the closing </a> are separate format arguments, so the
        // string resource decides which words fall inside the link.
        String strHelp = getString(R.string.hdmi_info_connection_help,
                WelraRoUtil.createHtmlLink(helpForHdmi), "</a>");
        setHtmlText(view, R.id.hdmi_info_help, strHelp);

        // set AV mouse link
        String helpForAvMouse = AppHelper.getLocalizedUrl(R.string.help_guid_url_for_av_mouse, activity);
        // Same pattern, with the product name as the first argument ahead of the link markup.
        String strMouse = getString(R.string.hdmi_info_avmouse, getString(R.string.name_product),
                WelraRoUtil.createHtmlLink(helpForAvMouse), "</a>");
        setHtmlText(view, R.id.hdmi_info_av_mouse, strMouse);

        return view;
    }
}
