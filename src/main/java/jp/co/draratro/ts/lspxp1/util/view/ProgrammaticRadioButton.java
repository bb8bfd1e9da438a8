package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.RadioButton;

/**
 * Abstract class for a radio button that tells checked state changes made by code
 * apart from those made by the user.
 */
public abstract class ProgrammaticRadioButton extends RadioButton {
    /**
     * State flag indicating that the state of the button is being restored.
     */
    private boolean restoringState = false;

    /**
     * Listener notified of checked state changes.
     */
    protected CheckedChangeListener checkedListener;

    /*
     * Set while the checked state is being changed from code.
     */
    private boolean settingFromCode;

    /**
     * Constructor.
     */
    public ProgrammaticRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Restores the state, marking the change as a restore.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Checked-change callbacks fired during the restore see this flag and report the change as
        // not user-set.
        restoringState = true;
        super.onRestoreInstanceState(state);
        restoringState = false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Checks / unchecks the button from the code.
     *
     * @param isChecked true to display as checked
     */
    public synchronized void setCheckedFromCode(boolean isChecked) {
        /* The flag marks the resulting callback as not set by the user. */
        settingFromCode = true;
        // The flag is set around the call so the wrapped listener reports this change as not
        // user-set.
        super.setChecked(isChecked);
        settingFromCode = false;
    }

    /**
     * Defines listener for the checked changes.
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedListener = listener;
        // Each call installs a new wrapper; a null listener makes the wrapper drop every change.
        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public synchronized void onCheckedChanged(CompoundButton cbview, boolean isChecked) {
                if (checkedListener == null) {
                    return;
                }

                // The change is user-set unless it came from code or from state restoration.
                boolean userSet = !settingFromCode && !restoringState;

                checkedListener.onCheckedChanged(cbview, isChecked, userSet);
            }
        });
    }

}
