/*
 * Drives one MediaCodec encoder with a dedicated drain thread. prepare must set up mediaCodec
 * before startRecording, which sets the flags and starts that thread. The subclass queues input
 * with encode and calls notifyFrameAvailable, which wakes run to move ready output into the
 * recorder through drain. stopRecording wakes the thread for a last drain; it then queues an
 * end-of-stream buffer and drains until the codec returns it. Finally it releases the codec and
 * the recorder. The sync lock guards the frameAvailable and requestStop handshake, and the other
 * flags are volatile because the input and drain threads both read them.
 */
package polis.app.callrecorder.codec.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;

/**
 * Base of the MediaCodec encoders of a CodecRecorder. The subclass prepares mediaCodec and feeds
 * it through encode; a drain thread, woken by notifyFrameAvailable, moves the encoded output into
 * the recorder's muxer. On stop it sends end of stream, drains the rest, releases the codec and
 * stops the recorder.
 */
public abstract class BaseEncoder implements Runnable {
    /**
     * A 10 ms wait for a codec buffer; both dequeue loops retry in steps of this length.
     */
    private static final long TIMEOUT_USEC = 10000;

    public interface CodecListener {
        void onPrepared(BaseEncoder encoder);

        void onStopped(BaseEncoder encoder);
    }

    private final Object sync = new Object();
    /** True from startRecording until the encoder is released. */
    protected volatile boolean capturing;
    /** Set by stopRecording; the drain thread then ends the stream. */
    protected volatile boolean requestStop;
    /** Set once the end of stream has been queued to the codec. */
    protected volatile boolean endOfStream;
    protected boolean muxerStarted;
    /**
     * Index of this encoder's track in the muxer, set when the codec reports its output format.
     */
    protected int trackIndex;
    protected MediaCodec mediaCodec;
    protected final CodecListener listener;
    private final CodecRecorder recorder;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Guarded by sync; set by notifyFrameAvailable and cleared by run. Several notifies before the
     * thread wakes lead to a single drain.
     */
    private boolean frameAvailable;

    public BaseEncoder(CodecRecorder recorder, CodecListener listener) {
        this.recorder = recorder;
        this.listener = listener;
        recorder.addEncoder(this);
    }

    /**
     * Must create and configure mediaCodec, since encode and drain use it without a null check.
     */
    protected abstract void prepare() throws IOException;

    protected void startRecording() {
        synchronized (sync) {
            capturing = true;
            requestStop = false;
        }
        // The thread is named after the subclass, so each encoder's drain thread can be told
        // apart.
        new Thread(this, getClass().getSimpleName()).start();
    }

    protected void stopRecording() {
        synchronized (sync) {
            // Only sets the flag; the codec is ended and released later on the drain thread, so
            // callers must wait for onStopped.
            requestStop = true;
            sync.notifyAll();
        }
    }

    /**
     * Wakes the drain thread after input was queued.
     */
    protected void notifyFrameAvailable() {
        synchronized (sync) {
            frameAvailable = true;
            sync.notifyAll();
        }
    }

    /**
     * Drain thread: drains on every notify until a stop is requested, then ends the stream.
     */
    @Override
    public void run() {
        try {
            while (true) {
                boolean stop;
                synchronized (sync) {
                    // The loop guards against spurious wakeups; it leaves only when there is
                    // output to drain or a stop to act on.
                    while (!frameAvailable && !requestStop) {
                        sync.wait();
                    }
                    frameAvailable = false;
                    // The stop flag is copied under the lock. A stop that arrives during drain is
                    // then seen on the next turn, which skips the wait.
                    stop = requestStop;
                }
                // Drains the output for all input queued so far before any end of stream is sent.
                drain();
                if (stop) {
                    // Queues an empty buffer flagged as end of stream, then drains up to it.
                    encode(null, 0, getPresentationTimeUs());
                    drain();
                    break;
                }
            }
        } catch (Exception e) {
            // Any codec error ends the loop, but release still runs, so the recorder is stopped
            // and the listener told.
            AppLog.e("BaseEncoder", "drain: " + e);
        }
        release();
    }

    /**
     * Queues length bytes of buffer to the codec, waiting for a free input buffer while capturing.
     * A length of 0 queues the end of stream.
     */
    protected void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        // Retries every TIMEOUT_USEC until an input buffer frees up. It returns without queuing
        // once capturing ends or the end of stream was sent, so input after the end of stream is
        // dropped.
        while (capturing && !endOfStream) {
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index >= 0) {
                ByteBuffer input = inputBuffers[index];
                input.clear();
                if (length <= 0) {
                    endOfStream = true;
                    mediaCodec.queueInputBuffer(index, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    // put copies the buffer's remaining bytes, so the caller must pass a buffer
                    // whose remaining count equals length.
                    input.put(buffer);
                    mediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
                }
                break;
            }
        }
    }

    /**
     * Writes every encoded buffer the codec has ready into the muxer. After the end of stream was
     * queued, waits for the codec to return it.
     */
    private void drain() {
        ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
        while (capturing) {
            int index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // With no output ready an ordinary drain returns, but after the end of stream it
                // keeps polling until the flagged buffer comes back.
                if (!endOfStream) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = mediaCodec.getOutputBuffers();
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes once, before the first encoded data; the format carries the codec config.
                trackIndex = recorder.addTrack(mediaCodec.getOutputFormat());
                recorder.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer encoded = outputBuffers[index];
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Already passed to the muxer with the format.
                    bufferInfo.size = 0;
                }
                // Samples that arrive before the muxer has started have no track to go to and are
                // dropped.
                if (bufferInfo.size != 0 && muxerStarted) {
                    // Position and limit frame exactly the encoded bytes; e.g. offset 0 and size
                    // 371 give the range 0 to 371.
                    encoded.position(bufferInfo.offset);
                    encoded.limit(bufferInfo.offset + bufferInfo.size);
                    recorder.writeSampleData(trackIndex, encoded, bufferInfo);
                }
                // Every dequeued buffer is handed back to the codec, written or not, so the codec
                // keeps output buffers to fill.
                mediaCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Microseconds from a monotonic clock, so the samples of a track keep increasing times.
     */
    protected long getPresentationTimeUs() {
        // Example: 5,000,000,000 ns gives 5,000,000 µs; the origin is arbitrary and only
        // differences between samples matter.
        return System.nanoTime() / 1000L;
    }

    /**
     * Ends capture, frees the codec and stops the recorder, which then tells the listener.
     */
    protected void release() {
        // Cleared first, so the encode and drain loops stop touching the codec.
        capturing = false;
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception e) {
            AppLog.e("BaseEncoder", "release: " + e);
        }
        mediaCodec = null;
        // Called even when stopping the codec failed, so the muxer is closed and onStopped follows
        // in every case.
        recorder.stop();
    }
}
