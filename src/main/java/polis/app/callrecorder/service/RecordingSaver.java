/*
 * Stores a finished recording once its recorder has stopped, then either asks the user whether to
 * keep it or announces it and queues cloud uploads. It reads the last-recording-successful flag
 * that CallRecorderService clears on errors. When that flag is false, it shows a failure
 * notification instead of saving.
 */
package polis.app.callrecorder.service;

import android.content.Context;
import android.content.Intent;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.notification.keeprec.KeepRecordActivity;

/**
 * Saves recording info into database after completition
 */
public class RecordingSaver {

    /**
     * Called by MediaRecordingMethod.stop after a successful stop, with the cleaned number and the
     * state string the service received.
     */
    public static void addRecording(final Context context, final String phoneNumber, final String callState,
                                      final long startTime, final String filePath) {
        AppLog.debug("NewRecording ", "Start adding new Recording");
        Config mySettings = Config.getInstance();
        mySettings.init(context);

        NotificationHelper nh = NotificationHelper.getInstance();
        nh.init(context);

        if(mySettings.isLastRecordingSuccessful()) {
            RecordDatabase recordDatabase = new RecordDatabase(context);
            // The returned record supplies the id used by the activity and the sync jobs.
            RecordingInfo callRecording = recordDatabase.insertRecord
                    (new RecordingInfo("", phoneNumber, callState, startTime, 0, filePath, 0));

            recordDatabase.close();
            // When the keep-record question is on, KeepRecordActivity gets the id and no
            // notification or upload is started here. FLAG_ACTIVITY_NEW_TASK is required to start
            // an activity from a context that is not an activity.
            if(mySettings.isSaveRecordQuestion()) {
                Intent intent = new Intent(context, KeepRecordActivity.class);
                                intent.putExtra("call_recording_id", callRecording.getId());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } else {
                nh.showNewRecordingNotification(context, callRecording);

                // If reading the id throws, -1 keeps both uploads from being scheduled, while the
                // notification has already been shown.
                long recID;
                try {
                    recID = callRecording.getId();
                } catch (Exception e) {
                    recID = -1L;
                }
                try {
                    if (mySettings.isGoogleDriveConnected()) {
                        AppLog.debug("AddNewRecording", "!!! Service destroyed... Upload to Drive");
                        if (recID >= 0) {
                            GCMService.scheduleGoogleDriveSync(context, recID);
                        }
                    }
                    if (mySettings.isDropboxConnected()) {
                        AppLog.debug("AddNewRecording", "!!! Service destroyed... Upload to Dropbox " + callRecording.getPhoneNumber() );
                        if (recID >= 0) {
                            GCMService.scheduleDropboxSync(context, recID);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            nh.showRecordingFailedNotification(context);
        }
    }
}
