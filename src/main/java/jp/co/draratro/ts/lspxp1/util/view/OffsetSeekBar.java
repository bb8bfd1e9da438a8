/*
 * SeekBar whose progress 0..max stands for values in a Range, counted from range.min or, when
 * reversed, from range.max down. toRangeValue and toProgress convert in each direction through
 * getRange, which returns the flipped range when reversed. setRange keeps the current value where
 * the new range allows it, while setReverse keeps the progress. Accessibility scroll actions can
 * be sent to a listener instead of the default step.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;

public class OffsetSeekBar extends SeekBar {
    private Range range = new Range(0, 0);
    private boolean reversed = false;

    public OffsetSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int toRangeValue(int progress) {
        Range range = getRange();
        boolean reverse = isReversed();
        // With range 10..50, progress 5 gives 15, and when reversed getRange flips to 50..10, so
        // progress 5 gives 45.
        int result = (false == reverse) ? range.min + progress : range.min - progress;
        return result;
    }

    public int toProgress(int value) {
        Range range = getRange();
        boolean reverse = isReversed();
        // Inverse of toRangeValue: value 15 in 10..50 gives 5, and reversed, value 45 gives 50 -
        // 45 = 5.
        int progress = (false == reverse) ? value - range.min : range.min - value;
        return progress;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized int getProgress() {
        return super.getProgress();
    }

    public Range getRange() {
        // Recreates an empty 0..0 range if the field is null.
        if (range == null) {
            range = new Range(0, 0);
        }

        // Flip builds a new object, so the stored range always stays in the order it was given.
        Range result = reversed ? range.flip() : range;
        return result;
    }

    public interface OnAccessibilityKeyListener {
        void onKey(OffsetSeekBar obj, int action);
    }
    private OnAccessibilityKeyListener keyListener = null;

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        boolean result = false;
        // Only scroll forward and backward go to the listener, and only when one is set; they then
        // skip the default step.
        if ((keyListener != null) && ((AccessibilityNodeInfo.ACTION_SCROLL_FORWARD == action) || (AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD == action))) {
            keyListener.onKey(this, action);
            result = true;
        }
        if (!result) {
            result = super.performAccessibilityAction(action, arguments);
        }
        return result;
    }

    public void setOnAccessibilityKeyListener(OnAccessibilityKeyListener listener) {
        this.keyListener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

    /**
     * @param newRange value to set
     */
    public void setRange(Range newRange) {
        // The current value is read in the old mapping before range changes.
        int rangeValue = toRangeValue(getProgress());
        range = newRange;
        int diff = Math.abs(newRange.max - newRange.min);
        // Progress spans the range's width, for example 40 for 20..60.
        setMax(diff);

        int newProgress = 0;
        int current = super.getProgress();
        // The intermediate progress always differs from the current one, 1 when it is 0 and 0
        // otherwise, so progress changes before the final value is set.
        if (current == 0) {
            newProgress = 1;
        }
        super.setProgress(newProgress);

        // Example: value 30 from 0..100 becomes progress 10 in 20..60, while value 80 gives 60,
        // which SeekBar clamps to max 40.
        int progress = toProgress(rangeValue);
        setProgress(progress);
    }

    /**
     * @param reverse value to set
     */
    public void setReverse(boolean reverse) {
        // Progress is kept, not value, so with range 10..50 and progress 5 the value moves from 15
        // to 45.
        int progress = getProgress();
        this.reversed = reverse;
        setProgress(progress);
    }

    public void setThumbEnable(boolean enabled) {
        int alpha;
        Drawable mutate;
        if (enabled) {
            // mutate gives this bar its own thumb drawable, so the alpha change does not reach
            // other views that share it.
            mutate = getThumb().mutate();
            alpha = 255;
        } else {
            mutate = getThumb().mutate();
            // Alpha 0 only hides the thumb, and the bar still takes input.
            alpha = 0;
        }
        mutate.setAlpha(alpha);
    }

    public static class Range {
        public int min;
        public int max;

        public Range(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public Range flip() {
            Range newRange = new Range(max, min);
            return newRange;
        }
    }
}
