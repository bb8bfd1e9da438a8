/*
 * Shows a privacy-policy agreement dialog with cancel and agree buttons plus an inflated row whose
 * link-styled text, when tapped, closes the dialog and opens the policy URL from AppHelper. The
 * agree listener is read once in onCreateDialog, so setPositiveButtonListener must be called
 * before the dialog is created.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.util.AppHelper;

import jp.co.draratro.lspx001.R;

public class PrivacyPolicyDialog extends DialogFragment {
	private DialogInterface.OnClickListener positiveButtonListener;

	/**
	 * Returns the host activity's application context, or throws IllegalAccessException when the
	 * fragment has no activity or that context is null, so callers handle detachment in one catch.
	 */
	public synchronized Context getContextEx() throws IllegalAccessException {
		Context activity = this.getActivity();
		if (activity != null) {
			Context activityContext = activity.getApplicationContext();
			if (activityContext != null) {
				return activityContext;
			}

			throw new IllegalAccessException("getApplicationContext() returned null");
		}

		throw new IllegalAccessException("getActivity() returned null");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.poster_new_privacypolicy);
		builder.setMessage(R.string.dialog_new_privacypolicy);

		View view = View.inflate(getActivity(), R.layout.dialog_poster_weather_location, null);
		TextView buttonAgreement = (TextView) view.findViewById(R.id.button_location_agreement);
		buttonAgreement.setOnClickListener(agreementClickListener);
		// Html.fromHtml renders the markup held in the string resource instead of showing the tags
		// as text.
		buttonAgreement.setText(Html.fromHtml(getString(R.string.dialog_link_new_privacypolicy)));
		builder.setView(view);

		builder.setNegativeButton(R.string.button_cancel, null);
		builder.setPositiveButton(R.string.button_agree_continue, positiveButtonListener);

		dialog = builder.create();
		return dialog;
	}

	public void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
		positiveButtonListener = listener;
	}

	private final View.OnClickListener agreementClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Dismisses before opening the URL; if the fragment is detached the catch below just
			// skips opening.
			dismiss();
			try {
				final Context context = getContextEx();
				String urlLocationPermission = AppHelper.getPrivacyPolicyUrl(context);
				AppHelper.openUrl(getActivity(), urlLocationPermission);
			} catch (IllegalAccessException e) {
				// not attached to an activity; nothing to open
			}
		}
	};

}
