/*
 * Handles the daily broadcast from the alarm that CleanupAlarms sets: logs receipt, then passes
 * the work to a new RecordingCleaner through scheduleCleanup.
 */
package polis.app.callrecorder.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import polis.app.callrecorder.AppLog

/**
 * Scheduled cleanup trigger.
 */
class CleanStorageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppLog.log(TAG, " Storage Broadcast")
        RecordingCleaner(context).scheduleCleanup()
    }

    companion object {
        private const val TAG = "CleanStorageReceiver"
    }
}
