// Stand-in for Google Play services' com.google.android.gms.gcm.GcmTaskService (not served by any
// registry).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that GcmNetworkManager starts for each task it runs. The task runs in onRunTask on a
 * thread of its own, and the service stops itself afterwards. A task cancelled after its start was
 * sent is dropped here without running.
 */
public abstract class GcmTaskService extends Service {

    /**
     * Called after an update of the app or of Play services has dropped the scheduled tasks, so
     * that they can be scheduled again. The stand-in drops no tasks that way and never calls it.
     */
    public void onInitializeTasks() {
    }

    /**
     * Runs the task. The result (0 success, 1 reschedule, 2 failure) is not acted on: no caller
     * asks for a reschedule.
     */
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long key = intent.getLongExtra(GcmNetworkManager.EXTRA_KEY, -1);
        if (!GcmNetworkManager.getInstance(this).takeTask(key)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        TaskParams params = new TaskParams(intent.getStringExtra(GcmNetworkManager.EXTRA_TAG),
                intent.getBundleExtra(GcmNetworkManager.EXTRA_EXTRAS));
        new Thread(() -> {
            onRunTask(params);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
