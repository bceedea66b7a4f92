/*
 * Single callback through which a capture thread pushes each read of 16-bit PCM samples to its
 * consumer, such as Mp3Sink.
 */
package polis.app.callrecorder.codec;

/**
 * Receives the PCM read by an AudioCaptureThread, on its capture thread. The buffer is reused for
 * the next read, so only its first count samples are valid and only during the call.
 */
public interface AudioDataListener {
    void onAudioData(short[] data, int count);
}
