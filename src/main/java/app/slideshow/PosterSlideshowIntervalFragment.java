/*
 * Shows a radio list of preset slideshow intervals plus a custom entry, and writes the choice to
 * the application globals when the fragment stops. selectedInterval holds the checked button id,
 * which PosterUtils maps to and from AppEnums.RefreshInterval. The custom radio button is checked
 * and unchecked by hand apart from the RadioGroup, so the code keeps only one choice marked. The
 * settings icon opens PosterSlideshowCustomIntervalFragment with customInterval and sets
 * calledCustomInterval. On the next onResume, the value that screen left in the shared
 * selected-index slot is read back. onSaveInstanceState keeps the flag, the custom seconds and the
 * selection.
 */
package app.slideshow;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.poster2.PosterUtils;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppEnums;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;

public class PosterSlideshowIntervalFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    // 表示間隔選択
    private RadioGroup intervalGroup;
    /**
     * -1 means nothing is selected, the same value RadioGroup uses for no checked button.
     */
    private int selectedInterval = -1;
    private RadioButton customRadioButton;
    private TextView customSubText;
    private int customInterval;
    /**
     * True from opening the custom screen until the next onResume reads its result.
     */
    private boolean calledCustomInterval = false;

    private void selectCustomInterval() {
        // Clearing the group first unchecks any preset; the resulting -1 callback is ignored by
        // onCheckedChanged.
        intervalGroup.clearCheck();
        customRadioButton.setChecked(true);

        selectedInterval = customRadioButton.getId();
    }

    private void selectInterval(AppEnums.RefreshInterval refreshInterval) {
        // When called from onCreate the views do not exist yet, so checkRadioButton does nothing;
        // onCreateView applies the id again once the views are bound.
        selectedInterval = PosterUtils.getItemId(refreshInterval);
        checkRadioButton(selectedInterval);
    }

    private void checkRadioButton(int id) {
        if (customRadioButton != null && id == R.id.radiobutton_custom) {
            customRadioButton.setChecked(true);
        } else if (intervalGroup != null) {
            // The listener is detached during this programmatic check so onCheckedChanged does not
            // run and uncheck the custom button.
            intervalGroup.setOnCheckedChangeListener(null);
            intervalGroup.check(id);
            intervalGroup.setOnCheckedChangeListener(this);
        }
    }

    public AppEnums.RefreshInterval getSelected() {
        return PosterUtils.getIntervalId(selectedInterval);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only a real preset id is handled; the preset becomes the selection and the custom button
        // is unchecked so two choices never show at once.
        if (-1 != checkedId) {
            intervalGroup.check(checkedId);
            selectedInterval = intervalGroup.getCheckedRadioButtonId();
            customRadioButton.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.radiobutton_custom_item:
                // Tapping the custom row only selects it; the stored seconds are changed only
                // through the settings icon.
                if (!customRadioButton.isChecked())
                    selectCustomInterval();
                break;
            case R.id.radiobutton_custom_setting: {
                Fragment fragment = new PosterSlideshowCustomIntervalFragment();
                Bundle cib = new Bundle();
                // Passes the current custom seconds so the custom screen opens its pickers at that
                // value.
                cib.putInt("interval", customInterval);
                fragment.setArguments(cib);
                // Set before the replace so that onResume, after the user comes back, knows to
                // read the result.
                calledCustomInterval = true;
                replaceFragment(fragment);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Arguments are required: "CurrentInterval" holds the enum and "CustomInterval" holds the
        // custom seconds.
        selectInterval((AppEnums.RefreshInterval) b.getSerializable("CurrentInterval"));
        customInterval = b.getInt("CustomInterval");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poster_slideshow_interval, container, false);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.poster_slideshow_toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.poster_fragment_title_display_time);
        showToolbarUpNavigation(true);

        if (savedInstanceState != null) {
            // Saved state overrides the values that onCreate took from the arguments.
            calledCustomInterval = savedInstanceState.getBoolean("CalledCustomInterval");
            customInterval = savedInstanceState.getInt("CustomInterval");
            selectInterval((AppEnums.RefreshInterval) savedInstanceState.getSerializable("CurrentInterval"));
        }

        customRadioButton = (RadioButton) rootView.findViewById(R.id.radiobutton_custom);
        View customRadioButtonItem = rootView.findViewById(R.id.radiobutton_custom_item);
        ImageView customRadioButtonSet = (ImageView) rootView.findViewById(R.id.radiobutton_custom_setting);
        customRadioButtonItem.setOnClickListener(this);
        customRadioButtonSet.setOnClickListener(this);
        customSubText = (TextView) rootView.findViewById(R.id.radiobutton_custom_sub_text);
        // The sub text shows the custom seconds as formatted by PosterUtils.
        customSubText.setText(PosterUtils.getCustomIntervalString(getActivity(), customInterval));


        intervalGroup = (RadioGroup) rootView.findViewById(R.id.group_interval);
        intervalGroup.setOnCheckedChangeListener(this);
        checkRadioButton(selectedInterval);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            ToastHelper.announce(getContext(), getString(R.string.poster_fragment_title_display_time));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared on the first resume after the custom screen, even when the result is 0.
        if (calledCustomInterval) {
            calledCustomInterval = false;
            AppGlobals b = (AppGlobals) getActivity().getApplication();
            // 0はカスタム設定画面で設定せずに戻った場合
            if (b.getSelectedIndex() == 0)
                return;
            // Example: confirming 1m 30s on the custom screen leaves 90, so customInterval becomes
            // 90, the custom button is checked and its sub text is updated.
            customInterval = b.getSelectedIndex();
            selectCustomInterval();
            customSubText.setText(PosterUtils.getCustomIntervalString(getActivity(), customInterval));
            calledCustomInterval = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppGlobals g = (AppGlobals) getActivity().getApplication();
        // Runs on every stop, so the globals always receive the current selection and custom
        // seconds, and the selected-index slot is overwritten with customInterval.
        g.setRefreshInterval(getSelected());
        g.setSelectedIndex(customInterval);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("CalledCustomInterval", calledCustomInterval);
        outState.putInt("CustomInterval", customInterval);
        // getSelected turns the checked button id back into the enum before it is saved.
        outState.putSerializable("CurrentInterval", getSelected());
    }
}
