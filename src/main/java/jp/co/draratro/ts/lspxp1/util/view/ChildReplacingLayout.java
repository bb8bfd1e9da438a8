package jp.co.draratro.ts.lspxp1.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.ViewUtil;

/**
 * Layout that allows replacing a single displayed child with another using an animation.
 */
public abstract class ChildReplacingLayout extends FrameLayout {

    private View currentView = null;
    /**
     * Duration in milliseconds, used for both the animation in and the animation out.
     */
    private long animDuration = 456;

    // For potential subclasses
    protected AttributeSet attributes;

    /**
     * Constructor.
     */
    public ChildReplacingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.attributes = attrs;
    }

    /**
     * Called to determine whether the requested replacement can be made.
     *
     * @param current   The current view displayed
     * @param candidate The candidate view
     * @return true if the candidate view is valid to show
     */
    protected abstract boolean canReplace(View current, View candidate);

    /**
     * Sets the current view to be shown as the only child.
     *
     * @param current The child view to be made current and animate in
     */
    private void setCurrentView(View current) {
        if (current != null) {
            // Hide the view first
            current.setVisibility(View.INVISIBLE);
            addView(current);
            ViewUtil.fadeIn(current, animDuration);
        }
        // A null view is recorded as current without adding anything, so the layout can be left
        // empty.
        currentView = current;
    }

    /**
     * Removes all children with an animation.
     */
    private void removeChildrenAnimated() {

        // Each child present now is removed only when its own animation ends, so old and new views
        // overlap during the transition.
        for (int index = getChildCount() - 1; index >= 0; index--) {
            final View child = getChildAt(index);
            ViewUtil.fadeOut(child, animDuration, new ViewUtil.AnimationEndCallback() {
                @Override
                public void onAnimationEnd() {
                    // Clears the drawable before detaching so the removed view no longer holds its
                    // image.
                    if (child instanceof ImageView) {
                        ((ImageView) child).setImageDrawable(null);
                    }
                    removeView(child);
                }
            });
        }
    }

    /**
     * Replaces the current view showing (animated) with the argument.
     *
     * @param newView The new view to be shown
     */
    protected void replaceView(View newView) {
        // A subclass veto leaves the displayed view and currentView unchanged.
        if (!canReplace(currentView, newView)) {
            return;
        }
        // Must run before setCurrentView; otherwise the loop would also animate out and remove the
        // newly added view.
        removeChildrenAnimated();
        setCurrentView(newView);
    }

}
