package jp.co.draratro.ts.lspxp1.util.view;

import android.app.Activity;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ToastHelper;

import java.util.Date;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.poster.CircleProgressBar;
import jp.co.draratro.ts.lspxp1.poster.distributedposter.ProgressListener;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;

/**
 * Represents a single distributed poster item view.
 * This class extends the ExpandableImagePanel class.
 */
public class DistributedPosterItemView extends ExpandableImagePanel implements ProgressListener {

    // Views of the poster item
    private final PosterTitleTextView titleView;
    private final ImageView settingIcon;
    private final TextView onAirLabel;
    private final View dimmerView;

    // Web poster area
    private final LinearLayout welraRoArea;
    private final TextView welraRoTitle;
    private final TextView welraRoCount;
    private final TextView welraRoIndicator;
    private final ImageView indicatorIcon;

    // Dist poster contents area
    private final View distPosterArea;
    private final TextView distStatusText;
    private final TextView distLimitText;
    private final ImageView downloadIcon;
    private final ImageView cancelIcon;
    private final ImageView deleteIcon;
    private final CircleProgressBar progressBar;

    private final Activity activity;
    private boolean distPosterVisible;
    private boolean recentlyReleased;
    private boolean titleEllipsized;
    private float fontScale = 1.0f;

    /**
     * Constructor.
     *
     * @param activity   the activity
     * @param attributes the set of attributes
     */
    public DistributedPosterItemView(Activity activity, AttributeSet attributes) {
        super(activity, attributes);
        this.activity = activity;
        // Inflate the view from the list_item_poster.xml file
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated into this panel, so parentView is the panel and its children are found
        // directly.
        View parentView = inflater.inflate(R.layout.list_item_poster, this);

        titleView = parentView.findViewById(R.id.poster_title);

        // Ensure that the listener can check if we need to show the 'new' or 'download failed' string.
        titleView.setListener(new PosterTitleTextView.OnLineCountListener() {
            @Override
            public void onLinesChecked(boolean ellipsized) {
                titleEllipsized = ellipsized;
                if (distPosterVisible) {
                    updateFontScale(); // Update the font scale, disable/enable 'new'/'failed' text
                }
            }
        });

        // imageView and detailView belong to the base class and must be set here for sizing and
        // detail reveal to work.
        imageView = parentView.findViewById(R.id.poster_background);

        // Setting icon in Detail view.
        settingIcon = parentView.findViewById(R.id.poster_setting);

        onAirLabel = parentView.findViewById(R.id.poster_on_air);
        dimmerView = parentView.findViewById(R.id.poster_dimmer);

        detailView = parentView.findViewById(R.id.poster_progress);

        // Web poster area
        welraRoArea = parentView.findViewById(R.id.webpostere_area);
        welraRoTitle = parentView.findViewById(R.id.welraro_default_title);
        welraRoCount = parentView.findViewById(R.id.welraro_count);
        welraRoIndicator = parentView.findViewById(R.id.welraro_indicator);
        indicatorIcon = parentView.findViewById(R.id.poster_indicator_icon);

        distPosterArea = parentView.findViewById(R.id.dist_poster_area);
        distStatusText = parentView.findViewById(R.id.dist_poster_status_text);
        distLimitText = parentView.findViewById(R.id.dist_poster_limit_text);
        downloadIcon = parentView.findViewById(R.id.dist_poster_download);
        cancelIcon = parentView.findViewById(R.id.dist_poster_cancel);
        deleteIcon = parentView.findViewById(R.id.dist_poster_delete);
        progressBar = parentView.findViewById(R.id.dist_poster_progress);

        // Scale the background image to the actual width once the view is laid out
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on the first call, so the image is sized to the width only once;
                // returning true lets the draw go ahead.
                getViewTreeObserver().removeOnPreDrawListener(this);
                setPosterViewBackgroundImage(getWidth());
                return true;
            }
        });

    }

    /**
     * Clears the listener (if any) on the title text view.
     */
    public void clearTitleListener() {
        // With no title listener, ellipsis changes no longer update the status text.
        titleView.setListener(null);
    }

    /**
     * Shows the downloading state.
     */
    public void showDownloading() {
        distStatusText.setText(getContext().getString(R.string.poster_downloading));
        // The status text is hidden when a large font scale meets an ellipsized title.
        distStatusText.setVisibility(isLargeFontTitle() ? GONE : VISIBLE);
        ToastHelper.announce(
                getContext(),
                getContext().getString(R.string.setting_info_file_downloading));
    }

    /**
     * Update the text color on the expanded or collapsed details.
     */
    @Override
    public void updateTextColors() {
        // Get the expanded or unexpanded color text
        int color =
                this.expanded ? R.color.selected_title_text_color : R.color.unselected_text_color;

        titleView.setTextColor(ContextCompat.getColor(getContext(), color));
        welraRoCount.setTextColor(ContextCompat.getColor(getContext(), color));
        welraRoTitle.setTextColor(ContextCompat.getColor(getContext(), color));
        welraRoIndicator.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    /**
     * Updates the icons in the case where expand or collapse occurs.
     */
    @Override
    public void updateIcons() {
        // Update the contents of settingIcon according to state.
        ImageView icon;
        // Collapsing hides the on-air label and shows the dimmer; expanding leaves them for
        // onDownloadFinished to change.
        if (this.expanded) {
            // Replace the setting icon by a black version
            settingIcon.setImageResource(R.drawable.ic_poster_setting_black);

            // Replace the error/indicator icon by a black version
            indicatorIcon.setImageResource(R.drawable.ic_error_black);

            icon = deleteIcon;
            if (icon != null) {
                icon.setImageResource(R.drawable.ic_delete_black);
            }
        } else {
            // Replace the setting icon by the default version
            settingIcon.setImageResource(R.drawable.ic_poster_setting);

            // Replace the error/indicator icon by the default version
            indicatorIcon.setImageResource(R.drawable.ic_error);

            onAirLabel.setVisibility(View.GONE);
            dimmerView.setVisibility(View.VISIBLE);

            icon = deleteIcon;
            if (icon != null) {
                icon.setImageResource(R.drawable.ic_delete);
            }
        }
    }

    /**
     * Updates the icons for the downloaded state: when true, resets and hides the
     * progress bar, hides the download and cancel icons and shows the delete icon;
     * otherwise hides the cancel and delete icons.
     *
     * @param downloaded whether the contents have been downloaded
     */
    public void setDownloading(boolean downloaded) {
        // True means the download finished; false only hides cancel and delete, leaving the
        // download icon and progress bar as they were.
        if (downloaded) {
            cancelIcon.setVisibility(View.GONE);
            // Reset before hiding so the next download starts the bar from zero.
            progressBar.setProgress(0.0f);
            setProgressBarVisible(false);
            downloadIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.VISIBLE);
        } else {
            cancelIcon.setVisibility(View.GONE);
            deleteIcon.setVisibility(View.GONE);
        }
    }

    /**
     * When expanded, hides the dimmer and the detail view and shows the on-air label.
     */
    public void onDownloadFinished() {
        // Has no effect on a collapsed panel.
        if (expanded) {
            // Setting detailShown stops the expand animation from showing the detail view again.
            detailShown = true;
            dimmerView.setVisibility(View.GONE);
            detailView.setVisibility(View.GONE);
            AppGlobals application = (AppGlobals) activity.getApplication();
            // The completion announcement is made once per flag set by an expand; clearing it
            // stops repeats.
            if (application.isForceRefresh()) {
                ToastHelper.announce(
                        getContext(),
                        getContext().getString(R.string.dialog_title_complete));
                application.setForceRefresh(false);
            }
            onAirLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the title of the poster item view.
     *
     * @param title the title text
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Sets whether the web poster area is visible, and hides the dist poster area.
     */
    public void setWelraRoAreaVisible(boolean visible) {
        if (visible) {
            welraRoArea.setVisibility(VISIBLE);
        } else {
            welraRoArea.setVisibility(GONE);
        }
        // Whatever the argument, the dist poster area is hidden and marked not visible.
        distPosterArea.setVisibility(GONE);
        // While false, title callbacks do not refresh the font scale and setProgressBarVisible
        // leaves the title margin alone.
        distPosterVisible = false;
    }

    /**
     * Shows the dist poster area and hides the web poster area.
     */
    public void showDistPosterArea() {
        welraRoArea.setVisibility(GONE);
        distPosterArea.setVisibility(VISIBLE);
        distPosterVisible = true;
    }

    /**
     * Sets whether the setting icon is visible.
     */
    public void setSettingIconVisible(boolean visible) {
        // Both branches pick the setting icon; only the visibility depends on the argument.
        ImageView icon = visible ? settingIcon : settingIcon;
        icon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets the listener of the setting icon.
     *
     * @param listener the ClickListener of the setting icon
     */
    public void setSettingListener(OnClickListener listener) {
        // A null listener is ignored, so an earlier listener stays attached and cannot be cleared
        // here.
        if (listener != null) {
            settingIcon.setOnClickListener(listener);
        }
    }

    /**
     * Sets the status is downloading.
     *
     * @param isDownloading whether downloading
     */
    public void setDownloadState(boolean isDownloading) {
        if (isDownloading) {
            downloadIcon.setVisibility(GONE);
            cancelIcon.setVisibility(VISIBLE);
        } else {
            downloadIcon.setVisibility(VISIBLE);
            cancelIcon.setVisibility(GONE);
        }
        // The delete icon is hidden in both states.
        deleteIcon.setVisibility(GONE);
    }

    /**
     * Sets the listener of the cancel icon on the distributed poster.
     *
     * @param listener the ClickListener for cancelling the distributed poster download
     */
    public void setDistPosterDownloadCancelListener(OnClickListener listener) {
        if (listener != null) {
            cancelIcon.setOnClickListener(listener);
        }
    }

    /**
     * Sets the listener of the contents delete icon on the distributed poster.
     *
     * @param listener the ClickListener for the contents of the distributed poster deletion
     */
    public void setDistPosterContentsDeleteListener(OnClickListener listener) {
        if (listener != null) {
            deleteIcon.setOnClickListener(listener);
        }
    }

    /**
     * Sets the visibility of the download icon.
     *
     * @param visible the visible of the download icon
     */
    public void setDownloadIconVisible(boolean visible) {
        ImageView icon = visible ? downloadIcon : downloadIcon;
        icon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets the visibility of the progressbar on the distributed poster.
     * The visibility of the progress bar affects the end margin of the title.
     *
     * @param visible whether the progress bar is visible
     */
    public void setProgressBarVisible(boolean visible) {
        int resId;
        if (visible) {
            progressBar.setVisibility(VISIBLE);
            // This variable holds a pixel size, not a resource id.
            resId = activity.getResources().getDimensionPixelSize(R.dimen.poster_title_end_margin_resize);
        } else {
            progressBar.setVisibility(GONE);
            resId = activity.getResources().getDimensionPixelSize(R.dimen.poster_title_end_margin);
        }
        // The bar's visibility always changes; the title margin changes only while the dist poster
        // area is shown.
        if (distPosterVisible) {
            titleView.setRightMargin(resId);
        }
    }

    /**
     * Sets the indicator listener on the indicator icon of the distributed poster.
     *
     * @param listener the click listener of the distributed poster
     */
    public void setIndicatorListener(OnClickListener listener) {
        if (listener != null) {
            indicatorIcon.setOnClickListener(listener);
        }
    }

    /**
     * Sets the status text to the error message or to the 'new' text.
     *
     * @param visible whether the error message is shown
     */
    public void setDistributedPosterErrorMessage(boolean visible) {
        if (visible) {
            distStatusText.setText(getContext().getString(R.string.poster_indicator_cant_download));
            // The error text is hidden for an ellipsized title at a large font scale.
            distStatusText.setVisibility(isLargeFontTitle() ? GONE : VISIBLE);
        } else {
            distStatusText.setText(getContext().getString(R.string.poster_new));
            // 'new' is shown only for a recent release and not for a large-font ellipsized title.
            distStatusText.setVisibility(isNewPosterBadge() ? VISIBLE : GONE);
        }
    }

    /**
     * Sets the expires date text view.
     *
     * @param date the expiration date, or null to hide the text
     */
    public void setExpireDate(Date date) {
        if (date != null) {
            distLimitText.setVisibility(VISIBLE);
            // Uses the date format from the activity's locale and user settings.
            String dateText = DateFormat.getDateFormat(activity)
                    .format(date.getTime());
            String str = getContext().getString(R.string.poster_expiring_date, dateText);
            distLimitText.setText(str);
        } else {
            distLimitText.setVisibility(GONE);
        }
    }

    /**
     * Sets the release date text view.
     *
     * @param date Release date
     */
    public void setReleaseDate(Date date) {
        // Reset first so a null date or an older release leaves no 'new' text.
        recentlyReleased = false;
        distStatusText.setVisibility(GONE);
        if (date != null) {
            // Whole seconds; dividing by 86400 gives whole days, e.g. 13.9 days gives 13, so still
            // new; a future date gives a negative value and also counts as new.
            long dif = (new Date().getTime() / 1000) - (date.getTime() / 1000);
            if (dif / 86400 < 14) {
                distStatusText.setText(getContext().getString(R.string.poster_new));
                recentlyReleased = true;
                // Font scale is not checked here; updateFontScale hides the text later if the
                // title is large.
                distStatusText.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Set the font scale in the UI, (for use with the 'new' icon).
     */
    private void updateFontScale() {
        // Reads the system font scale, defaulting to 1.0 when it is not set.
        fontScale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        // Only hides the status text; it is never made visible again here.
        if (isLargeFontTitle()) distStatusText.setVisibility(GONE);
    }

    /**
     * Determine whether the title should be shown large (so 'new'/'failed' should be turned off).
     *
     * @return true for large fonts
     */
    private boolean isLargeFontTitle() {
        // E.g. scale 1.3 with an ellipsized title is large; 1.15, or a title that fits, is not.
        return (fontScale >= 1.3f && titleEllipsized);
    }

    /**
     * Determine whether the new poster badge should be shown.
     *
     * @return true for display
     */
    private boolean isNewPosterBadge() {
        // The negation of isLargeFontTitle, combined with a release within 14 days.
        return (fontScale < 1.3f || !titleEllipsized) && recentlyReleased;
    }

    /**
     * Sets the progress on the progress bar according to the download progress.
     *
     * @param progress Download progress
     */
    @Override
    public void setProgress(final int progress) {
        // Progress may be reported from a background thread, so the update is posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(progress);
            }
        });
    }
}
