/*
 * Specializes AudioCaptureThread for mp3 recording: it fixes the samples per read and routes every
 * read to an Mp3Sink, which encodes and writes it.
 */
package polis.app.callrecorder.codec.mp3;

import android.content.Context;

import polis.app.callrecorder.codec.AudioCaptureThread;

/**
 * Captures mono 16-bit PCM for mp3 recording and hands each read to the sink.
 */
public class Mp3Encoder extends AudioCaptureThread {

    public Mp3Encoder(int audioSource, int sampleRate, Context context) {
        super(audioSource, sampleRate, context);
        // Each read fills the whole capture buffer.
        frameSize = minBufferSize / 2;
    }

    /**
     * Must be set before start, as the capture thread calls the sink from its first read.
     */
    public void setSink(Mp3Sink sink) {
        // Mp3Sink is an AudioDataListener, so it is registered directly as the capture thread's
        // listener.
        setListener(sink);
    }
}
