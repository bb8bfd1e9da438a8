/*
 * Edits one of the device's two daily alarms, the auto-on or the auto-off one chosen by the
 * "KEY_TIME_OF" argument, through a switch and a 24-hour time picker. readArguments decides the
 * first value shown: valid defaults from the arguments, or else the stored value from AlarmPrefs
 * followed by a background load from the device. A user toggle or a finished pick edits the shared
 * setting and calls startSaveThread, whose loop keeps sending the latest copy to the device and
 * prefs while changePending is set. savedSetting holds the last confirmed value, used to restore
 * the view after error dialogs, and saves are ignored while a load is running.
 */
package app.alarm;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.ble.BaseFragment;
import app.log.Logger;
import app.util.DeviceAddressStore;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;
import device.state.WirelessDisplayState;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;
import jp.co.draratro.ts.lspxp1.util.view.TimePickerFixed;
import jp.co.draratro.ts.lspxsdk.DeviceController;
import jp.co.draratro.ts.lspxsdk.models.SettingsAlarm;

public class AlarmTimeFragment extends BaseFragment implements TimePicker.OnTimeChangedListener, TimePickerFixed.OnTimeStartPickListener, TimePickerFixed.OnTimeFixedListener, CheckedChangeListener, AlarmTimerRegistry.AlarmListener {
    private static final String TAG = "a0.e";

    /**
     * Shown while a load or save runs and hidden again by showSaveComplete or
     * ProjectorNotFoundTask; it has package access so that task can reach it.
     */
    ProgressOverlay loadingOverlay;
    /**
     * Last value confirmed by prefs, the device or a finished save; dialogs restore the view from
     * it, and ErrorDialogClickListener reads it directly.
     */
    AlarmSetting savedSetting = null;

    /**
     * Connected lazily by getController and then reused by the load and save threads.
     */
    private DeviceController controller = null;
    private SwitchFromUser alarmSwitch;
    private TimePickerFixed timePicker;
    private TextView titleView;
    /**
     * Working copy edited on the UI thread and cloned by the save thread on each pass.
     */
    private AlarmSetting setting = new AlarmSetting();
    /**
     * Set by every save request; the save loop runs another pass while it is true, so an edit made
     * during a device call is still sent.
     */
    private boolean changePending = false;
    /**
     * Non-null while a save thread owns the loop; a request that finds it set only raises
     * changePending.
     */
    private Thread saveThread = null;
    /**
     * Non-null while a device load runs; startLoadThread and startSaveThread both return early
     * while it is set.
     */
    private Thread loadThread = null;
    private RelativeLayout autoTimeLayout;
    /**
     * Chooses between the on and off alarm for every device call, prefs access and registry
     * callback filter.
     */
    private boolean isOnAlarm;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // readArguments writes to titleView and autoTimeLayout, so it must run after onCreateView
        // has looked them up.
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_screen_timepicker, container, false);
        setToolBar(view.findViewById(R.id.toolbar));
        setToolbarTitle(R.string.setting_item_auto_on_off_setting);
        showToolbarUpNavigation(true);

        this.loadingOverlay = ProgressOverlay.attach(getActivity(), view);

        this.autoTimeLayout = view.findViewById(R.id.auto_time_laser_picker);

        this.titleView = view.findViewById(R.id.title_auto_laser_picker);
        this.alarmSwitch = view.findViewById(R.id.switch_auto_laser_picker);
        this.alarmSwitch.setOnCheckedChangeListener(this);
        this.timePicker = view.findViewById(R.id.picker_auto_laser);
        this.timePicker.setIs24HourView(Boolean.TRUE);
        this.timePicker.setTime(new TimePickerFixed.TimeOfDay(60));
        ((TimePickerFixed) this.timePicker).setOnTimeStartPickListener(this);
        this.timePicker.setOnTimeChangedListener(this);
        // onTimeFixed, not onTimeChanged, is the callback that starts a save for a new time.
        this.timePicker.setFixedListenerWithDelay(this, 1234L);
        // Paired with removeListener in onDestroyView, so registry updates reach this fragment
        // only while its views exist.
        AlarmTimerRegistry.addListener(this);
        // Makes the whole row act as the switch's touch target by flipping its checked state.
        view.findViewById(R.id.container_switch_auto_laser_picker).setOnClickListener(v -> alarmSwitch.setChecked(alarmSwitch.isChecked() ? false : true));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AlarmTimerRegistry.removeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("[TimePicker] pause");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Posts to the UI thread because load and save threads call it; if the fragment is detached,
     * getActivityEx throws and nothing is shown.
     */
    private void showSaveComplete() {
        try {
            final FragmentActivity activity = getActivityEx();
            activity.runOnUiThread(() -> {
                loadingOverlay.fadeOut();
                // The screen may be left before this runs; the text comes from the activity.
                ToastHelper.announce(getContext(), activity.getString(R.string.dialog_title_complete));
            });
        } catch (IllegalAccessException localIllegalAccessException) {
        }
    }

    /**
     * The save thread passes refresh true and retry false, so the dialog's button puts the view
     * back to savedSetting without sending again.
     */
    private void showProjectorError(boolean refresh, boolean retry) {
        try {
            getActivityEx().runOnUiThread(new ProjectorNotFoundTask(this, refresh, retry));
        } catch (IllegalAccessException localIllegalAccessException) {
        }
    }

    /**
     * If connect throws, controller stays null and the next call tries again; an IOException
     * reaches the load or save thread that asked.
     */
    private DeviceController getController() throws IOException, IllegalAccessException {
        if (this.controller == null) {
            this.controller = DeviceController.connect(DeviceAddressStore.getDeviceAddress(getContextEx()));
        }
        return this.controller;
    }

    //在设备上加载设置
    private AlarmSetting loadSetting(boolean on) throws IOException, IllegalAccessException {
        DeviceController localController = getController();
        SettingsAlarm localSettingsAlarm;

        //获取当前闹钟
        if (on) {
            localSettingsAlarm = localController.getCurrentONAlarm();
        } else {
            localSettingsAlarm = localController.getCurrentOFFAlarm();
        }

        //如果闹钟为空，载入已保存的闹钟
        //否则，读取设备上的闹铃并返回alarmSetting并保存
        if (localSettingsAlarm == null) {
            if (on) {
                return AlarmPrefs.getOnTimer(getContextEx());
            }
            return AlarmPrefs.getOffTimer(getContextEx());
        }
        // A device alarm always becomes an enabled setting; for example a device time "07:30"
        // gives enabled, hour 7, minute 30, and is written to prefs so the next screen opens with
        // it.
        AlarmSetting localAlarmSetting = AlarmSetting.fromAlarm(localSettingsAlarm);
        if (on) {
            AlarmPrefs.saveOnTimer(getContextEx(), localAlarmSetting);
        } else {
            AlarmPrefs.saveOffTimer(getContextEx(), localAlarmSetting);
        }
        return localAlarmSetting;
    }

    /**
     * At most one load runs: a second call while loadThread is set does nothing. After a load, the
     * view is refreshed on the UI thread from savedSetting.
     */
    private void startLoadThread() {
        if (this.loadThread != null) {
            return;
        }
        this.loadingOverlay.fadeIn();
        ToastHelper.announce(getContext(), this.getString(R.string.accessibility_common_processing));
        this.loadThread = new Thread(new Runnable() {
            public void run() {
                try {
                    // On IOException, setting and savedSetting keep the stored values already
                    // shown by readArguments, and that copy is shown again below.
                    AlarmTimeFragment.this.setting = AlarmTimeFragment.this.loadSetting(AlarmTimeFragment.this.isOnAlarm);
                    AlarmTimeFragment.this.savedSetting = AlarmTimeFragment.this.setting.clone();
                } catch (IOException localIOException) {
                } catch (IllegalAccessException localIllegalAccessException) {
                    // A detached fragment returns after the finally block, so no view refresh is
                    // posted.
                    return;
                } finally {
                    // Cleared in finally so that saves, which are skipped while a load is set,
                    // work again whatever the outcome.
                    AlarmTimeFragment.this.loadThread = null;
                    AlarmTimeFragment.this.showSaveComplete();
                }
                try {
                    AlarmTimeFragment.this.getActivityEx().runOnUiThread(new Runnable() {
                        public void run() {
                            AlarmTimeFragment.this.updateView(AlarmTimeFragment.this.savedSetting);
                        }
                    });
                    return;
                } catch (IllegalAccessException localIllegalAccessException) {
                }
            }
        });
        this.loadThread.start();
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            //读取是自动开机还是自动关机
            this.isOnAlarm = args.getBoolean("KEY_TIME_OF");
            //根据不同按钮(自动开机/关机)，显示不同的标题以及通知用户的文字
            if (this.isOnAlarm) {
                this.titleView.setText(R.string.setting_item_auto_on_at_time);
                // setAccessibilityPaneTitle exists only from API 28, so older versions announce
                // the title through ToastHelper instead.
                if (Build.VERSION.SDK_INT >= 28) {
                    autoTimeLayout.setAccessibilityPaneTitle(this.getString(R.string.setting_item_auto_on_at_time));
                } else if (Build.VERSION.SDK_INT < 28) {
                    ToastHelper.announce(getContext(), getString(R.string.setting_item_auto_on_at_time));
                }
            } else {
                this.titleView.setText(R.string.setting_item_auto_off_at_time);
                if (Build.VERSION.SDK_INT >= 28) {
                    autoTimeLayout.setAccessibilityPaneTitle(this.getString(R.string.setting_item_auto_off_at_time));
                } else if (Build.VERSION.SDK_INT < 28) {
                    ToastHelper.announce(getContext(), getString(R.string.setting_item_auto_off_at_time));
                }

            }

            // Bundle.getInt gives 0 for a missing key, so absent hour and minute read as 00:00,
            // which counts as a set time; a default such as hour 25 does not, and takes the
            // prefs-and-load path below.
            this.setting = new AlarmSetting(args.getBoolean("KEY_DEFAULT_ON"), args.getInt("KEY_DEFAULT_HOUR"), args.getInt("KEY_DEFAULT_MINUTE"));
            if (!this.setting.isTimeSet()) {
                //没有有效的默认时间时，先显示已保存的设置，再从设备读取
                try {
                    AlarmSetting stored;
                    if (this.isOnAlarm) {
                        stored = AlarmPrefs.getOnTimer(getContextEx());
                    } else {
                        stored = AlarmPrefs.getOffTimer(getContextEx());
                    }
                    this.setting = stored;
                    // Prefs may have nothing stored, and then an empty setting (disabled, hour and
                    // minute -1) is used.
                    if (stored == null) {
                        this.setting = new AlarmSetting();
                    }
                    // The stored copy is shown at once while the device load runs, and
                    // savedSetting matches it so dialogs can restore it.
                    updateView(this.savedSetting = this.setting.clone());
                } catch (IllegalAccessException localIllegalAccessException) {
                }
                startLoadThread();
                return;
            }
        }
        // Also reached when there are no arguments, and then the empty default setting is shown:
        // switch off, picker unchanged.
        updateView(this.savedSetting = this.setting.clone());
    }


    /**
     * Shares the fragment lock with startSaveThread, so a request either sets changePending before
     * this check and gets another pass, or finds saveThread already null and starts a new thread.
     */
    private synchronized boolean continueOrFinishSave() {
        if (this.changePending) {
            return true;
        }
        this.saveThread = null;
        return false;
    }

    /**
     * Called from the switch, picker and dialog retry handlers; it does nothing while a load is
     * running.
     */
    void startSaveThread() {
        if (this.loadThread != null) {
            return;
        }
        synchronized (this) {
            // The flag is raised before saveThread is checked, so a running loop always sees this
            // request on its next check.
            this.changePending = true;
            if (this.saveThread != null) {
                return;
            }
        }
        this.saveThread = new Thread(new Runnable() {
            public void run() {
                try {
                    AlarmSetting setting;
                    // Several edits made during one device round trip collapse into a single extra
                    // pass that sends the newest values.
                    while (AlarmTimeFragment.this.continueOrFinishSave()) {
                        AlarmTimeFragment.this.changePending = false;
                        try {
                            AlarmTimeFragment.this.changePending = false;
                            // A snapshot, so the device call and the log work on fixed values
                            // while the UI thread keeps editing setting.
                            setting = AlarmTimeFragment.this.setting.clone();

                            Logger.debug(TAG, String.format("[%sTimer] start %s", new Object[]{AlarmTimeFragment.this.isOnAlarm ? "On" : "Off", setting.toTimeString()}));
                            // setTimer before the device work and clearTimer in the finally block
                            // bracket each pass in AlarmTimerRegistry.
                            AlarmTimerRegistry.setTimer(AlarmTimeFragment.this.isOnAlarm, setting);
                            // saveSetting first reloads device state into savedSetting, then
                            // pushes; the pushed value, cloned, becomes the new savedSetting.
                            AlarmTimeFragment.this.savedSetting = AlarmTimeFragment.this.saveSetting(setting).clone();

                        } catch (IllegalAccessException e) {
                            Logger.debug(TAG, "failed [already detached]");
                            AlarmTimeFragment.this.changePending = false;
                            return;
                        } catch (IOException e) {
                            Logger.debug(TAG, "failed [io exception]");
                            // The error dialog puts the view back to savedSetting; the loop then
                            // ends and changes made meanwhile are not sent.
                            AlarmTimeFragment.this.showProjectorError(true, false);
                            AlarmTimeFragment.this.changePending = false;
                            return;
                        } finally {
                            if (AlarmTimeFragment.this.savedSetting != null) {
                                AlarmTimerRegistry.clearTimer(AlarmTimeFragment.this.isOnAlarm, AlarmTimeFragment.this.savedSetting);
                                Logger.debug(TAG, String.format("[%sTimer] end %s", new Object[]{AlarmTimeFragment.this.isOnAlarm ? "On" : "Off", AlarmTimeFragment.this.savedSetting.toTimeString()}));
                            }
                        }
                    }
                } finally {
                    // A newer save thread may have started after continueOrFinishSave cleared the
                    // field, so only this thread's own reference is cleared.
                    synchronized (AlarmTimeFragment.this) {
                        if (AlarmTimeFragment.this.saveThread == Thread.currentThread()) {
                            AlarmTimeFragment.this.saveThread = null;
                        }
                    }
                    // Runs on every exit, failures included, so the overlay is always hidden.
                    AlarmTimeFragment.this.showSaveComplete();
                }
            }
        });
        this.saveThread.start();
    }

    /**
     * A null argument, possible when prefs hold nothing, leaves the view unchanged. Out-of-range
     * hour or minute leaves the picker as it is. setting becomes a copy, so later edits never
     * change the caller's object, such as savedSetting.
     */
    final void updateView(AlarmSetting setting) {
        if (setting == null) {
            return;
        }
        this.alarmSwitch.setCheckedFromCode(setting.isEnabled());
        if (setting.isHourValid()) {
            this.timePicker.setCurrentHourOnCode(setting.getHour());
        }
        if (setting.isMinuteValid()) {
            this.timePicker.setCurrentMinuteOnCode(setting.getMinute());
        }
        this.setting = setting.clone();
    }


    //将设置上传至设备
    private AlarmSetting saveSetting(AlarmSetting setting) throws IOException, IllegalAccessException {
        //加载设置
        AlarmSetting local = loadSetting(this.isOnAlarm);
        if (local != null) {
            savedSetting = local;
        }
        //上传到设备
        pushToDevice(setting);
        return setting;
    }

    /**
     * An enabled setting sets the alarm time; a disabled one deletes that kind of alarm. Prefs are
     * written only after the device call returns without an IOException. Returns null when the
     * fragment is detached.
     */
    private AlarmSetting pushToDevice(AlarmSetting setting) throws IOException {
        try {
            DeviceController localController = getController();
            if (this.isOnAlarm) {
                if (setting.isEnabled()) {
                    // toTimeString is null when the hour or minute is out of range, for example
                    // after onTimeStartPick.
                    localController.setCurrentONAlarm(setting.toTimeString());
                } else {
                    localController.getTimerListExc();
                    localController.deleteONAlarms();
                }
                AlarmPrefs.saveOnTimer(getContextEx(), setting);
            } else {
                if (setting.isEnabled()) {
                    localController.setCurrentOFFAlarm(setting.toTimeString());
                } else {
                    localController.getTimerListExc();
                    localController.deleteOFFAlarms();
                }
                AlarmPrefs.saveOffTimer(getContextEx(), setting);
            }
            return setting;
        } catch (IllegalAccessException localIllegalAccessException) {
        }
        return null;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked, boolean byUser) {
        //检查是否由用户切换开关触发
        if (!byUser) {
            return;
        }
        //检查HDMI或Miracast连接
        if (WirelessDisplayState.isWirelessDisplayActive()) {
            try {
                String str1 = getContextEx().getString(R.string.error_setting);
                String[] arrayOfString = new String[1];
                arrayOfString[0] = getContextEx().getString(R.string.name_hdmi);
                // The message takes a single argument, the HDMI name.
                String str2 = MessageFormatter.format(getContextEx(), R.string.error_dialog_cant_setting_because_hdmi_or_miracast, arrayOfString);
                DialogHelper.showMessageDialogWithListener(getActivityEx(), str1, str2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg1, int arg2) {
                        AlarmTimeFragment.this.updateView(AlarmTimeFragment.this.savedSetting);
                    }
                });
            } catch (IllegalAccessException localIllegalAccessException) {
                localIllegalAccessException.printStackTrace();
            }
        } else {
            this.loadingOverlay.fadeIn();
            ToastHelper.announce(getContext(), getString(R.string.dialog_title_setting));
            // Takes the time from the picker, because setting may have been reset by onTimeStartPick.
            this.setting.setTime(this.timePicker.getCurrentHour(), this.timePicker.getCurrentMinute());
            // The switch state becomes the enabled flag, and pushToDevice uses it to choose
            // between setting and deleting the alarm.
            this.setting.setEnabled(isChecked);
            Logger.debug("[TimePicker]", "[check changed]");
            startSaveThread();
        }
    }

    /**
     * Intentionally empty: a save happens only once a pick finishes, in onTimeFixed.
     */
    @Override
    public void onTimeChanged(TimePicker picker, int hour, int minute) {
    }

    @Override
    public void onTimeFixed(TimePicker picker, int hour, int minute) {
        this.setting.setTime(hour, minute);
        Logger.debug("[TimePicker]", "[fixed]" + hour + ":" + minute);
        startSaveThread();
    }

    @Override
    public void onTimeStartPick(TimePicker picker) {
        Logger.debug("[TimePicker]", "[start]");
        this.setting.reset();
    }

    @Override
    public void onTimerChanged(boolean isOn, AlarmSetting setting) {
        onRemoteSettingChanged(isOn, setting);
    }

    @Override
    public void onTimerCleared(boolean isOn, AlarmSetting setting) {
        onRemoteSettingChanged(isOn, setting);
    }

    /**
     * Updates for the other alarm kind are ignored; the refresh is posted to the UI thread because
     * updateView touches views.
     */
    private void onRemoteSettingChanged(boolean isOn, final AlarmSetting setting) {
        if (isOn != this.isOnAlarm) {
            return;
        }
        try {
            getActivityEx().runOnUiThread(new Runnable() {
                public void run() {
                    AlarmTimeFragment.this.updateView(setting);
                }
            });
            return;
        } catch (IllegalAccessException localIllegalAccessException) {
        }
    }


    /*
      AlarmSetting class for holding hour & minute
     */
    static class AlarmSetting implements Cloneable {
        private boolean enabled = false;
        private int hour = -1;
        private int minute = -1;

        /**
         * Needs exactly two parts around ':'; a non-numeric part makes parseInt throw
         * NumberFormatException. For example "7:05" gives hour 7, minute 5, disabled; ranges are
         * not checked, so "99:99" is accepted but has no time string.
         */
        static AlarmSetting fromString(String data) {
            if (data == null) {
                return null;
            }
            String[] arrayOfString = data.split(":");
            if (arrayOfString.length != 2) {
                return null;
            }
            return new AlarmSetting(Integer.parseInt(arrayOfString[0]), Integer.parseInt(arrayOfString[1]));
        }

        /**
         * Null or unparsable alarms give a disabled, unset setting rather than null.
         */
        static AlarmSetting fromAlarm(SettingsAlarm alarm) {
            if (alarm != null) {
                try {
                    Date localDate = new SimpleDateFormat("HH:mm", Locale.US).parse(alarm.time);
                    Calendar localCalendar = Calendar.getInstance();
                    localCalendar.setTime(localDate);
                    return new AlarmSetting(true, localCalendar.get(Calendar.HOUR_OF_DAY), localCalendar.get(Calendar.MINUTE));
                } catch (ParseException localParseException) {
                }
            }
            return new AlarmSetting(false, -1, -1);
        }

        /**
         * Valid hours are 0 to 23.
         */
        private synchronized boolean isHourValid() {
            return (hour >= 0) && (24 > hour);
        }

        /**
         * Valid minutes are 0 to 59.
         */
        private synchronized boolean isMinuteValid() {
            return (minute >= 0) && (60 > minute);
        }

        AlarmSetting() {

        }

        AlarmSetting(int hour, int minute) {
            this(false, hour, minute);
        }

        AlarmSetting(boolean enabled, int hour, int minute) {
            this.enabled = enabled;
            this.hour = hour;
            this.minute = minute;
        }

        @Override
        protected synchronized AlarmSetting clone() {
            try {
                return (AlarmSetting) super.clone();
            } catch (CloneNotSupportedException localCloneNotSupportedException) {
            }
            return new AlarmSetting(enabled, hour, minute);
        }

        /**
         * Two-digit fields in Locale.US, for example hour 7 and minute 5 give "07:05"; an unset or
         * out-of-range field gives null.
         */
        synchronized String toTimeString() {
            if ((isHourValid()) && (isMinuteValid())) {
                return String.format(Locale.US, "%02d:%02d", hour, minute);
            }
            return null;
        }

        synchronized int getHour() {
            return hour;
        }

        synchronized int getMinute() {
            return minute;
        }

        /**
         * The enabled flag is kept.
         */
        synchronized void reset() {
            hour = -1;
            minute = -1;
        }

        public synchronized boolean isEnabled() {
            return enabled;
        }

        /**
         * True only when both fields are in range, as toTimeString then returns non-null.
         */
        public synchronized boolean isTimeSet() {
            return toTimeString() != null;
        }

        synchronized boolean setEnabled(boolean enable) {
            return this.enabled = enable;
        }

        /**
         * Stores the values unchecked; for example setTime(24, 0) stores them but returns null.
         */
        public synchronized String setTime(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
            return toTimeString();
        }
    }
}
