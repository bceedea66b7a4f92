/*
 * Sits between Mp3Encoder's capture thread and an Mp3Output. start builds a mono lame encoder at
 * the capture rate and 64 kbps, onAudioData encodes each read into a reusable buffer and writes
 * the bytes out, and stop closes lame. setOutput must be called before audio arrives, as
 * onAudioData writes to the output without a null check.
 */
package polis.app.callrecorder.codec.mp3;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioDataListener;
import polis.app.callrecorder.codec.lib.mp3.AndroidLame;
import polis.app.callrecorder.codec.lib.mp3.LameConfig;

/**
 * Encodes the captured mono PCM to mp3 with lame, on the capture thread, and passes the mp3 bytes
 * to the output. Audio that arrives before start or after stop is dropped.
 */
public class Mp3Sink implements AudioDataListener {
    private int sampleRate;
    private AndroidLame lame;
    private Mp3Output output;
    /**
     * Grows to the largest size any read has needed and is reused after that.
     */
    private byte[] mp3Buffer = new byte[0];

    public Mp3Sink(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setOutput(Mp3Output output) {
        this.output = output;
    }

    public synchronized void start() {
        LameConfig config = new LameConfig();
        config.inputSampleRate = sampleRate;
        config.inputChannels = 1;
        config.outputChannels = 1;
        config.outputSampleRate = sampleRate;
        config.channelMode = LameConfig.ChannelMode.MONO;
        config.bitrate = 64;
        lame = new AndroidLame(config);
    }

    /**
     * Synchronized with stop, so the native encoder is never closed in the middle of a call.
     */
    @Override
    public synchronized void onAudioData(short[] data, int count) {
        if (lame == null) {
            return;
        }
        // Worst case size given by lame: 1.25 * samples + 7200 bytes.
        int size = (int) (1.25 * count) + 7200;
        if (mp3Buffer.length < size) {
            mp3Buffer = new byte[size];
        }
        // Mono: the same samples go in as left and right; lame reads only the left.
        int bytes = lame.encode(data, data, count, mp3Buffer);
        // Zero bytes is normal, as lame may hold samples back until it has a full frame.
        if (bytes > 0) {
            output.write(mp3Buffer, bytes);
        } else if (bytes < 0) {
            AppLog.e("Mp3Sink", "lame encode error " + bytes);
        }
    }

    public synchronized void stop() {
        if (lame != null) {
            lame.close();
            // Nulled so the check in onAudioData drops any later reads.
            lame = null;
        }
    }
}
