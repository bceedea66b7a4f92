/*
 * Captures mono 16-bit PCM on a background thread and passes each read to an AudioDataListener.
 * The constructor builds an AudioRecordWrapper for the requested source and falls back to the
 * microphone when that source fails to initialise or throws. start() sizes the shared buffer,
 * starts the recorder and launches the thread that runs run(). stop() clears the volatile flag and
 * then stops and releases the recorder. The flag is the only signal the loop reads to end.
 */
package polis.app.callrecorder.codec;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.notification.NotificationHelper;

public abstract class AudioCaptureThread implements Runnable {
    private static String logTag = "RecordAudio";

    public int sampleRate;
    public int frameSize;
    public int minBufferSize;
    public Thread thread;
    public short buffer[];
    public AudioRecordWrapper recorder;
    public AudioDataListener listener;
    Context context;

    public boolean fallbackToMic = false;

    /**
     * Volatile so the capture thread sees stop() clearing it and leaves its loop.
     */
    public volatile boolean recording;

    /**
     * Capped at 5 so it cannot overflow. Only the value 1, meaning the first read, is tested.
     */
    private int readCount = 0;

    public AudioCaptureThread(int audioSource, int sampleRate, Context context) {
        AppLog.d("TAG", " Constructor");
        // set recording parameters
        this.sampleRate = sampleRate;
        this.context = context;
        if(recording) {
            return;
        }

        // set buffer size
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // set up the recorder
        try {
            recorder = new AudioRecordWrapper(context, audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            // A source the device refuses leaves the recorder uninitialised rather than throwing,
            // so both this check and the catch fall back to MIC.
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                AppLog.d(logTag, "Switched to AudioSource = MIC");
                fallbackToMic = true;
                recorder = new AudioRecordWrapper(context, MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
            }
        } catch (Exception e) {
            AppLog.d(logTag, e.toString());
            AppLog.d(logTag, "Switched to AudioSource = MIC");
            fallbackToMic = true;
            recorder = new AudioRecordWrapper(context, MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        }
    }

    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (recording) {
            return;
        }
        // Two bytes per sample, so a 3584-byte minimum gives a 1792-short buffer. The buffer is
        // reused by every read.
        buffer = new short[minBufferSize / 2];
        recorder.startRecording();
        recording = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        if (!recording) {
            return;
        }
        // The flag is cleared before the recorder is stopped, so the loop exits after its current
        // read.
        recording = false;
        thread.interrupt();
        thread = null;
        recorder.stop();
        recorder.release();
    }

    public void run() {
        while (recording) {
            // Returns the number of shorts read or a negative AudioRecord error code.
            int result = recorder.read(buffer, 0, frameSize);
            if(readCount < 5) {
                readCount++;
            }
            if (result == AudioRecord.ERROR_INVALID_OPERATION) {
                AppLog.d(logTag, "ERROR_INVALID_OPERATION");
            } else if (result == AudioRecord.ERROR_BAD_VALUE) {
                AppLog.d(logTag, "ERROR_BAD_VALUE");
            } else if (result == 0) {
                // A zero-length result is treated as another app holding the input only on the
                // very first read. Later zero reads are ignored.
                if(readCount == 1) {
                    AppLog.d(logTag, "ANOTHER RECORDER IS RUNNING");
                    NotificationHelper notifMgr = NotificationHelper.getInstance();
                    notifMgr.cancelNotification(context);
                    notifMgr.showMessage(context, context.getString(R.string.another_call_recording_app_is_running));
                }
            } else {
                // The same buffer is refilled on the next pass, so the listener must use or copy
                // the data before it returns. setListener must have been called before start().
                listener.onAudioData(buffer, result);
            }
        }
    }
}
