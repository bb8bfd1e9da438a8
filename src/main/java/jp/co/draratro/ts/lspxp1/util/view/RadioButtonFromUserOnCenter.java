/*
 * A radio button that draws an extra state-dependent drawable over its normal rendering, centred
 * horizontally and placed vertically by the view's gravity. The two drawables come from the theme
 * attributes in ThemeAttrIds.spinnerAttrIds. The constructor combines them once into a
 * StateListDrawable.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import app.base.ThemeAttrIds;

public class RadioButtonFromUserOnCenter extends ProgrammaticRadioButton {

    private Drawable stateDrawable;

    private void setupDrawables(Context context, AttributeSet attrs, int defStyleAttr) {

        TypedArray array = context.obtainStyledAttributes(attrs, ThemeAttrIds.spinnerAttrIds, defStyleAttr, 0);
        if (array != null) {
            Drawable enDr = array.getDrawable(0);
            Drawable prDr = array.getDrawable(1);
            array.recycle();
            // StateListDrawable picks the first matching entry. Focused, checked, pressed or
            // selected, each together with enabled, shows the second drawable. Plain enabled shows
            // the first, and a disabled button matches no entry.
            StateListDrawable stateDrawable = new StateListDrawable();

            stateDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_focused }, prDr);
            stateDrawable.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, prDr);
            stateDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, prDr);
            stateDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_selected }, prDr);

            stateDrawable.addState(new int[] { android.R.attr.state_enabled }, enDr);
            this.stateDrawable = stateDrawable;
        }
    }

    public RadioButtonFromUserOnCenter(Context context, AttributeSet attrs) {

        super(context, attrs);

        this.setupDrawables(context, attrs, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (this.stateDrawable != null) {
            // Copying the view's current drawable state makes the chosen entry follow the view on
            // every draw.
            this.stateDrawable.setState(this.getDrawableState());

            int top = 0;
            // Top gravity and any other value leave top at 0. Example: a height of 48 and an
            // intrinsic height of 24 give top 12 when centred and 24 at the bottom. A width of 100
            // and an intrinsic width of 24 give left 38.
            switch (this.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.CENTER_VERTICAL:
                    top = (this.getHeight() - this.stateDrawable.getIntrinsicHeight()) / 2;
                    break;

                case Gravity.BOTTOM:
                    top = this.getHeight() - this.stateDrawable.getIntrinsicHeight();
                    break;
            }

            int left = (this.getWidth() - this.stateDrawable.getIntrinsicWidth()) / 2;

            this.stateDrawable.setBounds(left, top, left + this.stateDrawable.getIntrinsicWidth(),
                    top + this.stateDrawable.getIntrinsicHeight());
            this.stateDrawable.draw(canvas);
        }
    }
}
