/*
 * Schedules and runs one-off background uploads of a single recording to Dropbox or Google Drive
 * through GcmNetworkManager. The schedule methods put the record id into the task extras and
 * choose the tag and the network requirement from Config. Later, onRunTask reads the id back,
 * loads the record from RecordDatabase and branches on the tag to the Dropbox or Drive uploader,
 * provided that service is still connected. The cancel methods act on the same tag strings, so the
 * tags used for scheduling, running and cancelling must stay identical.
 */
package polis.app.callrecorder.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.drive.DriveUploader;
import polis.app.callrecorder.cloud.dropbox.DropboxClientFactory;
import polis.app.callrecorder.cloud.dropbox.DropboxSession;
import polis.app.callrecorder.cloud.dropbox.DropboxUploadTask;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

public class GCMService extends GcmTaskService {

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    /**
     * Called by GcmNetworkManager when a scheduled task's window and network conditions are met.
     * The task's tag picks the destination, and the "id" extra picks the recording.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        AppLog.log("GCMService", "Dropbox, Google Drive onRunTask!!!");
        Bundle bundle = taskParams.getExtras();
        long recordId;
        // The id is the value put into the extras by scheduleDropboxSync or
        // scheduleGoogleDriveSync; if the key is missing, Bundle.getLong reads it as 0.
        recordId = bundle.getLong("id");
        AppLog.log("id ", String.valueOf(recordId));
        RecordDatabase database = new RecordDatabase(getApplicationContext());
        RecordingInfo info = database.getRecord(recordId);
        // The database is closed straight after the lookup; from here on, the upload works only
        // with the loaded RecordingInfo object.
        database.close();
        // A missing record, or one without a file name, is treated as deleted and falls through to
        // the failure result below.
        if (info != null && info.getFileName()!=null) {

            AppLog.log("GCMService", info.getPhoneNumber());
            Config settings = Config.getInstance();
            settings.init(getApplicationContext());

            // Connection flags are checked when the task runs, not when it was scheduled. A
            // service that was disconnected in the meantime is therefore skipped, and the task
            // still reports success.
            if (taskParams.getTag().equals("oneoff_sync_dropbox")) {
                if (settings.isDropboxConnected()) {
                    AppLog.log("Execute Dropbox upload ", info.getPhoneNumber());
                    DropboxSession session = new DropboxSession(getApplicationContext());
                    new DropboxUploadTask(getApplicationContext(), DropboxClientFactory.getClient(), session, info).execute();
                }
            } else if (taskParams.getTag().equals("oneoff_sync_google_drive")) {
                if (settings.isGoogleDriveConnected()){
                    AppLog.log("Execute Google Drive upload ", info.getPhoneNumber());
                    new DriveUploader().uploadRecord(info);
                }
            }
            // 0 is GcmNetworkManager.RESULT_SUCCESS. It is also returned for an unknown tag or a
            // disconnected service. The Drive upload continues on DriveHelper's background
            // executor, so this result does not reflect whether the upload succeeded.
            return 0;
        } else {
            AppLog.log("GCMService", "Record was deleted");
            // 2 is GcmNetworkManager.RESULT_FAILURE, so the scheduler is told the task failed
            // rather than asked to reschedule it.
            return 2;
        }
    }

    /**
     * Queues a Dropbox upload of recording id, to run within the next hour. The two builder chains
     * below differ only in the network they require.
     */
    public static void scheduleDropboxSync(Context context, long id) {
        Config settings = Config.getInstance();
        settings.init(context);

        Bundle taskExtras = new Bundle();
        taskExtras.putLong("id", id);

        OneoffTask task;
        try {
            // The window is in seconds: start now, run within an hour.
            if (settings.isDropboxWifiOnly()) {
                // With Dropbox set to Wi-Fi only, the task waits for an unmetered network; the
                // other branch accepts any connection.
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                        .setRequiresCharging(false)
                        .setExtras(taskExtras)
                        .setUpdateCurrent(false)
                        .build();
            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                        .setRequiresCharging(false)
                        .setExtras(taskExtras)
                        .setUpdateCurrent(false)
                        .build();
            }

            GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
            mGcmNetworkManager.schedule(task);

            AppLog.log("GCMService", "!!!oneoff Dropbox task scheduled");
        } catch (Exception e) {
            // Any failure while building or scheduling is only printed, so the caller gets no sign
            // that the upload was not queued.
            e.printStackTrace();
        }
    }

    /**
     * Mirrors scheduleDropboxSync, using the Google Drive tag and the Drive Wi-Fi-only setting;
     * the Drive settings screen and background flow rely on this tag in onRunTask and
     * cancelGoogleDriveSync.
     */
    public static void scheduleGoogleDriveSync(Context context, long id){
        Config settings = Config.getInstance();
        settings.init(context);

        Bundle taskExtras = new Bundle();
        taskExtras.putLong("id", id);

        OneoffTask task;
        try {
            if (settings.isGoogleDriveWifiOnly()) {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                        .setRequiresCharging(false)
                        .setExtras(taskExtras)
                        .setUpdateCurrent(false)
                        .build();
            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                        .setRequiresCharging(false)
                        .setExtras(taskExtras)
                        .setUpdateCurrent(false)
                        .build();
            }

            GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
            mGcmNetworkManager.schedule(task);

            AppLog.log("GCMService", "!!!oneoff Google Drive task scheduled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes no record id, so it cancels by the Dropbox tag as a whole rather than cancelling one
     * recording's upload.
     */
    public static void cancelDropboxSync(Context context) {
        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
        mGcmNetworkManager.cancelTask("oneoff_sync_dropbox", GCMService.class);
    }

    /**
     * Called from the Drive settings screen when the user signs out, so that queued Drive uploads
     * do not run.
     */
    public static void cancelGoogleDriveSync(Context context){
        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
        mGcmNetworkManager.cancelTask("oneoff_sync_google_drive", GCMService.class);
    }
}
