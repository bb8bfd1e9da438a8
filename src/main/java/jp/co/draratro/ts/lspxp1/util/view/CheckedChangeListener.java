package jp.co.draratro.ts.lspxp1.util.view;

import android.widget.CompoundButton;

/**
 * Callback for when the button changes its checked state.
 */
public interface CheckedChangeListener {

    /**
     * isUserSet is false when the change came from code or from state restoration.
     */
    void onCheckedChanged(
            CompoundButton buttonView,
            boolean isChecked,
            boolean isUserSet);
}
