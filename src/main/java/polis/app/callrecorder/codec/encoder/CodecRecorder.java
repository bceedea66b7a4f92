/*
 * Owns the MediaMuxer for one recording and forwards prepare, start and stop requests to its
 * single encoder. That encoder calls back addTrack, start, writeSampleData and stop from its drain
 * thread. The calls must come in order: constructor, then the encoder built with this recorder,
 * then prepare, startRecording and stopRecording. Muxer calls are synchronized, and writes are
 * dropped until the muxer has started.
 */
package polis.app.callrecorder.codec.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;

/**
 * Writes the output of one BaseEncoder into an MPEG-4 file at the given path with MediaMuxer. The
 * encoder registers itself from its constructor; when it has finished, the muxer is stopped and
 * the encoder's listener is told.
 */
public class CodecRecorder {
    private final MediaMuxer muxer;
    /**
     * Set by the BaseEncoder constructor; a second encoder built with this recorder would replace
     * the first.
     */
    private BaseEncoder encoder;
    private boolean started;

    public CodecRecorder(String path) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    void addEncoder(BaseEncoder encoder) {
        this.encoder = encoder;
    }

    public void prepare() throws IOException {
        encoder.prepare();
    }

    public void startRecording() {
        encoder.startRecording();
    }

    /**
     * Asks the encoder to finish; the file is complete when the listener's onStopped runs.
     */
    public void stopRecording() {
        encoder.stopRecording();
    }

    synchronized int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    /**
     * With its single track added, the muxer can start.
     */
    synchronized void start() {
        muxer.start();
        started = true;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Keeps writes from reaching the muxer before start or after stop, when MediaMuxer would
        // reject them.
        if (started) {
            muxer.writeSampleData(trackIndex, data, info);
        }
    }

    /**
     * Called by the encoder once released.
     */
    synchronized void stop() {
        try {
            // A muxer that never started, as when no output format arrived, is only released.
            if (started) {
                muxer.stop();
            }
            muxer.release();
        } catch (Exception e) {
            AppLog.e("CodecRecorder", "stop: " + e);
        }
        started = false;
        // Runs on the drain thread after the muxer is released, so the listener sees a finished
        // file.
        if (encoder.listener != null) {
            encoder.listener.onStopped(encoder);
        }
    }
}
