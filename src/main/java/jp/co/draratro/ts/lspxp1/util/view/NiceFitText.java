package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import app.util.MessageFormatter;

/**
 * TextView that shrinks its text size after each layout so the text fits the width.
 */
public class NiceFitText extends TextView {

    protected TextSizeCalculator sizer = new TextSizeCalculator();

    public NiceFitText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void autoFit() {
        float baseSize = getTextSize();
        sizer.paint = getPaint();
        // getTextSize may already be shrunk. Once sizer.baseSize is set, fitting restarts from it,
        // so shorter text can grow back.
        float expected = sizer.computeFittingSize(getText().toString(), getWidth(), baseSize, getPaddingLeft(), getPaddingRight());
        // Calls super so baseSize keeps the requested size. The override would overwrite it with
        // the shrunk value.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, expected);
    }

    @Override
    public void setTextSize(float size) {
        // Records the requested size as the starting point for later fitting.
        sizer.baseSize = size;
        super.setTextSize(size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        sizer.baseSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        super.setTextSize(unit, size);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Fitting runs after layout, when getWidth() is known.
        autoFit();
    }

    public static class TextSizeCalculator {
        public float baseSize = 0;
        Paint paint;

        /**
         * Computes proper font size to fill text into specified width.
         * @param text       font rendered text
         * @param width      width of field to fill text. for example, width of TextView
         * @param fontSize   current font size. if text is shorter than width, this value is returned.
         * @param paddingLeft left padding of text field
         * @param paddingRight right padding of text field
         * @return proper font size
         */
        public float computeFittingSize(String text, int width, float fontSize, float paddingLeft, float paddingRight) {
            // too soon. do nothing.
            if (width == 0) {
                return fontSize;
            }


            if (MessageFormatter.isEmpty(text)) {
                // use size specified by attribute
                return fontSize;
            }

            // If no size was set explicitly, the first call adopts the current size as the base.
            if (baseSize == 0) {
                baseSize = fontSize;
            }

            float size = baseSize;
            // Example: padding 8 + 8 reserves 26 px beside the text.
            float maxTextWidth = paddingLeft + paddingRight + 10;   // 10 is margin.

            Paint p = paint != null ? new Paint(paint) : new Paint();
            float with;
            do {
                p.setTextSize(size);
                with = maxTextWidth + p.measureText(text);
                // Shrinks by 1 px until text plus reserve is not wider than width. It stops once
                // size is 5 or less, even if the text still overflows.
                if (!(with > width)) {
                    break;
                }
                // reduce pixel for 1px. it may be slow when difference is enormous,
                // but normally no enormous.
                size -= 1;
            } while (!(5.0 >= size)); // do not go under 5px. it doesn't make any sense.
            return size;
        }
    }
}
