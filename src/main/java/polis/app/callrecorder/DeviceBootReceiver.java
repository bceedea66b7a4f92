/*
 * On BOOT_COMPLETED it loads the settings and, if a positive cleanup interval is set, schedules
 * the daily cleanup alarm again; any other broadcast is ignored.
 */
package polis.app.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.storage.CleanupAlarms;

/**
 * Schedules the daily storage cleanup again after a reboot, which clears alarms.
 * StoragePreferenceFragment enables this receiver only while auto-delete is on.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        Config config = Config.getInstance();
        // Config is loaded from the receiver's context here, because no screen may have loaded it
        // since the reboot.
        config.init(context);
        // An interval of zero or less leaves cleanup off.
        if (config.getCleanStorageInterval() > 0) {
            CleanupAlarms.Companion.scheduleDailyCleanup(context);
        }
    }
}
