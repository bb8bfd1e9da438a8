/*
 * ImageButton that fires its click listener repeatedly while held by touch or by the space or
 * enter key. A press starts a Timer that ticks every 30 ms, and each tick fires a click once at
 * least interval ms have passed since the previous one. Release, cancel, loss of window focus or
 * detaching stops the timer. The listener runs on the Timer's background thread with lock held,
 * not on the UI thread. Clicks come only from this timer and from accessibility, since touches are
 * consumed before the normal click handling.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.lspx001.R;

public class HoldDownButton extends ImageButton implements View.OnTouchListener {
    protected View.OnClickListener clickListener = null;
    protected Timer timer = null;
    /**
     * Guards timer, clickListener and lastFireTime, which the UI thread and the timer thread both
     * use.
     */
    protected final Object lock = new Object();
    protected long lastFireTime = 0;
    protected long interval = 333;
    private final View self = this;

    public HoldDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super because this class's setOnTouchListener always throws.
        super.setOnTouchListener(this);
    }

    protected void fireClick() {
        if (clickListener != null) {
            clickListener.onClick(self);
        }
    }

    protected void startRepeat() {
        synchronized (lock) {
            // A second press while repeating, such as a key held during a touch, keeps the running
            // timer.
            if (timer != null) {
                // do nothing.
                return;
            }
            // With lastFireTime at 0 the first tick sees a huge delta, so a click fires about 30
            // ms after the press.
            lastFireTime = 0;
            timer = new Timer();
            // Firing only happens on 30 ms ticks, so with interval 333 a fire at 30 ms is followed
            // by one at 390 ms, because 360 - 30 = 330 is still short.
            timer.scheduleAtFixedRate(new RepeatTask(), 30, 30);
        }
    }

    protected void stopRepeat() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info /* out */) {
        super.onInitializeAccessibilityNodeInfo(info);

        // AccessibilityAction exists only from API 21, so older versions get no explicit click
        // action here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the ImageButton's own key click never runs.
        if ((keyCode == KeyEvent.KEYCODE_SPACE) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            self.setBackgroundResource(R.drawable.ic_pressed_overlay);
            startRepeat();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SPACE) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
            self.setBackground(null);
            stopRepeat();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Leaving the screen while held ends the hold, as no key-up or touch-up comes here after. */
    @Override
    protected void onDetachedFromWindow() {
        stopRepeat();
        super.onDetachedFromWindow();
    }

    /** A dialog or another window took the focus, so no key-up comes here: the hold ends. */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus && (timer != null)) {
            self.setBackground(null);
            stopRepeat();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Of the touch events, only UP or CANCEL stops repeating. MOVE, including moving outside
        // the view, returns false and repeat continues.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for DOWN keeps the view's onTouchEvent from running, so a tap
                // performs no normal click beyond the timer's.
                view.setBackgroundResource(R.drawable.ic_pressed_overlay);
                startRepeat();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setBackground(null);
                stopRepeat();
                return true;
            default:
        }
        // Other actions return false and go on to the view's own touch handling.
        return false;
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean result;
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                // An accessibility click fires exactly once and starts no repeat.
                fireClick();
                result = true;
                break;
            default:
                result = super.performAccessibilityAction(action, arguments);
        }
        return result;
    }

    public void setInterval(long ms) {
        interval = ms;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        synchronized (lock) {
            // Kept only here and not passed to super, so the normal click path has no listener.
            clickListener = l;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        throw new IllegalAccessError("can not call setOnTouchListener() on this class");
    }

    protected class RepeatTask extends TimerTask {
        @Override
        public void run() {
            synchronized (lock) {
                Date date = new Date();
                long cur = date.getTime();
                long delta = cur - lastFireTime;

                // Example with interval 333: a tick 390 ms after the last fire fires and resets
                // lastFireTime, while one 330 ms after does nothing.
                if (interval <= delta) {
                    lastFireTime = cur;
                    fireClick();
                }
            }
        }
    }
}
