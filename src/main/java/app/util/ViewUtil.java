package app.util;

import android.view.View;

/**
 * Shows and hides views, at once or with a fade.
 */
public abstract class ViewUtil {

    public interface AnimationEndCallback {
        void onAnimationEnd();
    }

    private static long defaultDuration(View view) {
        return view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public static void show(View view) {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.animate().cancel();
        view.setVisibility(View.GONE);
    }

    public static void fadeIn(View view) {
        fadeIn(view, defaultDuration(view));
    }

    /**
     * Makes the view visible and fades it in from transparent (from its current alpha if it is
     * already visible).
     */
    public static void fadeIn(View view, long durationMs) {
        view.animate().cancel();
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(durationMs).start();
    }

    public static void fadeOut(View view) {
        fadeOut(view, defaultDuration(view), null);
    }

    public static void fadeOut(View view, long durationMs) {
        fadeOut(view, durationMs, null);
    }

    public static void fadeOut(View view, AnimationEndCallback callback) {
        fadeOut(view, defaultDuration(view), callback);
    }

    /**
     * Fades the view out, leaves it INVISIBLE (its place in the layout kept; a GONE view stays
     * GONE), then calls the callback. A duration of 0 hides it at once. A fade cut short by another fade of the same
     * view does not call the callback.
     */
    public static void fadeOut(final View view, long durationMs, final AnimationEndCallback callback) {
        view.animate().cancel();
        final Runnable end = new Runnable() {
            @Override
            public void run() {
                if (view.getVisibility() == View.VISIBLE) {
                    view.setVisibility(View.INVISIBLE);
                }
                if (callback != null) {
                    callback.onAnimationEnd();
                }
            }
        };
        if (durationMs <= 0 || view.getVisibility() != View.VISIBLE) {
            end.run();
            return;
        }
        view.animate().alpha(0f).setDuration(durationMs).withEndAction(end).start();
    }
}
