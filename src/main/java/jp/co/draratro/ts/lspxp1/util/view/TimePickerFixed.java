/*
 * A TimePicker that turns bursts of user changes into one time-fixed callback. Each user change
 * restarts a timer, and the last picked time is delivered only after delayMillis pass without
 * another change. The first change of a burst fires the start-pick callback. Changes made through
 * the OnCode setters, setTime or addTime skip the time-changed listener and never start the timer.
 * TimeOfDay wraps into 0–23 hours and 0–59 minutes.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 数字設定のたびに投げられるイベントをまとめるため、
 * 本クラスではタイマーを使用しています。
 */
public class TimePickerFixed extends TimePicker {

    public interface OnTimeFixedListener {
        /**
         * せっていするじかんがかくていしたとき
         * @param view 呼び出し元
         * @param hour 時
         * @param minute 分
         */
        void onTimeFixed(TimePicker view, int hour, int minute);
    }

    public interface OnTimeStartPickListener {
        /**
         * 時刻の選択が始まった時に呼び出されます
         * @param view 呼び出し元
         */
        void onTimeStartPick(TimePicker view);
    }

    /**
     * 時分を表す簡易クラス
     */
    public static class TimeOfDay {

        int hour = 0;

        int minute = 0;

        TimeOfDay(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;

            normalize(this);
        }
        /**
         * Takes a total minute count, so new TimeOfDay(90) is 1:30 and new TimeOfDay(-1) is 23:59.
         */
        public TimeOfDay(int minute) {
            this.minute = minute;

            normalize(this);
        }

        /**
         * Carries whole hours out of minute, rounding down for negatives, then wraps both fields.
         * Example: minute -61 gives a carry of (-61-59)/60 = -2 and a minute of -1 % 60 + 60 = 59.
         * From hour 0 that is -2 + 24 = 22, so 22:59. Minute 130 gives a carry of 2 and minute 10.
         */
        static TimeOfDay normalize(TimeOfDay time) {

            time.hour += (time.minute >= 0 ? time.minute / 60 : (time.minute - 59) / 60);

            time.hour %= 24;

            while (time.hour < 0)
                time.hour += 24;

            time.minute %= 60;

            while (time.minute < 0) {
                time.minute += 60;
            }

            return time;
        }

        /**
         * 引数を足すメソッド
         */
        TimeOfDay add(TimeOfDay time) {

            this.hour += time.hour;

            this.minute += time.minute;

            return normalize(this);
        }

        void normalize() {

            normalize(this);
        }
    }

    private TimePicker.OnTimeChangedListener timeChangedListener;

    private OnTimeFixedListener fixedListener;

    private OnTimeStartPickListener startPickListener;

    private final Object programmaticLock = new Object();

    private final Object timerLock = new Object();

    private boolean programmaticChange = false;

    private int pickedHour;

    private int pickedMinute;

    private long delayMillis = 1000;

    private Timer timer = null;

    public synchronized void setOnTimeFixedListener(OnTimeFixedListener listener) {

        this.fixedListener = listener;
    }

    private synchronized void notifyTimeFixed(int h, int m) {

        if(null != this.fixedListener) {
            this.fixedListener.onTimeFixed(this, h, m);
        }
    }

    public synchronized void setOnTimeStartPickListener(OnTimeStartPickListener listener) {

        this.startPickListener = listener;
    }

    private synchronized void notifyStartPick() {

        if(null != this.startPickListener) {
            this.startPickListener.onTimeStartPick(this);
        }
    }

    private void setupListener() {

        // The wrapper is installed on the superclass once. The public setOnTimeChangedListener
        // only stores the caller's listener, which the wrapper forwards to, so the debounce cannot
        // be replaced.
        super.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                synchronized (programmaticLock) {

                    if (programmaticChange)
                        return;

                    if (timeChangedListener != null)
                        timeChangedListener.onTimeChanged(view, hourOfDay, minute);

                    // 時刻変更の度にタイマーを掛け直す
                    scheduleFix(hourOfDay, minute);
                }
            }

        });
    }

    private void scheduleFix(int hourOfDay, int minute) {
        synchronized (timerLock) {
            this.pickedHour = hourOfDay;
            this.pickedMinute = minute;
            // A null timer means no burst is in progress, so this change starts one.
            if (this.timer == null) {
                this.notifyStartPick();
            }

            if (this.timer != null) {
                this.timer.cancel();
            }
            this.timer = new Timer();
            // A cancelled task may already be running. Comparing against the captured timer lets a
            // stale task return without notifying. Timer runs the task on its own thread, so the
            // fixed listener is called off the UI thread. Example with 1000 ms: changes at 0, 400
            // and 900 ms give one start-pick at 0 and one fix at 1900 ms with the 900 ms values.
            final Timer scheduled = this.timer;
            this.timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (timerLock) {
                                if (TimePickerFixed.this.timer != scheduled)
                                    return;
                                // 最後の変更から一定時間経過したら確定を通知する
                                TimePickerFixed.this.notifyTimeFixed(
                                        TimePickerFixed.this.pickedHour,
                                        TimePickerFixed.this.pickedMinute);
                                // Clearing the timer ends the burst, so the next change fires
                                // start-pick again.
                                TimePickerFixed.this.timer = null;
                            }
                        }
                    }
                    , this.delayMillis);
        }
    }

    public TimeOfDay addTime(TimeOfDay minute) {

        // Example: at 23:30, adding new TimeOfDay(45) gives 23:75, which normalises to 0:15.
        return this.setTime(this.getCurrentTime().add(minute));
    }

    public TimeOfDay setTime(TimeOfDay time) {

        time.normalize();

        this.setCurrentHourOnCode(time.hour);
        this.setCurrentMinuteOnCode(time.minute);

        // Returns what the picker reports after the set, not the argument.
        return this.getCurrentTime();
    }

    public void setFixedListenerWithDelay(OnTimeFixedListener listener, long delay) {

        // The new delay applies only to timers scheduled from now on.
        this.delayMillis = delay;
        this.setOnTimeFixedListener(listener);
    }

    public TimePickerFixed(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.setupListener();
    }

    public TimeOfDay getCurrentTime() {

        return new TimeOfDay(
                this.getCurrentHour(),
                this.getCurrentMinute());
    }

    public void setCurrentHourOnCode(int currentHour) {

        synchronized (this.programmaticLock) {

            this.programmaticChange = true;
            super.setCurrentHour(currentHour);
            this.programmaticChange = false;
        }
    }

    public void setCurrentMinuteOnCode(int currentMinute) {

        synchronized (this.programmaticLock) {

            this.programmaticChange = true;
            super.setCurrentMinute(currentMinute);
            this.programmaticChange = false;
        }
    }

    @Override
    public void setOnTimeChangedListener(TimePicker.OnTimeChangedListener onTimeChangedListener) {

        this.timeChangedListener = onTimeChangedListener;
    }
}
