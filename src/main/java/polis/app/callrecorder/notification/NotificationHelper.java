/*
 * Shows the app's notifications and two storage prompts through one lazily created instance. init
 * creates the channels, and each kind of notification is posted under its own fixed id, so a new
 * one replaces the last of its kind and leaves the others. The import prompt scans the recording
 * folder, parses matching file names into RecordingInfo objects, skips files the database already
 * knows, and inserts the rest when OK is pressed. The delete prompt reads the clean-up interval
 * and, when OK is pressed, hands the work to RecordingCleaner. Two static flags are true from the
 * moment a prompt is shown until it is dismissed.
 */
package polis.app.callrecorder.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.storage.RecordingCleaner;

/**
 * Shows the app's notifications and the storage screen's import and delete prompts. The service
 * and recording notifications go to a quiet channel, the others to the default one.
 */
public class NotificationHelper {

    private static final String CHANNEL_RECORDING = "recording";
    private static final String CHANNEL_MESSAGES = "messages";

    /** CallRecorderService starts in the foreground with this id. */
    public static final int ID_FOREGROUND = 1;
    /**
     * Posting under an id already shown replaces that notification, so at most one of each kind is
     * visible.
     */
    private static final int ID_RECORDING = 2;
    private static final int ID_NEW_RECORDING = 3;
    private static final int ID_FAILED = 4;
    private static final int ID_MESSAGE = 5;

    /**
     * The file name CallRecorderService writes: yyyy_MM_dd_HH_mm_number_In|Out, with "_lock"
     * added by locking, then the format. Groups: time, number, direction, lock.
     */
    private static final Pattern FILE_NAME =
            Pattern.compile("^(\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2})_(.+)_(In|Out)(_lock)?\\.[^.]+$");

    private static NotificationHelper instance;

    /** True while an import prompt is open, so a second click does not open another. */
    private static boolean importPromptOpen = false;
    /** True while a delete prompt is open. */
    private static boolean deletePromptOpen = false;

    private NotificationHelper() {
    }

    public static synchronized NotificationHelper getInstance() {
        if (instance == null) {
            instance = new NotificationHelper();
        }
        return instance;
    }

    /**
     * From API 26 creates the two notification channels; creating an existing one changes nothing.
     */
    public void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getManager(context);
            // Low importance posts without sound, which suits the lasting recording notice.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_RECORDING,
                    context.getString(R.string.recording), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES,
                    context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the app through the passcode gate, as the launcher does. */
    private static PendingIntent openAppIntent(Context context) {
        Intent intent = new Intent(context, PasscodeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT, so every notification shares one PendingIntent
        // and the newest intent's extras replace older ones.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The notification CallRecorderService runs in the foreground with while a call is recorded.
     *
     * @param ongoing true keeps it from being swiped away
     */
    public Notification buildForegroundNotification(Context context, boolean ongoing) {
        // Only builds the notification; the caller posts it or starts the foreground service with
        // it.
        return new NotificationCompat.Builder(context, CHANNEL_RECORDING)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.recording_call))
                .setOngoing(ongoing)
                .build();
    }

    /**
     * Shown when AudioRecord starts, while the recording notification setting is on.
     */
    public void showRecordingNotification(Context context) {
        Config settings = Config.getInstance();
        // init runs here because this may be the first use of Config in the process.
        settings.init(context);
        if (!settings.isRecordingNotification()) {
            return;
        }
        // Reuses the foreground notification's content under ID_RECORDING, not swipeable.
        getManager(context).notify(ID_RECORDING, buildForegroundNotification(context, true));
    }

    public void hideRecordingNotification(Context context) {
        getManager(context).cancel(ID_RECORDING);
    }

    /**
     * Tells of a stored recording by contact name, or by number when the contact is unknown, and
     * opens the app when tapped.
     */
    public void showNewRecordingNotification(Context context, RecordingInfo recording) {
        String caller = recording.getContactName();
        // A null name or the literal "unknown" falls back to the phone number.
        if (caller == null || caller.equals("unknown")) {
            caller = recording.getPhoneNumber();
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.new_recording))
                .setContentText(caller + " " + recording.getFormattedDuration())
                .setContentIntent(openAppIntent(context))
                .setAutoCancel(true)
                .build();
        getManager(context).notify(ID_NEW_RECORDING, notification);
    }

    public void showRecordingFailedNotification(Context context) {
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.recording_failed))
                .setAutoCancel(true)
                .build();
        getManager(context).notify(ID_FAILED, notification);
    }

    /** Shows a text, e.g. that another call recording app holds the microphone. */
    public void showMessage(Context context, String message) {
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build();
        getManager(context).notify(ID_MESSAGE, notification);
    }

    /** Removes the recording notification, as hideRecordingNotification. */
    public void cancelNotification(Context context) {
        hideRecordingNotification(context);
    }

    /**
     * True while an import prompt is open; the storage screen opens one only while this is false.
     */
    public static boolean isImportPromptOpen() {
        return importPromptOpen;
    }

    /** True while a delete prompt is open, as isImportPromptOpen. */
    public static boolean isDeletePromptOpen() {
        return deletePromptOpen;
    }

    /**
     * Offers to add to the database the recording files in the recording folder that it does not
     * hold yet. Number, direction and time come from the file name; files named otherwise are
     * left out.
     */
    public void showImportPrompt(Context context) {
        Config settings = Config.getInstance();
        settings.init(context);

        final List<RecordingInfo> found = new ArrayList<>();
        RecordDatabase database = new RecordDatabase(context);
        File[] files = new File(settings.getRecordingPath()).listFiles();
        if (files != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
            for (File file : files) {
                Matcher matcher = FILE_NAME.matcher(file.getName());
                // matches() must run before group() is called; the database lookup comes last, so
                // it only runs for files that match the pattern.
                if (!file.isFile() || !matcher.matches() || database.hasRecordingFile(file.getName())) {
                    continue;
                }
                try {
                    // A time that cannot be parsed drops only that file.
                    long time = format.parse(matcher.group(1)).getTime();
                    int locked = matcher.group(4) != null ? 1 : 0;
                    // Contact name is left empty and duration 0, since neither can be read from
                    // the file name.
                    found.add(new RecordingInfo("", matcher.group(2), matcher.group(3), time, locked,
                            file.getAbsolutePath(), 0));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Closed before the dialog shows; importRecordings opens its own connection when OK is
        // pressed.
        database.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.import_recordings);
        if (found.isEmpty()) {
            builder.setMessage(R.string.no_recordings_to_import)
                    .setPositiveButton(android.R.string.ok, null);
        } else {
            builder.setMessage(context.getString(R.string.import_recordings_question, found.size()))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> importRecordings(context, found))
                    .setNegativeButton(android.R.string.cancel, null);
        }
        AlertDialog dialog = builder.create();
        // Both buttons dismiss the dialog, so the flag is cleared on OK, cancel and back alike.
        dialog.setOnDismissListener(d -> importPromptOpen = false);
        // Set just before show, so the flag is true exactly while the dialog can be on screen.
        importPromptOpen = true;
        dialog.show();
    }

    /**
     * One insert per recording; a failure partway leaves the earlier rows stored.
     */
    private static void importRecordings(Context context, List<RecordingInfo> recordings) {
        RecordDatabase database = new RecordDatabase(context);
        for (RecordingInfo recording : recordings) {
            database.insertRecord(recording);
        }
        database.close();
    }

    /**
     * Asks before deleting the unlocked recordings older than the clean-storage interval, the
     * rule RecordingCleaner applies; RecordingCleaner then deletes them. Without an interval there
     * is nothing to delete by, and the prompt says so.
     */
    public void showDeletePrompt(Context context) {
        Config settings = Config.getInstance();
        settings.init(context);
        // 0 both when no interval is set and when auto delete is off, so either case takes the
        // else branch below.
        int days = settings.getCleanStorageInterval();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_old_recordings);
        if (days > 0) {
            builder.setMessage(context.getString(R.string.delete_old_recordings_question, days))
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> new RecordingCleaner(context.getApplicationContext()).scheduleCleanup())
                    .setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setMessage(R.string.set_number_of_days_first)
                    .setPositiveButton(android.R.string.ok, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> deletePromptOpen = false);
        // Set just before show and cleared on dismiss, the same way as importPromptOpen.
        deletePromptOpen = true;
        dialog.show();
    }
}
