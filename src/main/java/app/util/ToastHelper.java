package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

/**
 * Spoken feedback for screen-reader users: screen titles (where the pane title is not available),
 * "processing", "complete". The text is shown as a short toast, which the screen reader reads
 * out, only while touch exploration (a screen reader) is on.
 */
public abstract class ToastHelper {

    public static void announce(Context context, final String text) {
        if (context == null || text == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        AccessibilityManager am = (AccessibilityManager) appContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null || !am.isEnabled() || !am.isTouchExplorationEnabled()) {
            return;
        }
        // Worker threads call this too; a toast needs the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
