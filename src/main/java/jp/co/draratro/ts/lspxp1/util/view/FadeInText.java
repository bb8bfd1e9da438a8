package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.MessageFormatter;
import app.util.ViewUtil;

public class FadeInText extends NiceFitText {
    private int fadeDuration = 123;
    private int fadeDelay = 123;

    public FadeInText(Context context, AttributeSet attrs) {
        super(context, attrs);

        final String initialText = "";
        setTextImmediate(initialText, BufferType.NORMAL);
    }

    @Override
    public void setText(final CharSequence text, final BufferType type) {
        final String from = getText().toString();
        final String to = text.toString();

        // The same text triggers no animation.
        if (MessageFormatter.isSame(from, to)) {
            return;
        }

        final FadeInText fadeInText = this;
        int delay = fadeDelay;
        // When nothing is shown, fade out without delay.
        if (MessageFormatter.isEmpty(from)) {
            delay = 0;
        }
        // The new text is set only after the fade-out ends, then it fades in. Until then getText()
        // returns the old text.
        ViewUtil.fadeOut(fadeInText, delay, new ViewUtil.AnimationEndCallback() {
            @Override
            public void onAnimationEnd() {
                setTextImmediate(text, type);
                ViewUtil.fadeIn(fadeInText, fadeDuration);
            }
        });
    }


    public void setTextNoFade(String text) {
        setTextImmediate(text, BufferType.NORMAL);
    }

    /**
     * Bypasses the fade and sets the text directly on the TextView.
     */
    public void setTextImmediate(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
    }
}
