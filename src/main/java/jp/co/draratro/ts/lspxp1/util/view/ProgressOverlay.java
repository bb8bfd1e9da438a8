package jp.co.draratro.ts.lspxp1.util.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import jp.co.draratro.lspx001.R;

/**
 * Frame overlay displaying a 'loading....' style progress display, for situations
 * where a request is being serviced and the user should wait.
 */
public class ProgressOverlay extends View {

    /**
     * All visibility and alpha changes act on progressView from the parent layout, not on this
     * View itself.
     */
    private View progressView;
    private TextView titleView;
    private ObjectAnimator fadeAnimator;
    public boolean dismissOnTap = false;

    /**
     * Associate a ProgressOverlay with the specified parentView, which should
     * include the layout file progress_overlay.xml.
     * <p>
     * Throws Resources.NotFoundException if the parentView does not contain a View with
     * the R.id.progress resource ID.
     *
     * @param context    the context to inflate the view
     * @param parentView the parentView for this ProgressOverlay
     */
    public static ProgressOverlay attach(Context context, View parentView) {

        final ProgressOverlay overlay = new ProgressOverlay(context);
        // Find the progress view inside the parent
        overlay.progressView = parentView.findViewById(R.id.progress);
        if (overlay.progressView == null) {
            throw new Resources.NotFoundException(
                    "confirm <include android:id=\"@+id/progress\" layout=\"@layout/progress_overlay\"/> onfragment");
        }

        // show() with non-null text needs R.id.title_progress inside the progress view.
        overlay.titleView = overlay.progressView.findViewById(R.id.title_progress);

        // Set up the click listener for the overlay
        overlay.progressView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap hides the overlay at once, without the fade, and only when dismissOnTap is
                // set.
                if (!overlay.dismissOnTap)
                    return;
                overlay.progressView.setVisibility(View.INVISIBLE);
            }
        });

        return overlay;
    }

    /**
     * Constructor.
     */
    public ProgressOverlay(Context context) {
        super(context);
    }

    public interface OverlayDismissListener {
    }

    /**
     * Fade out the ProgressOverlay, hiding it when done.
     */
    public synchronized void fadeOut() {
        // Don't animate if we're not already visible!
        if (progressView.getVisibility() != VISIBLE) {
            return;
        }

        float opacity = 1.0f;
        // Starting from the current alpha avoids a jump when a fade is reversed halfway, e.g. from
        // 0.4 rather than 1.0.
        if (fadeAnimator != null) {
            // animate from last opacity point
            fadeAnimator.pause();
            opacity = (float) fadeAnimator.getAnimatedValue();
            // Dropping the old listeners stops an earlier animation's end callback from acting
            // after this new fade takes over.
            fadeAnimator.removeAllListeners();
        }
        fadeAnimator = ObjectAnimator.ofFloat(progressView, "alpha", opacity, 0.0f);
        // Fade-out runs for 234 ms, shorter than the 345 ms fade-in.
        fadeAnimator.setDuration(234);
        fadeAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only at the end; its alpha is left at 0 until the next
                // fade-in.
                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        fadeAnimator.start();
    }

    /**
     * Fade out the ProgressOverlay on the UI thread of the given activity.
     */
    public void fadeOutFromAnyThread(Activity activity) {
        // A null activity makes this a silent no-op.
        if (activity == null) {
            return;
        }
        // The fade runs later on the UI thread, not before this method returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressOverlay.this.fadeOut();
            }
        });
    }

    public synchronized boolean isShowing() {
        return progressView.getVisibility() == VISIBLE;
    }

    /**
     * Shows the overlay, performing a fade-in animation.
     */
    public synchronized void fadeIn() {
        // Made visible before animating so the fade-in can be seen; on first use it starts from
        // alpha 0.
        progressView.setVisibility(VISIBLE);
        float opacity = 0.0f;
        if (fadeAnimator != null) {
            // animate from last opacity point
            fadeAnimator.pause();
            opacity = (float) fadeAnimator.getAnimatedValue();
            // Removes an earlier fade-out's end listener so it cannot hide the overlay after this
            // fade-in.
            fadeAnimator.removeAllListeners();
        }
        fadeAnimator = ObjectAnimator.ofFloat(progressView, "alpha", opacity, 1.0f);
        fadeAnimator.setDuration(345);
        fadeAnimator.start();
    }

    /**
     * Shows the overlay with given reason text (if any). If the argument is null,
     * the existing text is unaffected.
     *
     * @param reasonText a reason to display using the overlay
     */
    public void show(String reasonText) {
        // Update the reason, if provided
        if (reasonText != null) {
            // A null reason keeps the text from the previous call.
            titleView.setText(reasonText);
        }
        fadeIn();
    }

}
