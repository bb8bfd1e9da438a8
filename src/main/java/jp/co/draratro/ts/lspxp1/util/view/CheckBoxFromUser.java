/*
 * CheckBox that tells its listener whether each checked change came from the user. Two flags are
 * raised around the superclass calls that change state without user input, code calls through
 * setCheckedFromCode and state restore. The wrapper listener reads those flags while the change is
 * being reported.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CheckBoxFromUser extends CheckBox {
    private boolean restoringState = false;
    private boolean programmaticChange;
    protected CheckedChangeListener listener;

    public CheckBoxFromUser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Restoring saved state can change the checked value, so the flag marks that change as not
        // from the user.
        restoringState = true;
        super.onRestoreInstanceState(state);
        restoringState = false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public synchronized void setCheckedFromCode(boolean checked) {
        // CompoundButton reports the change to its listener inside super.setChecked, so the
        // wrapper still sees this flag set.
        programmaticChange = true;
        super.setChecked(checked);
        programmaticChange = false;
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.listener = listener;
        // The given listener is wrapped rather than passed on, so the extra user flag can be
        // added.
        super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public synchronized void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The field is read on each event, so a later call replaces the target, and a null
                // listener makes changes go unreported.
                CheckedChangeListener current = CheckBoxFromUser.this.listener;
                if (current != null) {
                    // The third argument is true only when neither setCheckedFromCode nor state
                    // restore is running.
                    current.onCheckedChanged(compoundButton, b, !programmaticChange && !restoringState);
                }
            }
        });
    }
}
