package app.util;

import android.view.View;

public abstract class ViewFadeUtils {

    /**
     * Alpha of a disabled control.
     */
    private static final float DISABLED_ALPHA = 0.4f;

    /**
     * Enables or disables the view and fades it to full or to the dimmed look.
     */
    public static void setEnabledWithFade(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.animate().cancel();
        view.animate().alpha(enabled ? 1f : DISABLED_ALPHA)
                .setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime))
                .start();
    }
}
