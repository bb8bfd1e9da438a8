/*
 * Lets the user pick one of five picture modes, three presets and two custom, through checkboxes
 * that act as a radio group, and opens the custom editor for either custom mode. A map from each
 * checkbox to its mode drives both the listener binding and the exclusive check state. A user's
 * pick is sent to the device, while device-side mode changes only update the boxes. On resume the
 * screen requests the current mode and status, and while PictureCustomFragment is still saving it
 * shows a progress overlay that a timer polls in order to hide it.
 */
package app.alarm;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import app.ble.BaseFragment;
import app.util.ToastHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.CheckBoxFromUser;
import jp.co.draratro.ts.lspxp1.util.view.CheckedChangeListener;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureMode;

public class PictureQualityFragment extends BaseFragment implements View.OnClickListener
		, CheckedChangeListener {
	private static final String TAG = "a0.g";

	/**
	 * Keys are the checkbox views and values are their PictureMode. This map is the only record of
	 * which box stands for which mode.
	 */
	private HashMap modeByCheckbox = new HashMap();
	private CheckBoxFromUser presetBox1;
	private CheckBoxFromUser presetBox2;
	private CheckBoxFromUser presetBox3;
	private CheckBoxFromUser customBox1;
	private CheckBoxFromUser customBox2;
	private ProgressOverlay progressHelper;
	/**
	 * Volatile because it is set on the UI thread and cleared from the timer's own thread.
	 */
	private volatile Timer refreshTimer;

	private void bindCheckboxListeners(Map m) {
		Set set = m.entrySet();
		Iterator e = set.iterator();
		while (e.hasNext()) {
			Map.Entry element = (Map.Entry)e.next();
			CheckBoxFromUser box = (CheckBoxFromUser) element.getKey();
			box.setOnCheckedChangeListener(this);
		}
	}

	private static void selectModeForButton(Map m, CompoundButton button) {
		PictureMode mode = (PictureMode) m.get(button);
		updateCheckboxes(m, mode);
	}

	private static void updateCheckboxes(Map m, PictureMode mode) {
		Set set = m.entrySet();
		Iterator e = set.iterator();
		while (e.hasNext()) {
			Map.Entry element = (Map.Entry)e.next();
			Object value = element.getValue();
			CheckBoxFromUser box = (CheckBoxFromUser) element.getKey();
			// Only the box whose mapped mode is the same object as the given mode is checked. A
			// mode that is not in the map unchecks every box.
			box.setCheckedFromCode(value == mode);
		}
	}

	private void startWaitingForSave() {
		// If a poll is already running, no second timer or announcement is started.
		if (refreshTimer != null)
			return;
		progressHelper.fadeIn();
		ToastHelper.announce(getContext(), getString(R.string.accessibility_common_processing));
		refreshTimer = new Timer();
		// poll until the custom picture save has finished, then hide the progress overlay
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The check runs every 333 ms, starting immediately, so if no save is running the
				// overlay is hidden on the first tick.
				if (!PictureCustomFragment.isSaving()) {
					refreshTimer.cancel();
					refreshTimer = null;
					try {
						// This code runs on the timer thread, so fadeOut is posted to the UI
						// thread. If the activity cannot be obtained, the overlay stays visible.
						getActivityEx().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressHelper.fadeOut();
							}
						});
					} catch (IllegalAccessException e) {
						// ignore
					}
				}
			}
		}, 0, 333);
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected void onPictureModeChanged(PictureMode value, boolean self, boolean error) {
		super.onPictureModeChanged(value, self, error);
		// Only changes from elsewhere that succeeded move the check marks. The fragment's own
		// picks are already shown.
		if (!self && !error) {
			updateCheckboxes(modeByCheckbox, value);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		int id = buttonView.getId();
		switch (id) {
		case R.id.checkbox_preset1:
		case R.id.checkbox_preset2:
		case R.id.checkbox_preset3:
		case R.id.checkbox_custom1:
		case R.id.checkbox_custom2:
			CheckBoxFromUser box = (CheckBoxFromUser) buttonView;
			// An attempt by the user to uncheck the selected box is undone, so one mode always
			// stays selected.
			if (!isChecked) {
				box.setCheckedFromCode(true);
			} else {
				// The other boxes are unchecked first, and only then is the chosen mode sent to
				// the device.
				selectModeForButton(modeByCheckbox, buttonView);
				PictureMode mode = (PictureMode) modeByCheckbox.get(buttonView);
				setPictureMode(mode);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		Fragment nextFragment;
		Bundle args;
		int id = view.getId();
		switch (id) {
		case R.id.button_setting_custom1:
			// Toggles the matching checkbox, then opens the editor with the mode value under
			// "keyCustomNo", which PictureCustomFragment.onStart reads.
			customBox1.setChecked(!customBox1.isChecked());
			nextFragment = new PictureCustomFragment();
			args = new Bundle();
			args.putInt("keyCustomNo", PictureMode.Custom1.value());
			nextFragment.setArguments(args);
			replaceFragment(nextFragment);
			break;
		case R.id.button_setting_custom2:
			customBox2.setChecked(!customBox2.isChecked());
			nextFragment = new PictureCustomFragment();
			args = new Bundle();
			args.putInt("keyCustomNo", PictureMode.Custom2.value());
			nextFragment.setArguments(args);
			replaceFragment(nextFragment);
			break;
		case R.id.checkbox_preset1:
			presetBox1.setChecked(!presetBox1.isChecked());
			break;
		case R.id.checkbox_preset2:
			presetBox2.setChecked(!presetBox2.isChecked());
			break;
		case R.id.checkbox_preset3:
			presetBox3.setChecked(!presetBox3.isChecked());
			break;
		case R.id.checkbox_custom1:
			customBox1.setChecked(!customBox1.isChecked());
			break;
		case R.id.checkbox_custom2:
			customBox2.setChecked(!customBox2.isChecked());
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting_screen_quality, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		setToolBar(toolbar);
		setToolbarTitle(R.string.setting_fragment_title_picture);
		showToolbarUpNavigation(true);

		presetBox1 = (CheckBoxFromUser) view.findViewById(R.id.checkbox_preset1);
		presetBox2 = (CheckBoxFromUser) view.findViewById(R.id.checkbox_preset2);
		presetBox3 = (CheckBoxFromUser) view.findViewById(R.id.checkbox_preset3);
		customBox1 = (CheckBoxFromUser) view.findViewById(R.id.checkbox_custom1);
		customBox2 = (CheckBoxFromUser) view.findViewById(R.id.checkbox_custom2);

		modeByCheckbox.put(presetBox1, PictureMode.Preset1);
		modeByCheckbox.put(presetBox2, PictureMode.Preset2);
		modeByCheckbox.put(presetBox3, PictureMode.Preset3);
		modeByCheckbox.put(customBox1, PictureMode.Custom1);
		modeByCheckbox.put(customBox2, PictureMode.Custom2);

		bindCheckboxListeners(modeByCheckbox);

		view.findViewById(R.id.checkbox_preset1).setOnClickListener(this);
		view.findViewById(R.id.checkbox_preset2).setOnClickListener(this);
		view.findViewById(R.id.checkbox_preset3).setOnClickListener(this);
		view.findViewById(R.id.checkbox_custom1).setOnClickListener(this);
		view.findViewById(R.id.checkbox_custom2).setOnClickListener(this);

		view.findViewById(R.id.button_setting_custom1).setOnClickListener(this);
		view.findViewById(R.id.button_setting_custom2).setOnClickListener(this);

		progressHelper = ProgressOverlay.attach(getActivity(), view);
		// Starts hidden. The poll started in onResume shows the overlay only when it begins
		// waiting for a save.
		progressHelper.fadeOut();

		// On Android P and later the screen title is not announced here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			ToastHelper.announce(getContext(), getString(R.string.setting_fragment_title_picture));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		requestPictureMode();
		requestPictureStatus();
		// Called after the mode and status requests, so a save still running from the custom
		// editor puts the progress overlay over this screen.
		startWaitingForSave();
	}
}
