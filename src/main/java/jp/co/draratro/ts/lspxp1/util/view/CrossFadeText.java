/*
 * Layout that shows text as a TextView child and swaps in a new TextView whenever showText gets a
 * different string. Text size and color come from the standard android textSize and textColor
 * attributes, read once in the constructor and applied to every TextView created later. canReplace
 * refuses a swap when the old and new texts match by MessageFormatter.isSame.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.util.MessageFormatter;

import jp.co.draratro.lspx001.R;

public class CrossFadeText extends ChildReplacingLayout {

    protected int textSize = 0;
    protected int textColor = 0;

    public CrossFadeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        int[] attrs_for_TextView = {android.R.attr.textSize, android.R.attr.textColor};
        TypedArray ta = context.obtainStyledAttributes(attrs, attrs_for_TextView);
        // A default of -1 leaves textSize non-positive when the attribute is absent, and
        // createTextView then keeps the TextView's own size.
        textSize = ta.getDimensionPixelSize(0, -1);   // int         default value is '-1'
        textColor = ta.getColor(1, 0);
        ta.recycle();
        // An absent color and an explicit color of 0 both fall back to primary_text_color.
        if (textColor == 0) {
            textColor = context.getResources().getColor(R.color.primary_text_color);
        }

        final String platform = "http://schemas.android.com/apk/res/android";
        // Only a string resource reference yields an id here; a literal value such as "Hello"
        // gives 0, so the view starts with empty text.
        int resid = attrs.getAttributeResourceValue(platform, "text", 0);
        String text = "";
        if (resid != 0) {
            text = context.getString(resid);
        }

        addView(createTextView(context, text));
    }

    @Override
    protected boolean canReplace(View current, View next) {
        // With a missing view on either side there is nothing to compare, so replacement is
        // allowed.
        if ((current == null) || (next == null)) {
            return true;
        }
        // These casts need both children to be TextViews, which holds for every view built by
        // createTextView.
        String text_from = ((TextView) current).getText().toString();
        String text_to = ((TextView) next).getText().toString();
        if (MessageFormatter.isSame(text_from, text_to)) {
            return false;
        }
        return true;
    }

    protected View createTextView(Context context, String text) {
        TextView tv = new TextView(context, attributes);

        tv.setText(text);
        if (textSize > 0) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        tv.setTextColor(textColor);
        return tv;
    }

    public void showText(Context context, String text) {
        // A null context returns with the shown text unchanged.
        if (context == null) {
            return;
        }
        replaceView(createTextView(context, text));
    }
}
