package jp.co.draratro.ts.lspxp1.util.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.util.ToastHelper;

import jp.co.draratro.lspx001.R;
import jp.co.draratro.ts.lspxp1.util.AppGlobals;

/**
 * Base class for panels that expand or contract to show or hide content.
 */
public abstract class ExpandableImagePanel extends RelativeLayout {

    private final Context context;

    // Animators for expanding or collapsing the panel
    private final ValueAnimator expandAnimator;
    private final ValueAnimator collapseAnimator;

    // Height values for the expanded, or collapsed panel
    private int fullHeight;
    private int collapsedHeight;
    private int width;

    // Bitmap of the background image
    private Bitmap posterBitmap;

    // An expanded panel reveals the contents
    protected boolean expanded = false;

    // When set, the detail view is not shown after the panel finishes expanding
    protected boolean detailShown = false;

    // View containing the detail specific to a panel
    View detailView;

    // ImageView displaying the background image
    ImageView imageView;

    /**
     * Resource ID of the previously loaded bitmap. Avoids unnecessary reloading
     * if the same image is requested twice.
     */
    private int imageResId = 0;

    /**
     * Constructor.
     *
     * @param context functional context (may be wrapped)
     * @param attrs   attributes
     */
    public ExpandableImagePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Set up animations for expanding and contracting (this only changes
        // the height of the panel)
        expandAnimator = ValueAnimator.ofInt(0, 100);
        collapseAnimator = ValueAnimator.ofInt(100, 0);
        expandAnimator.setDuration(200);
        collapseAnimator.setDuration(200);

        // One listener serves both animators, so its checks decide which direction may reveal the
        // detail view.
        ValueAnimator.AnimatorUpdateListener l =
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int percentageValue = (int) animator.getAnimatedValue();
                        setHeightPercent(percentageValue);
                        // The detail view is revealed only at the end of an animated expand;
                        // setHeightPercent(100) called directly never reveals it.
                        if ((animator == expandAnimator)
                                && (percentageValue == 100)
                                && (expanded)
                                && (!detailShown)
                                && (detailView != null)) {
                            detailView.setVisibility(VISIBLE);
                            ToastHelper.announce(getContext(), getContext().getString(R.string.dialog_title_setting));

                            ((AppGlobals) ExpandableImagePanel.this.context.getApplicationContext()).setForceRefresh(true);

                        }
                    }
                };
        expandAnimator.addUpdateListener(l);
        collapseAnimator.addUpdateListener(l);
    }

    /**
     * Updates the text color on the panel (whether it is expanded or not).
     */
    abstract void updateTextColors();

    /**
     * Updates some icons on the panel (whether it is expanded or not).
     */
    abstract void updateIcons();

    /**
     * Set the height of the panel. The height parameter is taken from 0 as
     * collapsed, to 100 as fully expanded.
     *
     * @param height percentage as a number between 0 and 100
     */
    private void setHeightPercent(int height) {
        int difference = fullHeight - collapsedHeight;
        // Multiply before dividing to keep precision, e.g. full 600, collapsed 200, 50% gives 200
        // + 400 * 50 / 100 = 400.
        int actualHeight = collapsedHeight + ((difference * height) / 100);
        ViewGroup.LayoutParams pl = getLayoutParams();
        // Without layout params nothing is resized.
        if (pl != null) {
            pl.width = width;
            pl.height = actualHeight;
            setLayoutParams(pl);
        }

        // The image view gets the same size as the panel, so the background is cut to the panel's
        // current height.
        if (imageView != null) {
            ViewGroup.LayoutParams pic = imageView.getLayoutParams();
            if (pic != null) {
                pic.width = width;
                pic.height = actualHeight;
                imageView.setLayoutParams(pic);
            }
        }

    }

    /**
     * Apply the scale factor to the image view matrix.
     *
     * @param scale The scale factor supplied
     */
    private void applyImageScale(float scale) {
        Matrix mat = imageView.getImageMatrix();
        // Reset first so each call sets the scale outright rather than compounding an earlier one.
        mat.reset();
        mat.postScale(scale, scale);
        imageView.setImageMatrix(mat);
    }

    /**
     * Expands the panel, animated or at once.
     */
    private void animateExpand(boolean animate) {
        if (animate) {
            expandAnimator.start();
        } else {
            setHeightPercent(100);
        }
    }

    /**
     * Collapses the panel, animated or at once.
     */
    private void animateCollapse(boolean animate) {
        if (animate) {
            collapseAnimator.start();
        } else {
            setHeightPercent(0);
        }
    }

    /**
     * Recycle the bitmap as needed.
     */
    public void recycleBitmap() {
        // After recycling, posterBitmap is null, so both sizing methods return early until a new
        // image is set.
        if (posterBitmap != null) {
            posterBitmap.recycle();
            posterBitmap = null;
            imageResId = 0;
        }
    }

    /**
     * Lays out the panel for the given available width and height: scales the
     * background image and recalculates the full and collapsed heights.
     */
    public void layoutForSize(int width, int height) {
        // Without both a bitmap and an image view, the previous heights and width are kept.
        if ((posterBitmap == null) || (imageView == null)) {
            return;
        }
        // Height of the drop shadow of the panel.
        int panelShadowHeight =
                context.getResources().getDimensionPixelSize(R.dimen.panel_shadow_height);

        // This must be used in collapsed view.
        int collapsedHeightPadding =
                context.getResources().getDimensionPixelSize(R.dimen.topview_padding_bottom);
        float scale;
        // The code scales against a 1032 by 672 image; the shadow height is left out of the height
        // scale.
        float scaleH = (height - panelShadowHeight) / 672.0f;
        float scaleW = width / 1032.0f;
        // By default scale by width.
        scale = scaleW;
        // E.g. width 516, height 1000 gives scaleW 0.5, kept; height 500 with shadow 20 gives
        // scaleH 480 / 672 = 0.71.
        if ((672.0f > height) || (1032.0f < width && scaleW > scaleH)) {
            // If the height is lower than the image, or the width is larger than
            // the image and scaling by width would be larger, scale by height.
            scale = scaleH;
        }

        // Apply scale to imageView background.
        applyImageScale(scale);

        // This condition is repeated three times and must stay identical to the one used to choose
        // the scale.
        if ((672.0f > height)
                || (1032.0f < width && scaleW > scaleH)) {
            // Keeps the panel no wider than the scaled image, e.g. width 1500, height 800, shadow
            // 20: scale 780 / 672 = 1.16, width min(1500, 1198) = 1198.
            this.width = Math.min(width, (int) (1032.0f * scale));
        } else {
            this.width = width;
        }
        if ((672.0f > height)
                || (1032.0f < width && scaleW > scaleH)) {
            // Scaled by height: the full height is the given height.
            fullHeight = height;
        } else {
            // E.g. scale 0.5 and shadow 20 give 336 + 20 = 356.
            fullHeight = (int) (672.0f * scale + panelShadowHeight);
        }
        if ((672.0f > height) ||
                (1032.0f < width && scaleW > scaleH)) {
            // Scaled by height: half the height, less the bottom padding.
            collapsedHeight = fullHeight / 2 - collapsedHeightPadding;
        } else {
            // E.g. scale 0.5 gives 168; neither shadow nor padding is included here.
            collapsedHeight = (int) (672.0f * scale / 2.0f);
        }
        // Reapplies the current state at the new size without animating.
        setHeightPercent(expanded ? 100 : 0);
    }


    /**
     * Expand or collapse, optionally with an animation.
     *
     * @param isExpand  whether the panel should be expanded open
     * @param animate whether the change is animated
     */
    public void setExpanded(boolean isExpand, boolean animate) {
        // An unchanged state restarts no animation and leaves icons and text colors as they are.
        if (isExpand == expanded) {
            return; // No change in state! So do nothing and return.
        }

        if (isExpand) {
            animateExpand(animate);
        } else {
            animateCollapse(animate);
            // Resetting detailShown lets the next animated expand reveal the detail view again;
            // detailView must be set before collapsing.
            detailShown = false;
            detailView.setVisibility(View.GONE);
        }

        // updateIcons and updateTextColors read expanded, so it is set before they run.
        expanded = isExpand;
        updateIcons(); // Update the icons for the new state
        updateTextColors(); // Update the text colors for the new state
    }

    /**
     * Loads the bitmap for the given resource (if it changed) and sets it as
     * background image.
     *
     * @param drawableResId The resource ID of the image to be used
     *                      for the background.
     */
    public void setImage(int drawableResId) {
        // Setup the resource
        if (drawableResId != imageResId) {
            // The same id skips decoding; the image view is still updated below.
            imageResId = drawableResId;
            posterBitmap = BitmapFactory.decodeResource(getResources(), drawableResId);
        }
        if (imageView != null) {
            // The image view loads the resource itself; in this class posterBitmap is only checked
            // for null and recycled.
            imageView.setImageResource(drawableResId);
        }
    }

    /**
     * Sets the background image.
     *
     * @param bgImage The image to be used for the background.
     */
    public void setImage(Bitmap bgImage) {
        // imageResId is not changed here, so a later setImage(int) with the previous id does not
        // decode it again.
        posterBitmap = bgImage;

        if (imageView != null) {
            imageView.setImageBitmap(bgImage);
        }
    }

    /**
     * Scales the background image and the panel heights to a specific width.
     *
     * @param width the width to fit
     */
    public void setPosterViewBackgroundImage(int width) {
        if ((posterBitmap == null) || (imageView == null)) {
            return;
        }

        // Height of the drop shadow of the panel.
        int panelShadowHeight =
                context.getResources().getDimensionPixelSize(R.dimen.panel_shadow_height);

        // This must be used in collapsed view.
        int collapsedHeightPadding =
                context.getResources().getDimensionPixelSize(R.dimen.topview_padding_bottom);
        // Width-only scaling, e.g. width 516, shadow 20, padding 10: scale 0.5, full 336 + 30 =
        // 366, collapsed 356 / 2 + 10 = 188.
        float scale = width / 1032.0f;
        // Apply scale to imageView background.
        applyImageScale(scale);

        this.width = width;

        fullHeight = (int) (672.0f * scale + panelShadowHeight + collapsedHeightPadding);

        collapsedHeight = (int) ((672.0f * scale + panelShadowHeight) / 2.0f + collapsedHeightPadding);

        setHeightPercent(expanded ? 100 : 0); // Contract or Expand
    }
}
