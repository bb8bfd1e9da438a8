/*
 * Shrinks an AlertDialog's title text so that it fits the title's width. When the dialog is shown,
 * findTitleView looks up the platform's title TextView and records its starting text size. It then
 * registers a layout listener, and after each layout pass that listener calls setTitle. setTitle
 * computes a fitting pixel size with NiceFitText.TextSizeCalculator, always starting from the
 * recorded size. Dismissal removes both listeners and resets the fields, so the next show repeats
 * the lookup. Until the view is found, setTitle passes the title straight to the dialog.
 */
package jp.co.draratro.ts.lspxp1.util.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public abstract class AutoFitTitleDialog extends DialogFragment {

    private TextView titleView;
    /**
     * Starting size in pixels, read once per show. Each fit starts from this value rather than the
     * last shrunk size, so a shorter title can grow back. A non-null value also tells
     * findTitleView that the lookup is already done.
     */
    private Float titleTextSize;

    public AutoFitTitleDialog() {
		super();
	}

    /**
     * Runs after every layout pass, when the title view's width is known, and re-fits the text
     * currently shown.
     */
    private ViewTreeObserver.OnGlobalLayoutListener titleLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (titleView == null || titleView.getText() == null) {
                return;
            }
            setTitle(titleView.getText().toString());
        }
    };

	/**
	 * Undoes what onActivityCreated and findTitleView set up and clears both fields, so a later
	 * show looks up the title view again.
	 */
	private void release(DialogInterface dialog) {
        if (dialog != null && dialog instanceof Dialog) {
            ((Dialog)dialog).setOnShowListener(null);
        }

        if (titleView != null && titleView.getViewTreeObserver() != null) {
            titleView.getViewTreeObserver().removeOnGlobalLayoutListener(titleLayoutListener);
        }

        titleView = null;
        titleTextSize = null;
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the dialog created for this fragment to be an AlertDialog; any other
        // Dialog type throws ClassCastException here.
        AlertDialog dialog = (AlertDialog)getDialog();

        if (dialog == null) {
            return;
        }

        // The title view only exists in the hierarchy once the dialog is shown, so the lookup
        // waits for onShow.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                findTitleView();
            }
        });
    }

    private void findTitleView() {
        if (titleTextSize != null) {
            return;
        }

        AlertDialog dialog = (AlertDialog)getDialog();
        if (dialog == null) {
            return;
        }

        // The title TextView is found by the platform's id name. If no view is found,
        // titleTextSize stays null and the next show tries again.
        int titleId = getResources().getIdentifier("alertTitle", "id", "android");

        titleView = (TextView) dialog.findViewById(titleId);
        if (titleView == null) {
            return;
        }

        titleTextSize = titleView.getTextSize();

        // With no observer available, the title is fitted once right away instead of after each
        // layout.
        if (titleView.getViewTreeObserver() == null) {
            if (titleView.getText() != null) {
                setTitle(titleView.getText().toString());
            }
            return;
        }

        titleView.getViewTreeObserver().addOnGlobalLayoutListener(titleLayoutListener);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        release(dialog);
    }

    public void setTitle(String title) {
        if (titleView == null) {
            AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog == null) {
                return;
            }
            dialog.setTitle(title);
            return;
        }

        NiceFitText.TextSizeCalculator calculator = new NiceFitText.TextSizeCalculator();
        calculator.paint = titleView.getPaint();

        // A 30 px margin is taken off the view width, and the padding is passed separately. For
        // example, a 600 px wide view gives a width of 570 before padding.
        int width = titleView.getWidth() - 30;
        int paddingLeft = titleView.getPaddingLeft();
        int paddingRight = titleView.getPaddingRight();

        float calculatedSize = calculator.computeFittingSize(
            title,
            width,
            titleTextSize,
            paddingLeft,
            paddingRight
        );

        // Pixel units are used because getTextSize and the calculator work in pixels; a scaled
        // unit would resize the value again.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, calculatedSize);

        titleView.setText(title);
   }

}
