/*
 * Lets the user enter a custom slideshow interval as hours, minutes and seconds on three
 * NumberPickers, and hands the total in seconds back through the application's selected-index
 * slot. onCreate reads the starting interval from the "interval" argument and resets that slot to
 * 0. onCreateView splits the interval into the three picker values, and value changes keep the set
 * button disabled while all three are zero. onClick stores the total and pops the back stack, and
 * onSaveInstanceState writes the current total so a re-created view shows the unconfirmed edits.
 */
package app.slideshow;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import app.base.BaseFragment;
import app.util.ToastHelper;

import java.util.Locale;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;

public class PosterSlideshowCustomIntervalFragment extends BaseFragment
        implements View.OnClickListener,  NumberPicker.OnValueChangeListener {

    // 表示間隔のカスタム設定

    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private NumberPicker secondPicker;
    private Button setButton;
    /**
     * Total seconds used to seed the pickers: taken from the arguments in onCreate, then replaced
     * by saved state in onCreateView if there is any.
     */
    private int interval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_poster_slideshow_custom_interval, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.poster_slideshow_toolbar);
        setToolBar(toolbar);
        setToolbarTitle(R.string.poster_item_playback_custom);
        showToolbarUpNavigation(true);

        if (savedInstanceState != null) {
            // A saved total takes priority over the argument, so edits made before re-creation are
            // kept.
            interval = savedInstanceState.getInt("interval");
        }

        hourPicker = (NumberPicker)rootView.findViewById(R.id.poster_slideshow_custum_interval_hour);
        // Hours run 0 to 11, so the largest total is 11*3600 + 59*60 + 59 = 43199 seconds.
        hourPicker.setMaxValue(11);
        hourPicker.setMinValue(0);
        minutePicker = (NumberPicker)rootView.findViewById(R.id.poster_slideshow_custum_interval_minute);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        secondPicker = (NumberPicker)rootView.findViewById(R.id.poster_slideshow_custum_interval_second);
        secondPicker.setMaxValue(59);
        secondPicker.setMinValue(0);

        // Zero-pads to two digits (7 shows as "07"); it is applied to minutes and seconds but not
        // to hours.
        NumberPicker.Formatter format = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return (String.format(Locale.getDefault(), "%02d", value));
            }
        };

        minutePicker.setFormatter(format);
        secondPicker.setFormatter(format);

        hourPicker.setOnValueChangedListener(this);
        minutePicker.setOnValueChangedListener(this);
        secondPicker.setOnValueChangedListener(this);

        // Example: interval 3725 gives hour 3725/3600 = 1, minute (3725 % 3600)/60 = 125/60 = 2,
        // second 3725 % 60 = 5.
        hourPicker.setValue(interval / 3600);
        minutePicker.setValue((interval % 3600) / 60);
        secondPicker.setValue(interval % 60);

        setButton = (Button)rootView.findViewById(R.id.poster_slideshow_custom_setting);
        setButton.setOnClickListener(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            ToastHelper.announce(getContext(), getString(R.string.poster_item_playback_custom));

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // getArguments must not be null here, or this line throws; onCreate runs before
        // onCreateView, so this value reaches the pickers unless saved state overrides it.
        interval =  b.getInt("interval");
        ((AppGlobals) getActivity().getApplication()).setSelectedIndex(0);
    }

    public void onResume(){
        super.onResume();
        // Recomputed on every resume so the button matches the restored picker values; setButton
        // exists because onCreateView ran first.
        setButton.setEnabled(!isIntervalZero());
    }

    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // The pickers are only assigned in onCreateView, so this guard avoids calling getValue on
        // null fields.
        if(secondPicker != null && minutePicker != null && hourPicker != null){
            outState.putInt("interval" , getTotalSeconds());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.poster_slideshow_custom_setting: {
                AppGlobals b = (AppGlobals) getActivity().getApplication();
                // The total is never 0 here because the button is disabled at zero; for example 0h
                // 1m 30s stores 90.
                b.setSelectedIndex(getTotalSeconds());

                getFragmentManager().popBackStack();
                break;
            }
            default:
                break;
        }
    }

    public void onValueChange(NumberPicker picker, int oldVal, int newVal){
        // Any picker change re-checks all three values, so the button is enabled as soon as one of
        // them is nonzero.
        setButton.setEnabled(!isIntervalZero());
    }

    private int getTotalSeconds(){
        // Example: 2h 3m 4s gives 4 + 3*60 + 2*3600 = 7384.
        return secondPicker.getValue() + minutePicker.getValue() * 60 + hourPicker.getValue() * 3600;
    }

    private boolean isIntervalZero(){
        return (hourPicker.getValue() == 0 && minutePicker.getValue() == 0 && secondPicker.getValue() == 0);
    }
}
