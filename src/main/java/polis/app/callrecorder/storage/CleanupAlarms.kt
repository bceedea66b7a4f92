/*
 * Sets one inexact, device-waking alarm that broadcasts to CleanStorageReceiver roughly daily,
 * first aimed at 22:10 local time today.
 */
package polis.app.callrecorder.storage

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Daily cleanup alarm scheduler.
 */
class CleanupAlarms {

    companion object {
        fun scheduleDailyCleanup(context: Context) {
            val startTime = Calendar.getInstance()
            startTime.timeInMillis = System.currentTimeMillis()
            // Only hour and minute change, so seconds carry over; if it is already past 22:10, the
            // start lies in the past and fires promptly.
            startTime.set(Calendar.HOUR_OF_DAY, 22)
            startTime.set(Calendar.MINUTE, 10)

            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val cleanerIntent = Intent(context, CleanStorageReceiver::class.java)
            // A fixed request code 0 and the same intent match earlier calls, so rescheduling
            // replaces the existing alarm rather than adding another.
            val cleanerPendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                cleanerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT,
            )
            manager.setInexactRepeating(
                AlarmManager.RTC_WAKEUP,
                startTime.timeInMillis,
                AlarmManager.INTERVAL_DAY,
                cleanerPendingIntent,
            )
        }
    }
}
