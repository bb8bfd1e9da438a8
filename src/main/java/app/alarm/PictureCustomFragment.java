/*
 * Edits one custom picture mode on the connected device with seven sliders: saturation,
 * brightness, contrast, sharpness, and red, green and blue white balance. Touch moves and
 * accessibility scroll actions are both turned into range values and sent through the base
 * fragment's setters. Full parameter reads and device-side changes flow back into the sliders. The
 * mode is read from the "keyCustomNo" argument in onStart, parameters are requested on resume, and
 * on pause a custom mode is saved on a background thread. Other screens poll that thread through
 * isSaving.
 */
package app.alarm;

import app.ble.BleCommandDefs.BleCommandType;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import app.ble.BaseFragment;
import app.ble.BleAccess;
import app.util.DialogHelper;
import app.util.MessageFormatter;
import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.OffsetSeekBar;
import jp.co.draratro.ts.lspxp1.util.view.ProgressOverlay;
import jp.co.draratro.ts.lspxsdk.ble.controller.BleError;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureMode;
import jp.co.draratro.ts.lspxsdk.ble.model.PictureParameters;
import jp.co.draratro.ts.lspxsdk.ble.model.PropertyInt;

public class PictureCustomFragment extends BaseFragment implements View.OnClickListener
		, SeekBar.OnSeekBarChangeListener, OffsetSeekBar.OnAccessibilityKeyListener {
	private static final String TAG = "a0.f";

	/**
	 * Stays Preset1 until onStart reads the arguments. While the mode is not custom, both the
	 * reset button and the save on pause do nothing.
	 */
	private PictureMode mode = PictureMode.Preset1;
	private ProgressOverlay progressHelper;
	private RelativeLayout customLayout;
	/**
	 * Set when a reset is issued, so that the next parameters reply announces completion once and
	 * then clears the flag.
	 */
	private boolean pendingCompleteDialog = false;
	private OffsetSeekBar saturationSlider;
	private OffsetSeekBar brightnessSlider;
	private OffsetSeekBar contrastSlider;
	private OffsetSeekBar sharpnessSlider;
	private OffsetSeekBar redSlider;
	private OffsetSeekBar greenSlider;
	private OffsetSeekBar blueSlider;

	/**
	 * Sends both touch changes and accessibility key actions from the slider back to this
	 * fragment. If the id is not in the layout, findViewById returns null and the listener call
	 * throws NullPointerException.
	 */
	private OffsetSeekBar findSlider(View root, int id) {
		OffsetSeekBar slider = (OffsetSeekBar) root.findViewById(id);
		slider.setOnSeekBarChangeListener(this);
		slider.setOnAccessibilityKeyListener(this);
		return slider;
	}

	/**
	 * Static and volatile so that isSaving can read it from other fragments and from timer
	 * threads. It is non-null from the moment the thread is created until its retry loop ends, and
	 * while it is non-null a second save is refused.
	 */
	private static volatile Thread saveThread;

	public static boolean isSaving() {
		return saveThread != null;
	}

	private void reloadSettings() {
		requestPictureParameters();
	}

	private void saveCustomMode(final PictureMode mode) {
		try {
			// If getContextEx throws IllegalAccessException, no thread is created and the
			// exception is swallowed by the catch below.
			final Context context = getContextEx();
			if (saveThread != null)
				return;

			saveThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// For example, with a retry count of 3, three LOW_LAYER_UNKNOWN errors in a
					// row use up the loop. A success or any other error code exits on the first
					// attempt. A count of 0 or less makes no attempt at all.
					int retryCount = BleCommandType.PICTURE_CUSTOM_SAVE.getRetryCount();
					// only low-layer errors are retried; any other error ends the attempt
					retry: for (; retryCount > 0; retryCount--) {
						try {
							BleAccess.getConnection(context).getPictureTuneIfs().save(mode);
							break retry;
						} catch (BleError e) {
							switch (e.code) {
							case LOW_LAYER_UNKNOWN:
								continue retry;
							default:
								break retry;
							}
						}
					}
					// Cleared whether the save succeeded or failed, which lets pollers such as
					// PictureQualityFragment hide their progress overlay.
					saveThread = null;
				}
			});
			saveThread.start();
		} catch (IllegalAccessException e) {
			// ignore
		}
	}

	@Override
	protected String getLogTag() {
		return TAG;
	}

	@Override
	protected boolean onBleError(BleCommandType command, BleError e) {
		// Hidden before the base class is consulted, so the overlay never stays up after a failed
		// command, even when the base class handles the error.
		progressHelper.fadeOut();
		if (super.onBleError(command, e)) {
			return true;
		}

		try {
			// Only reset, save and full-parameter reads show the cannot-connect dialog. Every
			// other command falls through and returns false, which reports the error as unhandled.
			switch (command) {
			case PICTURE_CUSTOM_RESET:
			case PICTURE_CUSTOM_SAVE:
			case PICTURE_ALL_PARAMETERS_GET:
				FragmentActivity activityContext = getActivityEx();
				DialogHelper.showMessageDialog(activityContext,
						activityContext.getString(R.string.error_dialog_title_cannot_connect),
						MessageFormatter.format(activityContext, R.string.error_dialog_cannot_connect, getString(R.string.name_product), getString(R.string.app_name_disp)));
				return true;
			default:
				break;
			}
		} catch (IllegalAccessException e1) {
			// ignore
		}
		return false;
	}

	@Override
	protected void onPictureParametersReceived(PictureParameters parameters, boolean fromUI) {
		progressHelper.fadeOut();
		// A reset sets this flag in onClick, so the completion announcement fires on the
		// parameters reply that follows the reset.
		if (pendingCompleteDialog) {
			ToastHelper.announce(getContext(), getString(R.string.dialog_title_complete));
			pendingCompleteDialog = false;
		}
		super.onPictureParametersReceived(parameters, fromUI);

		// sliders with a set request still in flight keep their current position
		if (!isRequestPending(BleCommandType.PICTURE_SATURATION_SET)) {
			updateSlider(saturationSlider, parameters.saturation);
		}
		if (!isRequestPending(BleCommandType.PICTURE_BRIGHTNESS_SET)) {
			updateSlider(brightnessSlider, parameters.brightness);
		}
		if (!isRequestPending(BleCommandType.PICTURE_CONTRAST_SET)) {
			updateSlider(contrastSlider, parameters.contrast);
		}
		if (!isRequestPending(BleCommandType.PICTURE_SHARPNESS_SET)) {
			updateSlider(sharpnessSlider, parameters.sharpness);
		}
		// All three colour sliders check the same RGB set command, because white balance is sent
		// as one triple. A pending colour change therefore freezes red, green and blue together.
		if (!isRequestPending(BleCommandType.PICTURE_RGB_SET)) {
			updateSlider(redSlider, parameters.rgbR);
		}
		if (!isRequestPending(BleCommandType.PICTURE_RGB_SET)) {
			updateSlider(greenSlider, parameters.rgbG);
		}
		if (!isRequestPending(BleCommandType.PICTURE_RGB_SET)) {
			updateSlider(blueSlider, parameters.rgbB);
		}
	}

	@Override
	protected void onBrightnessChanged(PropertyInt value, boolean self, boolean error) {
		super.onBrightnessChanged(value, self, error);
		// Changes this fragment made itself, and changes that failed, leave the slider where the
		// user put it.
		if (!self && !error) {
			updateSlider(brightnessSlider, value);
		}
	}

	@Override
	protected void onContrastChanged(PropertyInt value, boolean self, boolean error) {
		super.onContrastChanged(value, self, error);
		if (!self && !error) {
			updateSlider(contrastSlider, value);
		}
	}

	@Override
	protected void onWhiteBalanceChanged(PropertyInt[] values, boolean self, boolean error) {
		super.onWhiteBalanceChanged(values, self, error);
		if (!self && !error) {
			updateSlider(redSlider, values[0]);
			updateSlider(greenSlider, values[1]);
			updateSlider(blueSlider, values[2]);
		}
	}

	@Override
	protected void onSaturationChanged(PropertyInt value, boolean fromUI, boolean error) {
		super.onSaturationChanged(value, fromUI, error);
		// Unlike the other change handlers, this one checks only fromUI. It updates the slider
		// even when error is true.
		if (fromUI)
			return;
		updateSlider(saturationSlider, value);
	}

	@Override
	protected void onSharpnessChanged(PropertyInt value, boolean self, boolean error) {
		super.onSharpnessChanged(value, self, error);
		if (!self && !error) {
			updateSlider(sharpnessSlider, value);
		}
	}

	@Override
	public void onKey(OffsetSeekBar target, int keyCode) {
		// Accessibility scroll actions move the progress by the slider's key increment. Any other
		// code leaves the progress unchanged but still resends the current value below.
		int current = target.getProgress();
		switch (keyCode) {
		case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
			current += target.getKeyProgressIncrement();
			break;
		case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
			current -= target.getKeyProgressIncrement();
			break;
		}
		target.setProgress(current);
		switch (target.getId()) {
		case R.id.slider_saturation:
			// The progress is read back after setProgress, which clamps it to the bar's range. The
			// value sent therefore matches what the slider shows.
			int value = target.toRangeValue(target.getProgress());
			setSaturation(value);
			break;
		case R.id.slider_brightness:
			value = target.toRangeValue(target.getProgress());
			setBrightness(value);
			break;
		case R.id.slider_contrast:
			value = target.toRangeValue(target.getProgress());
			setContrast(value);
			break;
		case R.id.slider_sharpness:
			value = target.toRangeValue(target.getProgress());
			setSharpness(value);
			break;
		case R.id.slider_white_balance_r:
		case R.id.slider_white_balance_g:
		case R.id.slider_white_balance_b:
			{
				// Whichever colour slider moved, the current red, green and blue values are sent
				// together in that order.
				int[] ints = {
					redSlider.toRangeValue(redSlider.getProgress()),
					greenSlider.toRangeValue(greenSlider.getProgress()),
					blueSlider.toRangeValue(blueSlider.getProgress()),
				};
				setWhiteBalance(ints);
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.button_reset:
			// Reset applies only to custom modes. Parameters are requested again right after the
			// reset so the sliders pick up the reset values, and the progress overlay is hidden
			// when that reply or an error arrives.
			if (mode.isCustom()) {
				progressHelper.fadeIn();
				pendingCompleteDialog = true;
				ToastHelper.announce(getContext(), getString(R.string.dialog_title_setting));
				resetPictureCustom(mode);
				reloadSettings();
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting_screen_quality_custom, container, false);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		setToolBar(toolbar);
		showToolbarUpNavigation(true);

		saturationSlider = findSlider(view, R.id.slider_saturation);
		brightnessSlider = findSlider(view, R.id.slider_brightness);
		contrastSlider = findSlider(view, R.id.slider_contrast);
		sharpnessSlider = findSlider(view, R.id.slider_sharpness);
		redSlider = findSlider(view, R.id.slider_white_balance_r);
		greenSlider = findSlider(view, R.id.slider_white_balance_g);
		blueSlider = findSlider(view, R.id.slider_white_balance_b);

		view.findViewById(R.id.button_reset).setOnClickListener(this);
		progressHelper = ProgressOverlay.attach(getActivity(), view);

		customLayout = (RelativeLayout) view.findViewById(R.id.screen_quality_custom);

		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user-driven changes are forwarded. Progress set from code reports fromUser as
		// false, so refreshing the sliders from the device does not send the values back.
		if (!fromUser)
			return;

		OffsetSeekBar target = (OffsetSeekBar) seekBar;
		int current = target.getProgress();
		int value = target.toRangeValue(current);
		switch (seekBar.getId()) {
		case R.id.slider_saturation:
			setSaturation(value);
			break;
		case R.id.slider_brightness:
			setBrightness(value);
			break;
		case R.id.slider_contrast:
			setContrast(value);
			break;
		case R.id.slider_sharpness:
			setSharpness(value);
			break;
		case R.id.slider_white_balance_r:
		case R.id.slider_white_balance_g:
		case R.id.slider_white_balance_b:
			{
				int[] ints = {
					redSlider.toRangeValue(redSlider.getProgress()),
					greenSlider.toRangeValue(greenSlider.getProgress()),
					blueSlider.toRangeValue(blueSlider.getProgress()),
				};
				setWhiteBalance(ints);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Parameters are requested again on every resume so the sliders reflect the device after
		// returning to this screen.
		reloadSettings();
	}

	@Override
	public void onPause() {
		// The overlay is hidden before the screen is left. The save below runs in the background
		// and is skipped if a previous save is still running.
		progressHelper.fadeOut();
		super.onPause();
		if (mode.isCustom()) {
			saveCustomMode(mode);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStart() {
		super.onStart();
		Bundle args = getArguments();
		if (args != null) {
			// If the argument is missing, getInt yields 0 and that value is passed to fromValue.
			mode = PictureMode.fromValue(args.getInt("keyCustomNo"));

			int titleStringID;
			if (mode == PictureMode.Custom1) {
				titleStringID = R.string.setting_item_picture_custom_1;
				setToolbarTitle(R.string.setting_item_picture_custom_1);
				// On Android P and later the pane title is set and the method returns before the
				// toast, so the spoken title is announced only on older versions. Non-custom modes
				// return early and get no title change.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					customLayout.setAccessibilityPaneTitle(getString(R.string.setting_item_picture_custom_1));
					return;
				}
			} else if (mode == PictureMode.Custom2) {
				titleStringID = R.string.setting_item_picture_custom_2;
				setToolbarTitle(R.string.setting_item_picture_custom_2);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					customLayout.setAccessibilityPaneTitle(getString(R.string.setting_item_picture_custom_2));
					return;
				}
			} else {
				return;
			}
			ToastHelper.announce(getContext(),getString(titleStringID));
		}
	}
}
