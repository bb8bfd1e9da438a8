/*
 * TextView that changes its text by fading out, setting the new text, then fading in through
 * ViewUtil. latestText records the pending or shown target, so repeated requests for the same text
 * during a fade are dropped. setTextImmediate and setTextNoFade bypass the animation and clear
 * that record.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.MessageFormatter;
import app.util.ViewUtil;

public class FadeInText extends NiceFitText {
    /**
     * Used as the fade-in duration, while fadeDelay is passed to fadeOut as its delay.
     */
    private int fadeDuration = 123;
    private int fadeDelay = 123;
    // The text most recently requested through setText, still fading in or already shown.
    private String latestText;

    public FadeInText(Context context, AttributeSet attrs) {
        super(context, attrs);

        final String initialText = "";
        setTextImmediate(initialText, BufferType.NORMAL);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        final String from = getText().toString();
        final String to = text.toString();
        // Comparing with the pending text drops duplicates during a fade: with "A" shown and "B"
        // pending, another setText("B") returns, while setText("A") starts a new fade.
        final String latest = latestText != null ? latestText : from;

        if (MessageFormatter.isSame(latest, to)) {
            return;
        }
        latestText = to;

        final FadeInText fadeInText = this;
        int delay = fadeDelay;
        // An empty current text has nothing to fade out, so the fade-out starts without delay.
        if (MessageFormatter.isEmpty(from)) {
            delay = 0;
        }
        ViewUtil.fadeOut(fadeInText, delay, new ViewUtil.AnimationEndCallback() {
            @Override
            public void onAnimationEnd() {
                // Calling the superclass setter here skips this override, so the callback does not
                // start another fade.
                FadeInText.super.setText(text, type);
                ViewUtil.fadeIn(fadeInText, fadeDuration);
            }
        });
    }


    public void setTextNoFade(String text) {
        setTextImmediate(text, BufferType.NORMAL);
    }

    public void setTextImmediate(CharSequence text, TextView.BufferType type) {
        // Clearing the record makes the next setText compare against the text actually shown.
        latestText = null;
        super.setText(text, type);
    }
}
