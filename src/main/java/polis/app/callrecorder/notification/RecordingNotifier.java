/*
 * Shows a dialog asking whether to turn the recording notification off and passes the user's
 * choice to a NotificationToggleListener. A listener must be set by the time a button is pressed,
 * since both buttons call it directly.
 */
package polis.app.callrecorder.notification;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import polis.app.callrecorder.R;
import polis.app.callrecorder.storage.NotificationToggleListener;

/**
 * Asks before the recording notification is turned off, since without it a running recording
 * is not seen, and tells the toggle listener the answer.
 */
public class RecordingNotifier {

    private Context context;
    private NotificationToggleListener toggleListener;

    public RecordingNotifier(Context context) {
        this.context = context;
    }

    /**
     * Replaces any earlier listener, so only the last one set receives the answer.
     */
    public void setToggleListener(NotificationToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    /**
     * OK reports true (turned off), Cancel reports false. The dialog cannot be dismissed
     * otherwise, so the listener always gets an answer.
     */
    public void show() {
        // Each button reads the field only when pressed, so the listener may still be set after
        // show as long as it comes before the user answers.
        new AlertDialog.Builder(context)
                .setTitle(R.string.notifications)
                .setMessage(R.string.recording_notification_off_question)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> toggleListener.onNotificationToggled(true))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> toggleListener.onNotificationToggled(false))
                .show();
    }
}
