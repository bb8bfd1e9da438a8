/*
 * A NumberPicker whose EditText children get their text size from the common_numberpicker_size
 * dimen as they are added, which catches the picker's own input field when it builds its layout.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import jp.co.draratro.lspx001.R;

public class ResizableNumberPicker extends NumberPicker {

    /**
     * EditTextの文字サイズをdimenリソースの値に変更する
     */
    private void resizeEditText(View view) {

        // getDimension already returns pixels, hence COMPLEX_UNIT_PX. Other child views are left
        // as they are.
        if (view instanceof EditText) {
            ((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.common_numberpicker_size));
        }
    }

    @Override
    public void addView(View view, int index, ViewGroup.LayoutParams params) {

        super.addView(view, index, params);

        resizeEditText(view);
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams params) {

        super.addView(view, params);

        resizeEditText(view);
    }

    public ResizableNumberPicker(Context context, AttributeSet attrs) {

        super(context, attrs);
    }
}
