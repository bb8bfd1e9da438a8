package jp.co.draratro.ts.lspxp1.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.draratro.ts.lspxp1.service.SystemUpdateService;
import jp.co.draratro.ts.lspxp1.service.ThumbnailUpdateService;

public class BootCompletedReceiver extends BroadcastReceiver {
    public static final String LOG_TAG = BootCompletedReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive called.");
        // On boot, a full thumbnail scan is queued (the intent has no content_uri extra), then
        // update polling plus an immediate update check; the update service's polling alarm queues
        // polling and the check; other actions are only logged.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent thumbIntent = new Intent(context, ThumbnailUpdateService.class);
            ThumbnailUpdateService.enqueueThumbnailUpdate(context, thumbIntent);
            SystemUpdateService.enqueueUpdate(context, true);
        } else if ("action.CHECK_UPDATE".equals(intent.getAction())) {
            SystemUpdateService.enqueueUpdate(context, true);
        }
    }
}
