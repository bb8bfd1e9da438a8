package info;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ble.BleCache;
import app.ble.BaseFragment;
import app.log.Logger;
import app.util.ToastHelper;
import app.util.AppHelper;
import app.util.Prefs;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.RapidClickDetector;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.SocMode;

public class VersionFragment extends BaseFragment {

    private TextView versionText;

    // DEMO!!!
    private RapidClickDetector enterDemoTap = new RapidClickDetector();
    /**
     * Each text view has its own detector, so taps on one never count toward the other.
     */
    private RapidClickDetector exitDemoTap = new RapidClickDetector();

    // DEMO!!!
    private void setSocDemoMode(boolean enabled) {
        // Demo mode stores SocMode.Demo as the cached SOC_MODE_GET value, and leaving it stores
        // null in its place.
        SocMode socMode = enabled ? SocMode.Demo : null;
        BleCache.putValue(BleCommandType.SOC_MODE_GET, socMode);
    }

    @Override
    protected String getFragmentName() {
        // Returns the fully qualified class name as this fragment's name.
        return VersionFragment.class.getName();
    }

    @Override
    protected boolean handleBleError(BleCommandType command, BleError result) {
        return super.handleBleError(command, result);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentLayout = inflater.inflate(R.layout.fragment_info_version,
                container, false);

        Toolbar toolbar = (Toolbar)fragmentLayout.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_version);
        showToolbarUpNavigation(true);

        final Context context = inflater.getContext();

        versionText = (TextView) fragmentLayout.findViewById(R.id.text_lspxp1_version);
        // The text is Version, the stored value, a line separator and an empty second line; an
        // unset pref gives just "Version " and the separator.
        String version = String.format("Version %s%n%s",
                Prefs.getString2(context, "lspxp1_version", ""),
                "");
        versionText.setText(version);

        // DEMO!!!
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (enterDemoTap.isRapidClick()) {
                    Logger.debug("DEMO!!! enter");
                    showDebugMessage("try enter DEMO");
                    enterDemoMode();
                }
            }
        });

        TextView appVersionText = (TextView) fragmentLayout.findViewById(R.id.text_app_version);
        String appVersion = AppHelper.getAppVersionName(context);
        appVersion += ".10180";
        String copyright = getString(R.string.info_app_copyright);
        appVersionText.setText(String.format("Version %s%n%s", appVersion, copyright));

        // DEMO!!!
        appVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitDemoTap.isRapidClick()) {
                    Logger.debug("DEMO!!! exit");
                    showDebugMessage("try exit DEMO");
                    exitDemoMode();
                }
            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_version));
        }
        return fragmentLayout;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without an attached activity there is no context, so no refresh runs.
        if (getActivity() != null) {

            final Context appContext = getActivity().getApplicationContext();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Refresh lspxp1_version pref value
                    AppHelper.refreshVersionDefault(appContext, true);

                    // refreshVersionDefault runs off the UI thread. The pref is re-read only
                    // inside the posted runnable, after the refresh call has returned.
                    if (versionText != null) {
                        // setText must run on the UI thread, so the update is posted to the view.
                        versionText.post(new Runnable() {
                            @Override
                            public void run() {
                                String lspxp1Version = Prefs.getString2(appContext, "lspxp1_version", "");
                                String version = String.format("Version %s%n%s",
                                        lspxp1Version,
                                        "");
                                versionText.setText(version);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    protected void onDemoModeChanged(boolean demo) {
        super.onDemoModeChanged(demo);

        // DEMO!!!

        String message = demo ? "Enter DEMO" : "Exit DEMO";
        // If getContextEx throws, only the toast is skipped; the views and the SOC mode are still
        // updated below.
        try {
            Toast.makeText(getContextEx(), message, Toast.LENGTH_LONG).show();
        }
        catch (IllegalAccessException ignore) {
        }

        refreshViews();
        setSocDemoMode(demo);
    }

}
