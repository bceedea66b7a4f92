/*
 * Wraps one android MediaRecorder for a single recording and tracks its lifecycle in a
 * RecorderState. A prepare, start or stop made in the wrong state sets ERROR rather than calling
 * the matching MediaRecorder method. The constructor configures source, container, encoder and
 * output file; callers then run prepare, start, and later stop and release, as CallRecorderService
 * does. A stop made while recording hands the file to RecordingSaver; any other stop ends in ERROR
 * with a failure notification.
 */
package polis.app.callrecorder.service;

import android.content.Context;
import android.media.MediaRecorder;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.notification.NotificationHelper;

/**
 * Audio recorder using the android MediaRecorder class.
 */
public class MediaRecordingMethod {
    private String filePath;
    private String fileFormat;
    int audioSource;
    private Context context;
    private String phoneNumber;
    private String callState;
    private long startTime;
    private MediaRecorder mediaRecorder;
    private MediaRecordingMethod.RecorderState state;

    /**
     * Mediarecorder States
     * Initializing     After creating the object
     * Ready            After prepare()
     * Recording        After start()
     * Error            Something gone wrong
     * Stopped          After stop()
     */
    public enum RecorderState {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }

    public MediaRecordingMethod(final String filePath, final String fileFormat, final int audioSource, final Context context,
                                final String phoneNumber, final String callState, long startTime) {
        super();
        this.filePath = filePath;
        this.fileFormat = fileFormat;
        this.audioSource = audioSource;
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.startTime = startTime;
        // MediaRecorder needs the audio source before the output format, and the format before the
        // encoder and output file, so these calls keep this order.
        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.setAudioSource(this.audioSource);

        // Only "mp4" and "3gp" choose a container; any other value sets none here.
        switch (fileFormat) {
            case "mp4":
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                break;
            case "3gp":
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                break;
            default:
                break;
        }
        // AMR narrowband, a speech codec, is used with either container.
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        state = MediaRecordingMethod.RecorderState.INITIALIZING;
        // A failing output path leaves the state at ERROR, so the later prepare releases the
        // recorder instead of preparing it.
        try {
            mediaRecorder.setOutputFile(filePath);
        } catch (final Exception e) {
            if (e.getMessage() != null) {
                AppLog.error(MediaRecordingMethod.class.getName(), e.getMessage());
            } else {
                AppLog.error(MediaRecordingMethod.class.getName(), "Unknown error occured while setting output path");
            }
            state = MediaRecordingMethod.RecorderState.ERROR;
        }
    }

    public void prepare() {
        try {
            if (state == MediaRecordingMethod.RecorderState.INITIALIZING) {
                mediaRecorder.prepare();
                state = MediaRecordingMethod.RecorderState.READY;
            } else {
                // From any state but INITIALIZING, including an ERROR set by the constructor, the
                // recorder is released and the wrapper stays in ERROR.
                release();
                state = MediaRecordingMethod.RecorderState.ERROR;
            }
        } catch (final Exception ioe) {
            ioe.printStackTrace();
            state = MediaRecordingMethod.RecorderState.ERROR;
        }
    }

    /**
     * Stops first if still recording. After a stop, even one that threw, the state is STOPPED, so
     * only the release happens.
     */
    public void release() {
        if (state == MediaRecordingMethod.RecorderState.RECORDING) {
            stop();
        }
        if(mediaRecorder != null) {
            mediaRecorder.release();
        }
    }

    public void start() {
        if (state == MediaRecordingMethod.RecorderState.READY) {
            mediaRecorder.start();
            state = MediaRecordingMethod.RecorderState.RECORDING;
        } else {
            state = MediaRecordingMethod.RecorderState.ERROR;
        }
    }

    public void stop() {
        // The helper is initialised before the state check because the failure branch needs it.
        NotificationHelper nh = NotificationHelper.getInstance();
        nh.init(context);

        if (state == MediaRecordingMethod.RecorderState.RECORDING) {
            // The state becomes STOPPED before the recorder stops. If MediaRecorder.stop throws,
            // the file is therefore not passed to RecordingSaver, and the exception reaches the
            // caller.
            state = MediaRecordingMethod.RecorderState.STOPPED;
            mediaRecorder.stop();
            RecordingSaver.addRecording(context, phoneNumber, callState, startTime, filePath);
        } else {
            // A stop outside RECORDING, e.g. after a failed prepare, marks ERROR and tells the
            // user the recording failed.
            state = MediaRecordingMethod.RecorderState.ERROR;
            nh.showRecordingFailedNotification(context);
        }

    }
}
