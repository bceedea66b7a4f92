/*
 * Records one phone call to a file for each service start, choosing between two recorder wrappers
 * from the saved settings. onStartCommand reads the number and direction from the intent extras,
 * builds the file name and starts the chosen recorder. onDestroy runs when the service is stopped
 * and stops that recorder again, so recordMethod and the recorder fields carry the call's state
 * between the two. An exception in either step clears the last-recording-successful flag in
 * Config, which onCreate sets back to true and RecordingSaver reads before saving.
 */
package polis.app.callrecorder.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v7.app.AppCompatDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.filter.FilterEntry;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.permissions.PermissionChecker;

/**
 * Service which records audio.
 */
public class CallRecorderService extends Service {
    Config settings;
    String recordMethod;
    String fileFormat;
    String callState = "NotSet";
    String phoneNumber = "";
    String cleanedPhoneNumber = "";
    private String fileName;
    String fileTimestamp;
    /**
     * Call start in epoch milliseconds, passed to the recorder and stored with the recording.
     */
    long startTime = 0L;

    /**
     * onStartCommand assigns at most one of these two, the one matching recordMethod; the other
     * stays null.
     */
    private AudioRecordingMethod audioRecorder = null;
    private MediaRecordingMethod mediaRecorder = null;

    /**
     * From Android O a service started with startForegroundService must call startForeground soon
     * after. For that reason the foreground notification is shown on those versions even when the
     * recording notification setting is off.
     */
    @Override
    public void onCreate() {
        // load application configuration
        settings = Config.getInstance();
        settings.init(getApplicationContext());
        settings.setLastRecordingSuccessful(true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        AppLog.debug("Service", "Started");

        if ((settings.isRecordingNotification()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {

            NotificationHelper nh = NotificationHelper.getInstance();
            nh.init(this);
            startForeground(NotificationHelper.ID_FOREGROUND, nh.buildForegroundNotification(this, true));
        }
    }


    /**
     * The extras keys "PhoneNumber" and "CallState" are the ones PhoneCallReceiver puts in. With
     * no extras the number stays empty and the state stays "NotSet". START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            phoneNumber = extras.getString("PhoneNumber");
            callState = extras.getString("CallState");
        }

        AppLog.debug("Service", "onStartCommand: " + "PhoneNumber" + "=" + phoneNumber);
        AppLog.debug("Service", "onStartCommand: " + "CallState" + "=" + callState);

        // When any of these three checks fails, no recorder is created here and onDestroy, finding
        // no recording method set, returns before trying to stop one.
        if (!settings.isServiceEnabled() || !PermissionChecker.hasAllPermissions(getApplicationContext())
                || !FilterEntry.isNumberAllowed(getApplicationContext(), phoneNumber)) {
            return START_NOT_STICKY;
        }
        // initialize local fields
        recordMethod = settings.getRecordingMethod();
        fileFormat = settings.getFileFormat();

        // get audio source; the last matching caption wins
        int audioSource = MediaRecorder.AudioSource.VOICE_CALL;
        String audioSourceCaption = settings.getAudioSource();

        if (audioSourceCaption.contains("mic")) {
            audioSource = MediaRecorder.AudioSource.MIC;
        }
        if (audioSourceCaption.contains("uplink")) {
            audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
        }
        if (audioSourceCaption.contains("downlink")) {
            audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
        }
        if (audioSourceCaption.contains("communication")) {
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }

        // ensure the directory exists
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");
        // A missing or empty number becomes "hidden", so the file name always has a number part.
        if (phoneNumber == null || phoneNumber.contentEquals("")) {
            phoneNumber = "hidden";
        }

        // Removes every '#' and '*', e.g. "*31#555" becomes "31555".
        cleanedPhoneNumber = phoneNumber.replaceAll("#|\\*", "");
        AppLog.debug("!!!Service:", "cleanedPhoneNumber = " + cleanedPhoneNumber);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
        Date now = new Date();
        startTime = now.getTime();

        fileTimestamp = simpleDateFormat.format(now);
        // Example: number "555", state "In" and format "mp4" give "<recording
        // path><yyyy_MM_dd_HH_mm>_555_In.mp4", with the time taken to the minute.
        fileName = settings.getRecordingPath() + fileTimestamp + "_" + cleanedPhoneNumber + "_" + callState + "." + fileFormat;

        // mkdirs also creates any missing parent directories.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        try {
            // A method other than "audio" or "media" creates no recorder, and onDestroy's switch
            // then does nothing either.
            switch (recordMethod) {
                case "audio":
                    AppLog.debug("!!!Service:", "onStartCommand Recording method = AUDIO !!!");
                    // initialize SDK based audio recorder
                    audioRecorder = new AudioRecordingMethod(fileName, fileFormat, audioSource,
                            getApplicationContext(), cleanedPhoneNumber, callState, startTime);
                    // start recording
                    audioRecorder.start();
                    break;
                case "media":
                    AppLog.debug("!!!Service:", "onStartCommand Recording method = MEDIA !!!");
                    // initialize mediarecorder based audio recorder
                    mediaRecorder = new MediaRecordingMethod(fileName, fileFormat, audioSource,
                            getApplicationContext(), cleanedPhoneNumber, callState, startTime);

                    // start recording
                    mediaRecorder.prepare();
                    mediaRecorder.start();

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            settings.setLastRecordingSuccessful(false);
        }

        return START_NOT_STICKY;
    }

    /**
     * Runs when PhoneCallReceiver calls stopService at the end of a call. Stopping the media
     * recorder is what hands a finished file to RecordingSaver, through MediaRecordingMethod.stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (recordMethod == null) {
            return;
        }

        try {
            switch (recordMethod) {
                case "audio":
                    audioRecorder.stop();
                    break;
                case "media":
                    // Released even when stop throws because nothing valid was recorded.
                    try {
                        mediaRecorder.stop();
                    } finally {
                        mediaRecorder.release();
                    }
                    break;
            }

            if ((settings.isRecordingNotification()) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                stopSelf();
            }
        } catch (Exception e) {
            // For example, MediaRecorder.stop throws when nothing valid was recorded; the recorder
            // has then been released in the finally block, and the flag is cleared here.
            e.printStackTrace();
            settings.setLastRecordingSuccessful(false);
        }
    }

    /**
     * Binding is not supported; the service is only started and stopped.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
