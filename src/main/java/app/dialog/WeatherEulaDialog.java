/*
 * Shows a weather-data agreement dialog built the same way as the privacy dialog: a message, a
 * link-styled text in an inflated row, and cancel and agree buttons.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.util.AppHelper;

import jp.co.draratro.lspx001.R;

public class WeatherEulaDialog extends DialogFragment{
	private DialogInterface.OnClickListener positiveButtonListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.poster_button_gps_update);
		builder.setMessage(R.string.dialog_weather_eula);

		View view = View.inflate(getActivity(), R.layout.dialog_poster_weather_location, null);
		TextView buttonAgreement = (TextView) view.findViewById(R.id.button_location_agreement);
		buttonAgreement.setOnClickListener(agreementClickListener);
		buttonAgreement.setText(Html.fromHtml(getString(R.string.dialog_link_weather_eula)));
		builder.setView(view);

		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_agree_continue, positiveButtonListener);

		dialog = builder.create();
		return dialog;
	}

	/**
	 * Must be called before onCreateDialog runs, because the builder takes the listener then; a
	 * later call does not change an already built dialog, and null leaves agree as a plain
	 * dismiss.
	 */
	public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
		positiveButtonListener = listener;
	}

	private final View.OnClickListener agreementClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			dismiss();

			// The link opens a fixed URL from a string resource, needing no context lookup.
			String urlLocationPermission = getString(R.string.url_accuweather_api_agreement);
			AppHelper.openUrl(getActivity(), urlLocationPermission);
		}
	};

}
