/*
 * EditText that tells an optional listener when the back key is released while the input method
 * would otherwise handle it, then lets the normal pre-IME handling run.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

public class PasswordText extends AppCompatEditText {

    private View.OnClickListener preImeListener;

    public PasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // notify the listener when the back key is released.
        boolean consumed = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            if (preImeListener != null) {
                // The listener receives null instead of a view, so it must not use its argument.
                preImeListener.onClick(null);
            }
        }
        // consumed is still false at this point, so the superclass always runs and its result is
        // returned.
        if (!consumed) {
            consumed = super.onKeyPreIme(keyCode, event);
        }
        return consumed;
    }

    public void setPreImeListener(View.OnClickListener listener) {
        preImeListener = listener;
    }
}
