package app.alarm;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import app.base.BaseFragment;
import app.util.DialogHelper;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;

/**
 * Screen for choosing between resume mode and poster mode. onCreate creates the controller and its
 * listener. onCreateView builds the radio buttons and overlay. onActivityCreated shows the overlay
 * and starts the first read. Results and errors come back on a worker thread and are posted to the
 * UI thread. Each result hides the overlay and syncs both buttons.
 */
public class ResumeModeFragment extends BaseFragment {

    private ProgressOverlay loadingView;
    private RadioButton resumeModeButton;
    private RadioButton posterModeButton;
    private PosterResumeController resumeController;
    /**
     * True when poster mode is active. The buttons compare against it so that tapping the mode
     * already in effect sends nothing.
     */
    private boolean resumeModeOn;

    /**
     * The ble flag is notEnable from the controller. When it is true, the title depends on whether
     * a read or a write failed. Dismissing after a failed read leaves the screen. Dismissing after
     * a failed write reverts the buttons.
     */
    private void showErrorDialog(boolean ble, final boolean reading) {
        String strTitle;
        String strMessage;
        if (ble) {
            int titleResId =  reading ? R.string.error_dlg_title_cant_get : R.string.error_dialog_title_cannot_set;
            strTitle = getString(titleResId);
            strMessage = getString(R.string.error_dialog_ble, getString(R.string.name_product));
        } else {
            strTitle = getString(R.string.error_dialog_title_cannot_connect);
            strMessage = getString(R.string.error_dialog_cannot_connect, getString(R.string.name_product), getString(R.string.app_name_disp));
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (reading) {
                    popBackStack2();
                } else {
                    // The tapped radio button is already checked, so this inverts it. A failed
                    // switch to poster mode gives updateModeView(false) and shows resume mode
                    // again.
                    updateModeView(!posterModeButton.isChecked());
                }
            }
        };
        DialogHelper.showMessageDialogWithListener(getActivity(), strTitle, strMessage, listener);
    }

    /**
     * Hides the overlay and makes the field and both buttons match the given mode.
     */
    private void updateModeView(boolean posterMode) {
        loadingView.fadeOut();

        resumeModeOn = posterMode;

        posterModeButton.setChecked(posterMode);
        resumeModeButton.setChecked(!posterMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // レイアウトの設定
        View v = inflater.inflate(R.layout.fragment_setting_resume_mode,
                container, false);

        // ツールバーの設定
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.setting_resume_mode_toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_on_mode);

        showToolbarUpNavigation(true);

        loadingView = ProgressOverlay.attach(getActivity(), v);

        resumeModeButton = (RadioButton)v.findViewById(R.id.radio_button_mode_resume);
        resumeModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes only when leaving poster mode; the overlay stays up until a result or
                // error arrives.
                if (resumeModeOn) {
                    loadingView.show(getContext().getString(R.string.dialog_title_setting));
                    resumeController.writeResumeMode(false);
                    ToastHelper.announce(getContext(),getContext().getString(R.string.dialog_title_setting));
                }
            }
        });
        posterModeButton = (RadioButton)v.findViewById(R.id.radio_button_poster);
        posterModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Writes only when leaving resume mode.
                if (!resumeModeOn) {
                    loadingView.show(getContext().getString(R.string.dialog_title_setting));
                    resumeController.writeResumeMode(true);
                    ToastHelper.announce(getContext(),getContext().getString(R.string.dialog_title_setting));
                }
            }
        });

        if (Build.VERSION.SDK_INT < 28) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_on_mode));
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so loadingView exists before the read can call back.
        loadingView.show(getContext().getString(R.string.dialog_retrieving));
        resumeController.readResumeMode();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, before any view, so the listener is set before readResumeMode runs.
        // Callbacks come from worker or BLE threads, hence the runOnUiThread posts.
        resumeController = new PosterResumeController(getActivity());
        resumeController.setListener(new PosterResumeController.ResumeModeListener() {
            @Override
            public void onModeReceived(final boolean posterMode) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateModeView(posterMode);
                        }
                    });
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }

            @Override
            public void onBleStatus(final boolean notEnable, final boolean reading) {
                try {
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(notEnable, reading);
                        }
                    });
                } catch (IllegalAccessException e) {
                    // ignore
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Sets the Wi-Fi timeouts back to 30 seconds when the screen goes away.
        resumeController.setLongTimeout();
    }
}
