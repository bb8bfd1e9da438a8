/*
 * Shows a settings row with a switch. Tapping any part of the row flips the switch, and checked
 * state and listener calls are passed through to it. The switch is looked up once in the
 * constructor; if it is not found, isSwitchChecked reports false and the setters do nothing.
 */
package jp.co.draratro.ts.lspxp1.oobe;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;
import setup.SettingItemView;

public class SettingSwitchItemView extends SettingItemView implements View.OnClickListener {

    private SwitchFromUser switchView = null;

    public boolean isSwitchChecked() {
        return ((null != switchView) && switchView.isChecked());
    }

    public SettingSwitchItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        switchView = (SwitchFromUser) this.findViewById(R.id.setting_switch);
        setOnClickListener(this);
    }

    public int getSwitchId() {
        return R.id.setting_switch;
    }

    @Override
    public void onClick(View v) {
        if (switchView != null) {
            SwitchFromUser sw = (SwitchFromUser)switchView;
            // Flips the state through the switch's plain setChecked, the same path as setChecked
            // below, not through setCheckedFromCode.
            sw.setChecked(! sw.isChecked());
        }
    }

    public void setChecked(boolean isChecked) {
        if (switchView != null) {
            ((SwitchCompat) switchView).setChecked(isChecked);
        }
    }
    /**
     * Uses SwitchFromUser's separate setter for state changes made by code, unlike setChecked.
     */
    public void setCheckedFromCode(boolean b) {
        if (null != switchView) {
            switchView.setCheckedFromCode(b);
        }
    }
    public void setOnCheckedChangeListener( CheckedChangeListener pOnCheckedChangeListener ){
        ((SwitchFromUser) switchView).setOnCheckedChangeListener( pOnCheckedChangeListener );
    }
}
