/*
 * Runs one call recording through the pipeline chosen by its file format and adds its database
 * entry when it ends. The constructor builds the parts for the format, and start and stop then act
 * on those same parts through the same switch. For the codec formats, the codec listener adds the
 * entry once the encoder reports that it has stopped. The started flag pairs each start with one
 * stop.
 */
package polis.app.callrecorder.service;

import android.content.Context;
import android.os.Build;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.encoder.BaseEncoder;
import polis.app.callrecorder.codec.encoder.CodecRecorder;
import polis.app.callrecorder.codec.encoder.MediaAudioEncoder;
import polis.app.callrecorder.codec.mp3.Mp3Encoder;
import polis.app.callrecorder.codec.mp3.Mp3Output;
import polis.app.callrecorder.codec.mp3.Mp3Sink;
import polis.app.callrecorder.codec.wav.WavRecorder;
import polis.app.callrecorder.data.Config;

/**
 * Chooses the recording pipeline by file format: "wav", "mp3", or any other format through the
 * codec encoder, which needs API 18 or above.
 */
public class AudioRecordingMethod {
    /**
     * Set only by start and cleared only by stop.
     */
    private boolean started;
    /**
     * The call details are kept so that the entry can be built once the recording ends.
     */
    private String filePath;
    private String fileFormat;
    private int audioSource;
    private Context context;
    private String phoneNumber;
    private String callState;
    private long startTime;
    /**
     * Only the recorder group that matches fileFormat is created; the others stay null.
     */
    private CodecRecorder codecRecorder;
    private WavRecorder wavRecorder;
    private Mp3Encoder mp3Encoder;
    private Mp3Sink mp3Sink;
    private Mp3Output mp3Output;

    public AudioRecordingMethod(String filePath, String fileFormat, int audioSource,
                           Context context, String phoneNumber, String callState, long startTime) {
        this.filePath = filePath;
        this.fileFormat = fileFormat;
        this.audioSource = audioSource;
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.startTime = startTime;

        // fileFormat must not be null, because switching on a null String throws
        // NullPointerException.
        switch (fileFormat) {
            case "wav":
                AppLog.debug("!!! WAV ", " Init recording");
                // Both wav and mp3 record at 44100 Hz.
                wavRecorder = new WavRecorder(audioSource, filePath, 44100, context, phoneNumber, callState, startTime);
                break;
            case "mp3":
                AppLog.debug("!!! MP3 ", " Init recording");
                mp3Encoder = new Mp3Encoder(audioSource, 44100, context);
                mp3Sink = new Mp3Sink(44100);
                mp3Output = new Mp3Output();
                // The chain is encoder to sink to output. start and stop both act on the parts in
                // that order.
                mp3Encoder.setSink(mp3Sink);
                mp3Sink.setOutput(mp3Output);
                break;
            default:
                AppLog.debug("!!! " + fileFormat + " !!!", " Init recording");
                // Below API 18 no recorder is built for other formats, so start and stop do
                // nothing and no entry is saved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        codecRecorder = new CodecRecorder(filePath);
                        // The encoder is not stored, and later calls reach the codec only through
                        // codecRecorder. Field initializers run before the constructor body, so
                        // listener is already assigned here even though it is declared further
                        // down.
                        new MediaAudioEncoder(audioSource, codecRecorder, listener, context, fileFormat);
                        codecRecorder.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Marks the recording failed, so no row is saved for it.
                        Config.getInstance().setLastRecordingSuccessful(false);
                    }
                }
        }
    }

    /**
     * Codec listener
     */
    private final BaseEncoder.CodecListener listener = new BaseEncoder.CodecListener() {
        @Override
        public void onPrepared(final BaseEncoder encoder) {
            AppLog.debug("AudioRecordingMethod", "onPrepared:encoder=" + encoder);
        }

        @Override
        public void onStopped(final BaseEncoder encoder) {
            AppLog.debug("AudioRecordingMethod", "onStopped:encoder=" + encoder);
            // For the codec formats the entry is added only from this callback; stop itself saves
            // nothing for them.
            RecordingSaver.addRecording(context, phoneNumber, callState, startTime, filePath);
        }

    };

    /**
     * The started flag makes repeated start or stop calls no-ops.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;

        // This is the same switch as in the constructor, so start relies on the part built there
        // for this format.
        switch (fileFormat) {
            case "wav":
                AppLog.debug("!!! WAV ", " Start recording");
                wavRecorder.start();
                break;
            case "mp3":
                mp3Encoder.start();
                mp3Sink.start();
                mp3Output.start(filePath);
                break;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    codecRecorder.startRecording();
                }
                break;
        }
    }

    public void stop() {
        if (!started)
            return;
        // The flag is cleared first, so a second stop returns at once even if one of the calls
        // below throws.
        started = false;

        switch (fileFormat) {
            case "wav":
                wavRecorder.stop();
                break;
            case "mp3":
                mp3Encoder.stop();
                mp3Sink.stop();
                mp3Output.stop();
                // Only mp3 saves here, after the output has stopped. The wav recorder gets the
                // call details in its constructor and no save call is made for it here.
                RecordingSaver.addRecording(context, phoneNumber, callState, startTime, filePath);
                break;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    AppLog.debug("!!! M4A or AMR", " Stop recording");
                    // Also null when the CodecRecorder constructor threw.
                    if (codecRecorder != null) {
                        codecRecorder.stopRecording();
                        // Cleared so that a later stop cannot stop the same recorder again.
                        codecRecorder = null;
                    }
                }
        }
    }
}
