/*
 * After this app is updated, loads Config and re-registers the daily cleanup alarm via
 * CleanupAlarms only when cleanStorageInterval is above zero.
 */
package polis.app.callrecorder.storage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import polis.app.callrecorder.data.Config

/**
 * Reschedules the cleanup alarm after an app update.
 */
class AppUpgradeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val config = Config.getInstance()
        // init must load the settings before cleanStorageInterval is read below.
        config.init(context)
        if (config.cleanStorageInterval > 0) {
            CleanupAlarms.scheduleDailyCleanup(context)
        }
    }
}
