/*
 * Shows a settings screen with one switch for the X-Loud sound setting. Only changes that the
 * switch reports as made by the user are passed to setXloud. States pushed in through
 * applyCheckedState set the switch from code, and the setting is requested again on every resume.
 */
package app.projector;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import app.ble.BaseFragment;

import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.SwitchFromUser;

/**
 * サウンド設定フラグメント
 */
public class SoundSettingFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "t.c";
    SwitchFromUser soundSwitch;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_sound, container, false);
        setToolBar((Toolbar) view.findViewById(R.id.toolbar));
        setToolbarTitle(R.string.setting_item_sound);
        showToolbarUpNavigation(true);
        // 項目タップでスイッチのON/OFF
        view.findViewById(R.id.layout_xloud).setOnClickListener(this);

        // Kept as a field so that applyCheckedState and onClick can reach the same switch after
        // the view is built.
        soundSwitch = (SwitchFromUser) view.findViewById(R.id.switch_xloud);
        // - X-Loudスイッチ
        soundSwitch.setOnCheckedChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean byUser) {
                // States set through setCheckedFromCode arrive with byUser false, so redrawing a
                // loaded state does not send it back through setXloud.
                if (byUser) {
                    setXloud(isChecked);
                }
            }
        });

        // Below Android P (API 28) the screen title is read out through ToastHelper when the view
        // is created.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            ToastHelper.announce(getContext(), getString(R.string.setting_item_sound));

        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The setting is requested on every resume, not just on the first, so values changed while
        // the screen was hidden are fetched again.
        requestSoundSetting();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void applyCheckedState(boolean xloudState, boolean noPref, boolean setChecked) {
        super.applyCheckedState(xloudState, noPref, setChecked);
        // The switch is moved only when both noPref and setChecked are false. If either flag is
        // true, only the base class handles the state.
        if (!(noPref || setChecked)) {
            soundSwitch.setCheckedFromCode(xloudState);
        }
    }

    // 項目タップでスイッチのON/OFF
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_xloud) {
            soundSwitch.setChecked(!soundSwitch.isChecked());
        }
    }
}
