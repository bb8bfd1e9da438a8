/*
 * A started service that, when the user removes the app's task, calls onProcessKilled on each
 * registered listener and then stops itself; it does not allow binding and is not restarted after
 * being killed.
 */
package jp.co.draratro.ts.lspxp1.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.log.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class KilledProcessListenerService extends Service {

    public interface ProcessKilledListener {
        void onProcessKilled();
    }

    private static final String LOG_TAG = KilledProcessListenerService.class.getName();
    /**
     * Static, so listeners outlive any one service instance; both shown accesses synchronize on
     * the list itself.
     */
    private static final ArrayList listeners = new ArrayList();

    public static void registerListener(ProcessKilledListener listener) {
        ArrayList list = listeners;
        synchronized (list) {
            // Removing first keeps each listener in the list at most once and moves a
            // re-registered one to the end, which sets its place in the call order.
            list.remove(listener);
            list.add(listener);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(LOG_TAG, "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(LOG_TAG, "Service Started");
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug(LOG_TAG, "Process Removed");
        ArrayList list = listeners;
        synchronized (list) {
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                ((ProcessKilledListener) iterator.next()).onProcessKilled();
            }
        }
        stopSelf();
    }
}
