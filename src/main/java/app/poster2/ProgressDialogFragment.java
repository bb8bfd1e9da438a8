/*
 * Shows slideshow upload progress as an alert dialog with a progress bar and sent/total counters.
 * The counters stay hidden until displayCountText is called. Counts and the completed flag are
 * kept in fields, so values set before the views or dialog exist are applied later, in
 * onCreateDialog and onStart. While in progress only Cancel is shown; once complete, only OK is
 * shown. Both buttons forward to the ConfirmDialogListener and then dismiss.
 */
package app.poster2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.view.AutoFitTitleDialog;
import jp.co.draratro.ts.lspxp1.util.view.ConfirmDialogListener;

public class ProgressDialogFragment extends AutoFitTitleDialog {

    private TextView separatorView;
    private TextView totalCountView;
    private TextView sentCountView;
    private ProgressBar progressBar;

    /**
     * Cached so that setSentCount and setTotalCount calls made before onCreateDialog are shown
     * once the views exist.
     */
    private int sentCount = 0;
    private int totalCount = 0;

    /**
     * Remembers the chosen style so that onStart can apply it again whenever the dialog starts.
     */
    private boolean completed = false;

    private ConfirmDialogListener dialogListener = null;

    public ProgressDialogFragment() {
        super();
    }

    /**
     * Must be called after onCreateDialog, because the views are null until then.
     */
    public void displayCountText() {
        separatorView.setVisibility(TextView.VISIBLE);
        totalCountView.setVisibility(TextView.VISIBLE);
        sentCountView.setVisibility(TextView.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflateView = inflater.inflate(R.layout.dialog_poster_slideshow_progress, null);

        progressBar = (ProgressBar) inflateView.findViewById(R.id.progress_upload);
        sentCountView = (TextView) inflateView.findViewById(R.id.text_sent_items);
        totalCountView = (TextView) inflateView.findViewById(R.id.text_total_items);
        separatorView = (TextView) inflateView.findViewById(R.id.text_separator);

        // Pushes any counts set before the dialog was built into the newly inflated views.
        setSentCount(sentCount);
        setTotalCount(totalCount);

        separatorView.setVisibility(TextView.INVISIBLE);
        sentCountView.setVisibility(TextView.INVISIBLE);
        totalCountView.setVisibility(TextView.INVISIBLE);

        builder.setView(inflateView)
                .setTitle(R.string.dialog_title_setting)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // setDialogListener must have been called before any button click, because
                        // the listener is not null-checked.
                        dialogListener.onPositiveClick();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialogListener.onNegativeClick();
                        dismiss();
                    }
                });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart, when the dialog is showing and getButton returns real
        // buttons. Earlier calls to the style setters only record the flag.
        if (completed) {
            setCompleteStyle();
        } else {
            setProgressStyle();
        }
    }

    /**
     * If the dialog does not exist yet, only the flag is set, and onStart applies the style later.
     */
    public void setCompleteStyle() {
        completed = true;

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setTitle(R.string.dialog_title_complete);
            dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(Button.VISIBLE);
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(Button.GONE);
        }
    }

    public void setDialogListener(ConfirmDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * Needs onCreateDialog to have run first; progressBar is null before that.
     */
    public void setProgress(int number) {
        progressBar.setProgress(number);
    }

    public void setProgressStyle() {
        completed = false;
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setTitle(R.string.dialog_title_setting);
            dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(Button.GONE);
            dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(Button.VISIBLE);
        }
    }

    public void setSentCount(int count) {
        sentCount = count;
        if (sentCountView != null) {
            String sentCountText = String.valueOf(count);
            sentCountView.setText(sentCountText);
        }
    }

    public void setTotalCount(int count) {
        totalCount = count;
        if (totalCountView != null) {
            String totalCountText = String.valueOf(count);
            totalCountView.setText(totalCountText);
        }
    }

    /**
     * Sets the maximum and resets the bar to zero; like setProgress, it needs the views to have
     * been created.
     */
    public void startProgress(int max) {
        progressBar.setMax(max);

        progressBar.setProgress(0);
    }
}
