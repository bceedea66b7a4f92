// Stand-in for Google Play services' com.google.android.gms.gcm.GcmNetworkManager (not served by
// any registry).
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Schedules tasks: a task's service is started with its tag and extras as soon as the network
 * the task needs is there, right away or on the next connectivity change. A task stays pending
 * until its service takes it, and cancelTask drops pending tasks.
 */
public class GcmNetworkManager {

    /** The action that a GcmTaskService's manifest entry names. */
    static final String ACTION_TASK_READY = "com.google.android.gms.gcm.ACTION_TASK_READY";
    static final String EXTRA_KEY = "gcm_task_key";
    static final String EXTRA_TAG = "gcm_task_tag";
    static final String EXTRA_EXTRAS = "gcm_task_extras";

    private static GcmNetworkManager instance;

    private final Context context;
    /** Tasks scheduled and neither run nor cancelled, by key. */
    private final Map<Long, Task> pending = new LinkedHashMap<>();
    /** Keys of the pending tasks whose service has been started. */
    private final Set<Long> started = new HashSet<>();
    private long nextKey = 1;

    /**
     * One manager for the application.
     */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new GcmNetworkManager(appContext);
        }
        return instance;
    }

    private GcmNetworkManager(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startReadyTasks();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Tasks live only in this process's memory and are lost when it dies, whereas Play services
     * keeps scheduled tasks outside the app.
     */
    public synchronized void schedule(Task task) {
        pending.put(nextKey++, task);
        startReadyTasks();
    }

    /**
     * Drops the pending tasks with this tag for this service, started or not.
     */
    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        pending.values().removeIf(task -> task.tag.equals(tag) && task.serviceName.equals(service.getName()));
    }

    /**
     * Called by the started service: true when the task is still pending, which it is no longer.
     */
    synchronized boolean takeTask(long key) {
        started.remove(key);
        return pending.remove(key) != null;
    }

    private synchronized void startReadyTasks() {
        for (Map.Entry<Long, Task> entry : pending.entrySet()) {
            Task task = entry.getValue();
            if (!started.contains(entry.getKey()) && isNetworkReady(task.requiredNetwork)) {
                started.add(entry.getKey());
                context.startService(new Intent(ACTION_TASK_READY).setClassName(context, task.serviceName)
                        .putExtra(EXTRA_KEY, entry.getKey())
                        .putExtra(EXTRA_TAG, task.tag)
                        .putExtra(EXTRA_EXTRAS, task.extras));
            }
        }
    }

    private boolean isNetworkReady(int requiredNetwork) {
        if (requiredNetwork == Task.NETWORK_STATE_ANY) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        boolean connected = network != null && network.isConnected();
        if (requiredNetwork == Task.NETWORK_STATE_UNMETERED) {
            return connected && !manager.isActiveNetworkMetered();
        }
        return connected;
    }
}
