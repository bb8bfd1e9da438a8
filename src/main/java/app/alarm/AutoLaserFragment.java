/*
 * Shows and edits the automatic on/off settings of the connected device. Three switches are
 * combined into one AutoSleep value, which is sent whenever the user flips any of them. Two rows
 * show the on and off alarm times and open AlarmTimeFragment to edit them. onCreateView wires the
 * views, registers with AlarmTimerRegistry and shows the alarms saved in AlarmPrefs. Each onResume
 * then asks for the current AutoSleep and starts a background load that tries the registry, then
 * the device, then prefs. Later alarm changes arrive through the registry callbacks and are drawn
 * on the UI thread.
 */
package app.alarm;

import app.ble.BleCommandDefs.BleCommandType;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.alarm.AlarmTimeFragment.AlarmSetting;
import app.ble.BaseFragment;
import app.ble.BleAccess;
import app.util.AppHelper;
import app.util.DeviceAddressStore;
import app.util.DeviceTimeSync;
import app.util.MessageFormatter;
import app.util.ToastHelper;

import java.io.IOException;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.AutoSleep;
import jp.co.draratro.ts.lspxsdk.ble.model.Region;
import jp.co.draratro.ts.lspxsdk.models.SettingsAlarm;

public class AutoLaserFragment extends BaseFragment
        implements View.OnClickListener, CheckedChangeListener, AlarmTimerRegistry.AlarmListener {

    private static final String TAG = "a0.d";

    /**
     * Bound in onCreateView; applyAutoSleep reads its checked state as the inactivity part of
     * AutoSleep.
     */
    private SwitchFromUser suspendSwitch;
    SwitchFromUser onByDeviceSwitch;
    SwitchFromUser offByDeviceSwitch;
    TextView onTimeText;
    TextView offTimeText;

    /**
     * Non-null while a background alarm load runs. loadAlarms returns early when it is set, so
     * only one load runs at a time; the thread clears it in its finally block.
     */
    private Thread loadThread;
    /**
     * Created on first use by getController and reused for every later device read.
     */
    DeviceController controller = null;
    /**
     * Last AutoSleep that onAutoSleepChanged applied to the switches.
     */
    AutoSleep autoSleep;
    /**
     * Current on and off alarms. They are written by onCreateView, the load thread and the
     * registry callbacks, and read by openAlarmTimeDialog for its defaults.
     */
    AlarmSetting onAlarm;
    AlarmSetting offAlarm;

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    /**
     * Connects lazily using the stored device address. If connect throws, the exception propagates
     * and the field stays null, so the next call tries again.
     */
    private DeviceController getController() throws IOException, IllegalAccessException {
        if (controller == null) {
            String address = DeviceAddressStore.getDeviceAddress(getContextEx());
            controller = DeviceController.connect(address);
        }
        return controller;
    }

    /**
     * Reads the device's current ON or OFF alarm. A null result returns null without touching
     * prefs. A real alarm is converted and cached in AlarmPrefs, so the prefs fallback and the
     * next onCreateView show it.
     */
    private AlarmSetting loadAlarmFromDevice(boolean isTimeOn) throws IOException, IllegalAccessException {
        DeviceController controller = getController();
        SettingsAlarm alarm = isTimeOn ? controller.getCurrentONAlarm() : controller.getCurrentOFFAlarm();
        if (alarm == null) return null;
        AlarmSetting setting = AlarmSetting.fromAlarm(alarm);
        if (isTimeOn) {
            AlarmPrefs.saveOnTimer(getContextEx(), setting);
        } else {
            AlarmPrefs.saveOffTimer(getContextEx(), setting);
        }
        return setting;
    }

    /**
     * Passes the current alarm to AlarmTimeFragment as defaults. With no alarm, it passes
     * DEFAULT_ON false and hour and minute -1. An enabled 7:30 alarm gives true, 7 and 30.
     */
    private void openAlarmTimeDialog(boolean isTimeOn) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("KEY_TIME_OF", isTimeOn);
        AlarmSetting t = isTimeOn ? onAlarm : offAlarm;
        arguments.putBoolean("KEY_DEFAULT_ON", t != null && t.isEnabled());
        arguments.putInt("KEY_DEFAULT_HOUR", t != null ? t.getHour() : -1);
        arguments.putInt("KEY_DEFAULT_MINUTE", t != null ? t.getMinute() : -1);
        Fragment fragment = new AlarmTimeFragment();
        fragment.setArguments(arguments);
        replaceFragment(fragment);
    }

    /**
     * Stores the new setting on the calling thread, then posts only the text update to the UI
     * thread. If getActivityEx throws, the field is still updated but nothing is redrawn.
     */
    private void updateAlarm(boolean isTimeOn, AlarmSetting setting) {
        try {
            if (isTimeOn) {
                onAlarm = setting;
            } else {
                offAlarm = setting;
            }
            getActivityEx().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayAlarm(isTimeOn ? onTimeText : offTimeText, setting);
                }
            });
        } catch (IllegalAccessException e) {
            // Ignore
        }
    }

    @Override
    public void onClick(View view) {
        // An id outside the five rows leaves targetSwitch null and isShowTime false, so the tap
        // does nothing.
        SwitchFromUser targetSwitch = null;
        boolean isShowTime = false;
        boolean isTimeOn = false;
        switch (view.getId()) {
            case R.id.layout_auto_laser_suspend:
                targetSwitch = suspendSwitch;
                break;
            case R.id.layout_auto_laser_on_time:
                isShowTime = true;
                isTimeOn = true;
                break;
            case R.id.layout_auto_laser_off_time:
                isShowTime = true;
                isTimeOn = false;
                break;
            case R.id.layout_auto_laser_on_by_device:
                targetSwitch = onByDeviceSwitch;
                break;
            case R.id.layout_auto_laser_off_by_device:
                targetSwitch = offByDeviceSwitch;
                break;
        }
        if (isShowTime) {
            openAlarmTimeDialog(isTimeOn);
        } else {
            if (targetSwitch != null) {
                // A tap on a switch row flips that row's switch, so the whole row acts like the
                // switch.
                targetSwitch.setChecked(!targetSwitch.isChecked());
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked, boolean fromUser) {
        // Continues only when fromUser is true. Any of the three switches then sends the
        // full combined setting.
        if (!fromUser) return;
        switch (compoundButton.getId()) {
            case R.id.switch_auto_laser_suspend:
            case R.id.switch_auto_laser_on_by_device:
            case R.id.switch_auto_laser_off_by_device:
                applyAutoSleep();
                break;
        }
    }

    /**
     * Builds the AutoSleep to send from all three switches, not just the one that changed. The
     * suspend switch maps to AutoOff or None for the activity part. The two device switches map to
     * AutoOffOn when both are on, AutoOn or AutoOff when only one is on, and None when neither is
     * on. For example, on checked and off unchecked gives proximity AutoOn.
     */
    private void applyAutoSleep() {
        AutoSleep.Status activitySetting = suspendSwitch.isChecked() ? AutoSleep.Status.AutoOff : AutoSleep.Status.None;
        AutoSleep.Status proximitySetting;
        boolean on = onByDeviceSwitch.isChecked();
        boolean off = offByDeviceSwitch.isChecked();
        if (on && off) {
            proximitySetting = AutoSleep.Status.AutoOffOn;
        } else if (on) {
            proximitySetting = AutoSleep.Status.AutoOn;
        } else if (off) {
            proximitySetting = AutoSleep.Status.AutoOff;
        } else {
            proximitySetting = AutoSleep.Status.None;
        }
        // The third AutoSleep status is always None from this screen.
        AutoSleep autoSleep = new AutoSleep(proximitySetting, activitySetting, AutoSleep.Status.None);
        setAutoSleep(autoSleep);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity is captured on the calling thread so the time sync uses the activity that
        // was present at creation.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Syncs the local time to the device off the UI thread each time the fragment is
                // created.
                DeviceTimeSync.syncLocalTime(activity, true);
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_screen_auto_laser, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.setting_item_auto_on_off_setting);
        showToolbarUpNavigation(true);

        // If the region lookup throws, Unknown remains, and the non-Japan texts below are used.
        Region region = Region.Unknown;
        try {
            region = AppHelper.getRegion3(getContextEx());
        } catch (IllegalAccessException ex) {
            // ignore
        }

        TextView activityInfoText = view.findViewById(R.id.text_auto_laser_suspend_info);
        // Japan has its own wording for the inactivity auto-off note; both variants insert the
        // poster title string.
        activityInfoText.setText(
                region == Region.Japan ? String.format(getString(R.string.setting_info_auto_off_inact_jp), getString(R.string.poster_title)) :
                        String.format(getString(R.string.setting_info_auto_off_inact), getString(R.string.poster_title)));

        TextView proximityInfoOnText = view.findViewById(R.id.text_auto_on_by_device_info);
        proximityInfoOnText.setText(String.format(getString(R.string.setting_info_auto_on_detect), getString(R.string.name_product)));

        // A formatting failure is only logged, and the view keeps whatever text the layout gives
        // it.
        try {
            TextView offByDeviceInfoTextView = view.findViewById(R.id.text_auto_off_by_device_info_01);
            offByDeviceInfoTextView.setText(MessageFormatter.format(getContextEx(),R.string.setting_item_auto_off_detect,getString(R.string.name_product)));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        TextView proximityInfoOffText = view.findViewById(R.id.text_auto_off_by_device_info);
        proximityInfoOffText.setText(
                region == Region.Japan ? String.format(getString(R.string.setting_info_auto_off_detect_jp), getString(R.string.name_product)) :
                        String.format(getString(R.string.setting_info_auto_off_detect), getString(R.string.name_product)));

        onTimeText = view.findViewById(R.id.text_auto_laser_on_time);
        offTimeText = view.findViewById(R.id.text_auto_laser_off_time);

        suspendSwitch = view.findViewById(R.id.switch_auto_laser_suspend);
        suspendSwitch.setOnCheckedChangeListener(this);

        onByDeviceSwitch = view.findViewById(R.id.switch_auto_laser_on_by_device);
        onByDeviceSwitch.setOnCheckedChangeListener(this);

        offByDeviceSwitch = view.findViewById(R.id.switch_auto_laser_off_by_device);
        offByDeviceSwitch.setOnCheckedChangeListener(this);

        view.findViewById(R.id.layout_auto_laser_suspend).setOnClickListener(this);
        view.findViewById(R.id.layout_auto_laser_on_time).setOnClickListener(this);
        view.findViewById(R.id.layout_auto_laser_off_time).setOnClickListener(this);
        view.findViewById(R.id.layout_auto_laser_on_by_device).setOnClickListener(this);
        view.findViewById(R.id.layout_auto_laser_off_by_device).setOnClickListener(this);

        // Registered here and removed in onDestroyView, so timer callbacks arrive only while the
        // views exist.
        AlarmTimerRegistry.addListener(this);
        // Shows the alarms saved in prefs at once, before the background load in onResume
        // refreshes them. displayAlarm skips a null alarm.
        try {
            AlarmSetting onAlarm = AlarmPrefs.getOnTimer(getContextEx());
            this.onAlarm = onAlarm;
            displayAlarm(onTimeText, onAlarm);
            AlarmSetting offAlarm = AlarmPrefs.getOffTimer(getContextEx());
            this.offAlarm = offAlarm;
            displayAlarm(offTimeText, offAlarm);
        } catch (IllegalAccessException ex) {
            // ignore
        }

        // Below API 28 the screen title is announced through ToastHelper.
        if (Build.VERSION.SDK_INT < 28) {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_auto_on_off_setting));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from AlarmTimeFragment re-reads both AutoSleep and
        // the alarms.
        requestAutoSleep();
        loadAlarms();
    }


    @Override
    protected void onAutoSleepChanged(AutoSleep autoSleep, boolean isCachedResult, boolean fromDevice) {
        super.onAutoSleepChanged(autoSleep, isCachedResult, fromDevice);
        try {
            BleAccess.updateService(getContextEx());
        } catch (IllegalAccessException ex) {
            // ignore
        }
        if (isCachedResult || fromDevice) return;
        this.autoSleep = autoSleep;
        suspendSwitch.setCheckedFromCode(autoSleep.activity.isAutoOff());
        onByDeviceSwitch.setCheckedFromCode(autoSleep.proximity.isAutoOn());
        offByDeviceSwitch.setCheckedFromCode(autoSleep.proximity.isAutoOff());
    }

    /**
     * For each alarm, it tries the registry first, then the device, then prefs. An IOException
     * while loading the on alarm is caught on its own, so the off alarm still loads. An
     * IOException during the off alarm, or an IllegalAccessException anywhere, ends the load.
     */
    private void loadAlarms() {
        if (loadThread != null) {
            return;
        }
        loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        onAlarm = AlarmTimerRegistry.getTimer(true);
                        if (onAlarm == null) {
                            onAlarm = loadAlarmFromDevice(true);
                        }
                        if (onAlarm == null) {
                            onAlarm = AlarmPrefs.getOnTimer(getContextEx());
                        }
                        getActivityEx().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                displayAlarm(onTimeText, onAlarm);
                            }
                        });
                    } catch (IOException e) {
                        // ignore
                    }
                    offAlarm = AlarmTimerRegistry.getTimer(false);
                    if (offAlarm == null) {
                        offAlarm = loadAlarmFromDevice(false);
                    }
                    if (offAlarm == null) {
                        offAlarm = AlarmPrefs.getOffTimer(getContextEx());
                    }
                    getActivityEx().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayAlarm(offTimeText, offAlarm);
                        }
                    });
                } catch (IOException | IllegalAccessException e) {
                    // ignore
                } finally {
                    // Cleared even when the load fails, so the next onResume can start a new load.
                    loadThread = null;
                }
            }
        });
        loadThread.start();
    }

    /**
     * A null setting leaves the text unchanged. The time is shown only when it is both set and
     * enabled; otherwise the off string is shown.
     */
    private void displayAlarm(TextView textView, AlarmSetting setting) {
        if (setting == null) return;
        try {
            textView.setText(setting.isTimeSet() && setting.isEnabled() ?
                    setting.toTimeString() : getContextEx().getString(R.string.setting_info_off));
        } catch (IllegalAccessException ex) {
            // ignore
        }
    }

    /**
     * Both changed and cleared timers go through updateAlarm, which stores the setting and redraws
     * its row.
     */
    @Override
    public void onTimerChanged(boolean isTimeOn, AlarmSetting setting) {
        updateAlarm(isTimeOn, setting);
    }

    @Override
    public void onTimerCleared(boolean isTimeOn, AlarmSetting setting) {
        updateAlarm(isTimeOn, setting);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AlarmTimerRegistry.removeListener(this);
    }

    /**
     * Adds no handling of its own and passes every BLE error to BaseFragment.
     */
    @Override
    protected boolean handleBleError(BleCommandType cmd, BleError error) {
        return super.handleBleError(cmd, error);
    }
}
