/*
 * Wraps a native MP3 encoder loaded from the library "al": a constructor sets up the encoder,
 * either with native defaults or from a LameConfig; encode passes PCM sample arrays and an output
 * byte buffer to native code; and close ends the session. Every native method is static and takes
 * no handle, so all instances share whatever encoder state the native side keeps. A caller should
 * therefore construct, encode and close in that order, and a second instance re-initializes the
 * same native encoder.
 */
package polis.app.callrecorder.codec.lib.mp3;

/**
 * Interface to the native lame library.
 */
public class AndroidLame {
    static {
        // Runs once when the class loads, before any native method can be called; if the library
        // can't be found, loading the class fails with UnsatisfiedLinkError.
        System.loadLibrary("al");
    }

    public AndroidLame() {
        initializeDefault();
    }

    public AndroidLame(LameConfig config) {
        applyConfig(config);
    }

    /**
     * Passes the config fields in the exact parameter order that the native initialize declares,
     * after turning the two enum fields into int codes.
     */
    private void applyConfig(LameConfig config) {
        initialize(
                config.inputSampleRate,
                config.inputChannels,
                config.outputChannels,
                config.outputSampleRate,
                config.quality,
                toLameChannelMode(config.channelMode),
                toLameVbrMode(config.vbrMode),
                config.bitrate,
                config.minBitrate,
                config.maxBitrate,
                config.vbrQuality,
                config.id3Enabled,
                config.title,
                config.artist,
                config.album,
                config.year,
                config.comment);
    }

    private native static void initialize(
            int inputSampleRate,
            int numChannels,
            int outputChannels,
            int outputSampleRate,
            float quality,
            int channelMode,
            int vbrMode,
            int bitrate,
            int minBitrate,
            int maxBitrate,
            int vbrQuality,
            int id3Enabled,
            String title,
            String artist,
            String album,
            String year,
            String comment);

    private native static void initializeDefault();

    private native static int lameEncode(short[] left, short[] right, int samples, byte[] buffer);

    private native static void lameClose();

    /**
     * Hands the sample arrays and output buffer straight to native code and returns its int result
     * unchanged.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        return lameEncode(left, right, samples, mp3buf);
    }

    public void close() {
        lameClose();
    }

    /**
     * Turns the channel-mode enum into the int code the native side expects. Any value the switch
     * doesn't list gives -1, and a null mode throws NullPointerException at the switch.
     */
    private static int toLameChannelMode(LameConfig.ChannelMode channelMode) {
        switch (channelMode) {
            case MONO:
                return 3;
            case STEREO:
                return 0;
            case JSTEREO:
                return 1;
            case DEFAULT:
                return 4;
        }
        return -1;
    }

    /**
     * Does the same for the VBR mode: listed values map to fixed codes, anything else gives -1,
     * and null throws NullPointerException.
     */
    private static int toLameVbrMode(LameConfig.VbrMode vbrMode) {
        switch (vbrMode) {
            case VBR_OFF:
                return 0;
            case VBR_RH:
                return 2;
            case VBR_ABR:
                return 3;
            case VBR_MTRH:
                return 4;
            case VBR_DEFAUT:
                return 6;
        }

        return -1;
    }
}
