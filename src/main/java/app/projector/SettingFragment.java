package app.projector;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alarm.PictureQualityFragment;
import app.alarm.SettingOnStandbyFragment;
import app.base.BaseFragment;
import app.ble.BleCommandDefs;
import app.ble.BleErrorDialogs;
import app.ble.pairing.NetworkSettingFragment;
import app.firmware.SettingUpdateFragment;
import app.firmware.UpdateCache;
import app.language.LanguageFragment;
import app.log.Logger;
import app.settings.ReinitializeFragment;
import app.settings.debug.DebugSettingFragment;
import app.settings.device.DeviceListFragment;
import app.util.AppHelper;
import app.util.MessageFormatter;
import app.util.Prefs;
import app.util.ToastHelper;
import app.util.ViewUtil;
import info.AssetContainerFragment;
import info.NoticeFragment;
import info.VersionFragment;
import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.ble.MainActivity;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;
import jp.co.draratro.ts.lspxp1.util.view.CheckBoxFromUser;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.HoldDownButton;
import jp.co.draratro.ts.lspxp1.util.view.OffsetSeekBar;
import jp.co.draratro.ts.lspxp1.util.view.ProgrammaticRadioButton;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.ProjectionDirection;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import poster.PosterSettingFragment;

/**
 * Settings screen: it mirrors projector properties into bars, checkboxes and radios, and links to
 * the sub-setting screens.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, MainActivity.FragmentRefreshListener {
    private static final String TAG = "t.b";
    private TextView noticeCount;         // 未読数
    private TextView modeTitle;
    private View noticeBadge;             // 未読バッジ
    private View updateBadge;
    private OffsetSeekBar luminanceBar;
    private OffsetSeekBar volumeBar;
    private OffsetSeekBar focusBar;
    private OffsetSeekBar keystoneBar;
    private ScrollView scrollView;
    private int backStackCount;             // フラグメントのバックスタック追加前のバックスタック数
    /**
     * Kept on the fragment instance, so it survives the view being destroyed and recreated while
     * this screen is on the back stack.
     */
    private int scrollPosition = 0;
    /**
     * True while the generic error dialog is open. It is cleared only by that dialog's button.
     */
    private boolean bleErrorShown;

    private CheckBoxFromUser autoFocusCheck;
    private CheckBoxFromUser autoLuminanceCheck;
    private CheckBoxFromUser autoRotateCheck;
    private ProgrammaticRadioButton direction0Radio;
    private ProgrammaticRadioButton direction180Radio;
    private ProgrammaticRadioButton[] directionRadios;

    private ProjectorSettingsController presenter;

    /**
     * Routes checkbox changes to the presenter. Only changes the user made are handled.
     */
    private void handleCheckChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
        // Only taps and label clicks reach the presenter. Updates that come back from the device
        // use setCheckedFromCode and are dropped here; without this guard every device report
        // would be echoed back as a new command.
        if (!fromUser) return;
        switch (buttonView.getId()) {
            case R.id.auto_focus_check:
                presenter.syncAutoFocus(isChecked, true);
                // Focus is re-read one second after auto focus is toggled, not straight away, so
                // the bar shows the value read after the change. Luminance below waits 222 ms
                // instead, and direction is re-read with no delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { presenter.syncFocus(); }
                }, 1000);
                break;
            case R.id.auto_luminance_check:
                presenter.syncAutoLuminance(isChecked, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() { presenter.syncLuminance(); }
                }, 222);
                break;
            case R.id.auto_rotate_check:
                presenter.syncAutoDirection(isChecked, true);
                presenter.syncDirection();
                break;
        }
    }

    /**
     * Binds a checkbox to handleCheckChanged and makes its label toggle it too.
     */
    private CheckBoxFromUser bindCheckBox(View root, int checkBoxId, int labelId) {
        final CheckBoxFromUser checkBox = (CheckBoxFromUser) root.findViewById(checkBoxId);
        checkBox.setOnCheckedChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
                handleCheckChanged(buttonView, isChecked, fromUser);
            }
        });
        ((TextView) root.findViewById(labelId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the box through setChecked, the same path a direct tap
                // on the box takes, rather than through setCheckedFromCode.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        return checkBox;
    }

    /**  Webページの表示 */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * A manual focus step always turns auto focus off on the device, even when the box was already
     * unchecked. The box itself is only touched when it is checked.
     */
    private void adjustFocus(int delta) {
        if (autoFocusCheck.isChecked()) {
            uncheckFromUi(autoFocusCheck);
        }
        presenter.syncAutoFocus(false, false);
        presenter.adjustFocus(delta);
    }

    private void adjustLuminance(int delta) {
        if (autoLuminanceCheck.isChecked()) {
            uncheckFromUi(autoLuminanceCheck);
        }
        presenter.syncAutoLuminance(false, false);
        presenter.adjustLuminance(delta);
    }

    /**
     * The uncheck is posted to the UI thread, so this can be called from any thread. When
     * getActivityEx throws, the box is left unchanged.
     */
    private void uncheckFromUi(final CheckBoxFromUser checkBox) {
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkBox.setCheckedFromCode(false);
                }
            });
        } catch (IllegalAccessException e) { }
    }

    /**
     * Afterwards exactly the given radio is checked, fully opaque and in the accent colour. Every
     * other radio is unchecked, at 0.54 alpha and in the secondary text colour. A radio not in
     * directionRadios leaves all of them unchecked. The colours are read first, so if
     * getActivityEx throws, no radio changes.
     */
    private void selectDirection(ProgrammaticRadioButton radio) {
        try {
            Context context = getActivityEx();
            final int color0 = ContextCompat.getColor(context, R.color.secondary_text_color);
            final int color1 = ContextCompat.getColor(context, R.color.actionbar_background_color);
            for (ProgrammaticRadioButton rb : directionRadios) {
                if (rb == radio) {
                    rb.setCheckedFromCode(true);
                    rb.setAlpha(1.0f);
                    rb.setTextColor(color1);
                } else {
                    rb.setCheckedFromCode(false);
                    rb.setAlpha(0.54f);
                    rb.setTextColor(color0);
                }
            }
        } catch (IllegalAccessException e) { }
    }

    /**
     * The range must be set before toProgress is called, because the progress position is computed
     * against the bar's current range. Swapping these two lines would place the thumb using the
     * previous range.
     */
    private void setBarValue(OffsetSeekBar bar, PropertyInt state) {
        bar.setRange(new OffsetSeekBar.Range(state.min, state.max));
        bar.setProgress(bar.toProgress(state.value));
    }

    @Override
    public void refresh() {
        try {
            if (UpdateCache.hasUpdate(getContextEx())) {
                // The animation only plays when the badge is not already shown, so repeated
                // refreshes do not replay it. This never hides the badge.
                if (updateBadge.getVisibility() != View.VISIBLE) {
                    ViewUtil.fadeIn(updateBadge, 789L);
                }
            }
        } catch (IllegalAccessException e) { }
    }

    @Override
    public void onClick(View view) {
        try {
            switch (view.getId()) {
                // Update ---------------------------------------------
                case R.id.link_setting_update:
                    replaceFragment(new SettingUpdateFragment());
                    break;

                // Device ---------------------------------------------
                case R.id.link_setting_select:
                    replaceFragment(new DeviceListFragment());
                    break;

                case R.id.volume_control_plus:
                    presenter.adjustVolume(1);
                    break;
                case R.id.volume_control_minus:
                    presenter.adjustVolume(-1);
                    break;
                case R.id.luminance_control_plus:
                    adjustLuminance(1);
                    break;
                case R.id.luminance_control_minus:
                    adjustLuminance(-1);
                    break;
                case R.id.keystone_control_minus:
                    presenter.adjustKeystone(-1);
                    break;
                case R.id.keystone_control_plus:
                    presenter.adjustKeystone(1);
                    break;
                case R.id.keystone_control_init: {
                    OffsetSeekBar.Range range = keystoneBar.getRange();
                    // Midpoint of the keystone range using integer division, written as min plus
                    // half the span. For example, -20..20 gives 0, and 0..5 gives 2, so odd spans
                    // round toward min.
                    int value = range.min + (range.max - range.min) / 2;
                    presenter.applyKeystoneDebounced(value);
                    // Moving the bar from code reports fromUser as false, so the seek listener
                    // does not send the value a second time.
                    keystoneBar.setProgress(keystoneBar.toProgress(value));
                    break;
                }
                case R.id.focus_control_plus:
                    // Focus buttons step by 10. Volume, luminance and keystone buttons step by 1.
                    adjustFocus(10);
                    break;
                case R.id.focus_control_minus:
                    adjustFocus(-10);
                    break;
                case R.id.radio_direction_0:
                    // Direction is only sent when the tapped radio is now checked. A manual
                    // direction and auto rotate exclude each other, so auto rotate is turned off
                    // first, both on screen and on the device.
                    if (direction0Radio.isChecked()) {
                        if (autoRotateCheck.isChecked()) {
                            // Unchecking from code keeps handleCheckChanged from handling this as
                            // a user toggle and sending its own direction sync.
                            autoRotateCheck.setCheckedFromCode(false);
                        }
                        presenter.syncAutoDirection(false, false);
                        presenter.applyDirection(ProjectionDirection.ROTATE_NONE);
                        selectDirection(direction0Radio);
                    }
                    break;
                case R.id.radio_direction_180:
                    if (direction180Radio.isChecked()) {
                        if (autoRotateCheck.isChecked()) {
                            autoRotateCheck.setCheckedFromCode(false);
                        }
                        presenter.syncAutoDirection(false, false);
                        presenter.applyDirection(ProjectionDirection.ROTATE_180);
                        selectDirection(direction180Radio);
                    }
                    break;

                // Screen Quality -------------------------------------------
                case R.id.link_setting_screen_quality:
                    replaceFragment(new PictureQualityFragment());
                    break;

                // Sound --------------------------------------------------
                case R.id.link_setting_sound:
                    replaceFragment(new SoundSettingFragment());
                    break;

                // on standby --------------------------------------------------
                case R.id.link_setting_on_standby:
                    replaceFragment(new SettingOnStandbyFragment());
                    break;

                // poster --------------------------------------------------
                case R.id.link_setting_poster:
                    replaceFragment(new PosterSettingFragment());
                    break;

                // Network --------------------------------------------------
                case R.id.link_setting_network:
                    replaceFragment(new NetworkSettingFragment(), NetworkSettingFragment.TAG);
                    break;

                // Language -------------------------------------------------
                case R.id.link_setting_language:
                    replaceFragment(new LanguageFragment());
                    break;

                // Misc --------------------------------------------------
                case R.id.link_setting_misc:
                    replaceFragment(new ReinitializeFragment());
                    break;

                // Debug --------------------------------------------------
                case R.id.link_debug:
                    replaceFragment(new DebugSettingFragment());
                    break;

                // Notice --------------------------------------------------
                case R.id.link_info_notice:
                    replaceFragment(new NoticeFragment());
                    break;

                // Help --------------------------------------------------
                case R.id.link_info_help:
                    // url is declared in this case and reused by the contact, accessibility and
                    // privacy policy cases. Java scopes it to the whole switch block, so wrapping
                    // this case in braces or moving it below those cases stops them compiling.
                    String url = AppHelper.getHelpGuideUrl(getContextEx());
                    openUrl(url);
                    break;

                // Version ---------------------------------------------
                case R.id.link_info_version:
                    replaceFragment(new VersionFragment());
                    break;

                // App_agreement ---------------------------------------------
                case R.id.link_info_app_agreement: {
                    // The licence agreement screen is selected by the EULA flag. The licence
                    // screen below passes an asset file name instead.
                    Fragment f = new AssetContainerFragment();
                    Bundle args = new Bundle();
                    args.putString("KeyToolBarTitle", getString(R.string.item_app_soft_license_agreement));
                    args.putBoolean("KeyAssetEula", true);
                    f.setArguments(args);
                    replaceFragment(f);
                    break;
                }

                // License --------------------------------------------------
                case R.id.link_info_license: {
                    Fragment f = new AssetContainerFragment();
                    Bundle args = new Bundle();
                    args.putString("KeyToolBarTitle", getString(R.string.setting_item_license));
                    args.putString("KeyAssetFile", "License.txt");
                    f.setArguments(args);
                    replaceFragment(f);
                    break;
                }

                // Contact --------------------------------------------------
                case R.id.link_info_contact:
                    url = AppHelper.getFaqUrl(getContextEx());
                    openUrl(url);
                    break;

                // Accessibility
                case R.id.link_info_accessibility:
                    url = AppHelper.getAccessibilityUrl(getContextEx());
                    openUrl(url);
                    break;

                // Privacy Policy --------------------------------------------------
                case R.id.link_info_privacy_policy:
                    url = AppHelper.getPrivacyPolicyUrl(getContextEx());
                    openUrl(url);
                    break;

                default:
                    break;
            }
        } catch (IllegalAccessException e) { }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created once per fragment instance. The views are rebuilt in each
        // onCreateView, and these callbacks always read the current view fields.
        presenter = new ProjectorSettingsController(getActivity(), new ProjectorSettingsController.ProjectorListener() {
            @Override
            public void onLuminanceChanged(PropertyInt state) {
                Logger.debug(TAG, "brightness " + state.value);
                setBarValue(luminanceBar, state);
            }

            @Override
            public void onAutoFocusChanged(boolean isEnable) {
                Logger.debug(TAG, "auto focus " + isEnable);
                autoFocusCheck.setCheckedFromCode(isEnable);
            }

            @Override
            public void onDirectionChanged(ProjectionDirection projectionDirection) {
            // A null direction is ignored. Only ROTATE_NONE and ROTATE_180 have a radio.
            if (projectionDirection != null) {
                Logger.debug(TAG, "direction " + (projectionDirection == ProjectionDirection.ROTATE_NONE ? 2 : 1));
                switch (projectionDirection) {
                    case ROTATE_NONE:
                        selectDirection(direction0Radio);
                        break;
                    case ROTATE_180:
                        selectDirection(direction180Radio);
                        break;
                }
            }
        }

            @Override
            public void onAutoLuminanceChanged(boolean isEnable) {
                Logger.debug(TAG, "auto brightness " + isEnable);
                autoLuminanceCheck.setCheckedFromCode(isEnable);
            }

            @Override
            public void onVolumeChanged(PropertyInt state) {
                Logger.debug(TAG, "volume " + state.value);
                setBarValue(volumeBar, state);
            }

            @Override
            public void onFocusChanged(PropertyInt state) {
                Logger.debug(TAG, "focus " + state.value);
                setBarValue(focusBar, state);
            }

            @Override
            public void onPictureModeChanged(String title) {
                modeTitle.setText(title);
            }

            @Override
            public void onKeystoneChanged(PropertyInt state) {
                Logger.debug(TAG, "keystone " + state.value);
                setBarValue(keystoneBar, state);
            }

            @Override
            public void onAutoDirectionChanged(boolean isEnable) {
                Logger.debug(TAG, "auto direction " + isEnable);
                autoRotateCheck.setCheckedFromCode(isEnable);
            }

            @Override
            public void onNotifyBleError(BleCommandDefs.BleCommandType commandType, final BleError error) {
                // Results that are not errors are ignored.
                if (!error.isError()) return;

                String caption = commandType != null ? commandType.toString() : "null";
                Logger.debug("onNotifyError", String.format("[%s][%s]", caption, error.toString()));

                // These codes always show their own dialog. Any other code shows at most one
                // generic dialog at a time: bleErrorShown blocks repeats until the dialog's button
                // clears it.
                switch (error.code) {
                    case NOT_ENABLE:
                    case NOT_PAIRED:
                    case NOT_SUPPORTED:
                    case SUSPECT_DEAD_BLE:
                    case ACCESS_DENIED:
                        BleErrorDialogs.showErrorDialogWithCallback(getFragment(), error, commandType);
                        break;
                    default:
                        if (bleErrorShown) {
                            return;
                        }
                        bleErrorShown = true;
                        showBleErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bleErrorShown = false;
                            }
                        });
                        break;
                }
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_title);
        showToolbarUpNavigation(true);
        scrollView = (ScrollView) rootView.findViewById(R.id.settings_root);
        luminanceBar = (OffsetSeekBar) scrollView.findViewById(R.id.luminance_control);
        volumeBar = (OffsetSeekBar) scrollView.findViewById(R.id.volume_control);
        focusBar = (OffsetSeekBar) scrollView.findViewById(R.id.focus_control);
        keystoneBar = (OffsetSeekBar) scrollView.findViewById(R.id.keystone_control);
        autoFocusCheck = bindCheckBox(scrollView, R.id.auto_focus_check, R.id.auto_focus_check_label);
        autoLuminanceCheck = bindCheckBox(scrollView, R.id.auto_luminance_check, R.id.auto_luminance_check_label);
        autoRotateCheck = bindCheckBox(scrollView, R.id.auto_rotate_check, R.id.auto_rotate_check_label);
        ((HoldDownButton) scrollView.findViewById(R.id.volume_control_minus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.volume_control_plus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.luminance_control_minus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.luminance_control_plus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.focus_control_minus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.focus_control_plus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.keystone_control_minus)).setOnClickListener(this);
        ((HoldDownButton) scrollView.findViewById(R.id.keystone_control_plus)).setOnClickListener(this);
        rootView.findViewById(R.id.keystone_control_init).setOnClickListener(this);
        direction0Radio = (ProgrammaticRadioButton) scrollView.findViewById(R.id.radio_direction_0);
        direction180Radio = (ProgrammaticRadioButton) scrollView.findViewById(R.id.radio_direction_180);
        direction0Radio.setOnClickListener(this);
        direction180Radio.setOnClickListener(this);
        directionRadios = new ProgrammaticRadioButton[]{direction0Radio, direction180Radio};
        rootView.findViewById(R.id.link_setting_select).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_on_standby).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_poster).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_screen_quality).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_sound).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_network).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_language).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_update).setOnClickListener(this);
        rootView.findViewById(R.id.link_setting_misc).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_notice).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_help).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_version).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_app_agreement).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_license).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_contact).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_accessibility).setOnClickListener(this);
        rootView.findViewById(R.id.link_info_privacy_policy).setOnClickListener(this);

        TextView link = ((TextView)rootView.findViewById(R.id.link_setting_select));
        link.setText(getString(R.string.setting_item_device, getString(R.string.name_product)));
        updateBadge = rootView.findViewById(R.id.badge_update);
        noticeBadge      = rootView.findViewById(R.id.badge_notice);
        noticeCount      = (TextView)rootView.findViewById(R.id.count_notice);

        modeTitle = (TextView)rootView.findViewById(R.id.title_screen_current_mode);

        // The debug entry is always hidden
        final View linkDebug = rootView.findViewById(R.id.link_debug);
        // The click listener is cleared as well as the view hidden, so the debug case in onClick
        // cannot be reached from this screen.
        linkDebug.setVisibility(View.GONE);
        linkDebug.setOnClickListener(null);

        // Records the back stack size before this screen pushes any child screen. onDestroyView
        // compares against it: a smaller count means this screen itself was popped, so the saved
        // scroll position is reset to 0. An equal or larger count means a child was pushed, so the
        // position is kept for the return trip.
        backStackCount = getFragmentManager().getBackStackEntryCount();
        scrollView.scrollTo(0, scrollPosition);
        try {
            String label = MessageFormatter.format(getContextEx(), R.string.setting_item_language, AppHelper.getProductName(getContextEx()));
            link = (TextView) rootView.findViewById(R.id.link_setting_language);
            link.setText(label);
        } catch (IllegalAccessException e) { }

        // Accessibility
        View accessibilityLink = rootView.findViewById(R.id.link_info_accessibility);
        accessibilityLink.setOnClickListener(this);
        Region region = Prefs.getRegion(getActivity());
        // The listener is still attached while hidden. The link is hidden when the region has
        // logging enabled or the region is unknown.
        if (region.isLogEnable() || region == Region.Unknown) accessibilityLink.setVisibility(View.GONE);

        // The toast with the screen title only appears below API level 28.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P ) {
            ToastHelper.announce(getContext(), getString(R.string.setting_title));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // バックスタックが追加されていない場合は、位置を初期化する
        scrollPosition = getFragmentManager().getBackStackEntryCount() < backStackCount ? 0 : scrollView.getScrollY();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume re-reads the projector status, then all settings.
        presenter.syncProjectorStatus();
        presenter.syncAllSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Polling runs only between onStart and onStop, where it is stopped.
        presenter.startPolling();
        try {
            // On start the badge is set directly with no animation. Only refresh animates it.
            updateBadge.setVisibility(UpdateCache.hasUpdate(getContextEx()) ? View.VISIBLE : View.GONE);
            AppGlobals appGlobals = (AppGlobals)getActivityEx().getApplication();
            int count = appGlobals.getPageCount();
            // A count of 0 hides the badge and leaves the old count text in place, hidden.
            noticeBadge.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
            if (count != 0) {
                noticeCount.setText(String.valueOf(count));
            }
        } catch (IllegalAccessException e) { }

        // Listeners are attached on every start. Each setter replaces the bar's single listener,
        // so repeated starts do not stack handlers.
        SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Values set through setBarValue arrive with fromUser false and are not sent back
                // to the device.
                if (!fromUser) return;
                OffsetSeekBar osb = (OffsetSeekBar)seekBar;
                // The bar's raw progress is converted into the property's own range before it is
                // sent.
                progress = osb.toRangeValue(osb.getProgress());
                switch (seekBar.getId()) {
                    case R.id.luminance_control:
                        presenter.applyLuminanceDebounced(progress);
                        break;
                    case R.id.keystone_control:
                        presenter.applyKeystoneDebounced(progress);
                        break;
                    case R.id.volume_control:
                        presenter.applyVolumeDebounced(progress);
                        break;
                    case R.id.focus_control:
                        presenter.applyFocusDebounced(progress);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging luminance or focus turns its auto mode off once, when the drag starts,
                // not on every progress step. Volume and keystone have no auto mode.
                switch (seekBar.getId()) {
                    case R.id.luminance_control:
                        if (autoLuminanceCheck.isChecked()) {
                            autoLuminanceCheck.setCheckedFromCode(false);
                        }
                        presenter.syncAutoLuminance(false, false);
                        break;
                    case R.id.focus_control:
                        if (autoFocusCheck.isChecked()) {
                            autoFocusCheck.setCheckedFromCode(false);
                        }
                        presenter.syncAutoFocus(false, false);
                        break;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };

        luminanceBar.setOnSeekBarChangeListener(seekBarChangeListener);
        volumeBar.setOnSeekBarChangeListener(seekBarChangeListener);
        focusBar.setOnSeekBarChangeListener(seekBarChangeListener);
        keystoneBar.setOnSeekBarChangeListener(seekBarChangeListener);

        OffsetSeekBar.OnAccessibilityKeyListener listener = new OffsetSeekBar.OnAccessibilityKeyListener() {
            @Override
            public void onKey(OffsetSeekBar seekBar, int action) {
                // Any action other than forward or backward leaves the step at 0, and that still
                // reaches the adjust call below. For luminance and focus this also turns the auto
                // mode off.
                int progress = 0;
                switch (action) {
                    case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD: // 前進するキーが押された
                        progress = seekBar.getKeyProgressIncrement();
                        break;
                    case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD: // 後退するキーが押された
                        progress = seekBar.getKeyProgressIncrement() * -1;
                        break;
                }
                switch (seekBar.getId()) {
                    case R.id.luminance_control:
                        adjustLuminance(progress);
                        break;
                    case R.id.keystone_control:
                        presenter.adjustKeystone(progress);
                        break;
                    case R.id.volume_control:
                        presenter.adjustVolume(progress);
                        break;
                    case R.id.focus_control:
                        adjustFocus(progress);
                        break;
                }
            }
        };
        luminanceBar.setOnAccessibilityKeyListener(listener);
        volumeBar.setOnAccessibilityKeyListener(listener);
        focusBar.setOnAccessibilityKeyListener(listener);
        keystoneBar.setOnAccessibilityKeyListener(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guards the presenter, which is only created in onCreate.
        if (presenter != null) {
            presenter.stopPolling();
        }
    }

    @Override
    public void showNotice() {
        try {
            if (noticeBadge.getVisibility() != View.VISIBLE) {
                ViewUtil.fadeIn(noticeBadge, 789L);
            }
            AppGlobals appGlobals = (AppGlobals)getActivityEx().getApplication();
            int count = appGlobals.getPageCount();
            noticeCount.setText(String.valueOf(count));
        } catch (IllegalAccessException e) { }
    }
}
