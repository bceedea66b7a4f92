/*
 * Plain holder of public fields read by AndroidLame when it builds the native encoder. Callers
 * change the fields they need before passing it in, as Mp3Sink does for mono.
 */
package polis.app.callrecorder.codec.lib.mp3;

/**
 * Settings handed to the native lame encoder by AndroidLame. By default: stereo 44100 Hz input, CBR
 * at 128 kbps, quality 5 (0 best, 9 fastest), no ID3 tag; a 0 rate or bitrate and the DEFAULT
 * channel mode leave the choice to LAME.
 */
public class LameConfig {
    public int inputSampleRate = 44100;
    public int inputChannels = 2;
    /**
     * Set to 1, together with MONO channel mode, for single-channel output.
     */
    public int outputChannels = 2;
    public int outputSampleRate = 0;
    public float quality = 5;
    public ChannelMode channelMode = ChannelMode.DEFAULT;
    public VbrMode vbrMode = VbrMode.VBR_OFF;
    /** kbps */
    public int bitrate = 128;
    public int minBitrate = 0;
    public int maxBitrate = 0;
    public int vbrQuality = 4;
    /** 1 writes an ID3 tag from the strings below. */
    public int id3Enabled = 0;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String comment;

    public enum ChannelMode {
        MONO, STEREO, JSTEREO, DEFAULT
    }

    public enum VbrMode {
        VBR_OFF, VBR_RH, VBR_ABR, VBR_MTRH, VBR_DEFAUT
    }
}
