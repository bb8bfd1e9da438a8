/*
 * A switch that reports, with each checked change, whether the user caused it. setCheckedFromCode
 * and state restore each set a flag around the super call. The wrapped listener passes false as
 * its third argument while either flag is set.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchFromUser extends SwitchCompat {

    protected CheckedChangeListener listener;

    private boolean settingFromCode;

    private boolean restoringState = false;

    public SwitchFromUser(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Any checked change made by the restore is therefore reported as not coming from the
        // user.
        this.restoringState = true;
        super.onRestoreInstanceState(state);
        this.restoringState = false;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {

        super.onWindowVisibilityChanged(visibility);
    }

    public synchronized void setCheckedFromCode(boolean checked) {

        this.settingFromCode = true;

        super.setChecked(checked);

        this.settingFromCode = false;
    }

    /**
     * Only this overload wires the flags in. Calling SwitchCompat's own setOnCheckedChangeListener
     * replaces the wrapper, and the CheckedChangeListener is then no longer called.
     */
    public void setOnCheckedChangeListener(CheckedChangeListener listener) {

        this.listener = listener;

        super.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public synchronized void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (SwitchFromUser.this.listener != null)
                    SwitchFromUser.this.listener.onCheckedChanged(buttonView, isChecked,
                            !(SwitchFromUser.this.settingFromCode || SwitchFromUser.this.restoringState));
            }

        });
    }
}
