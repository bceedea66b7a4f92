/*
 * Native library "al" behind codec.lib.mp3.AndroidLame: its six static native methods on top of
 * libmp3lame. As the Java side says, the calls take no per-instance handle, so one encoder is kept
 * here; initializing again closes the one before.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *glf = NULL;

static void close_encoder(void)
{
    if (glf != NULL) {
        lame_close(glf);
        glf = NULL;
    }
}

/* Sets one ID3 text field from a Java string; a null string leaves the field unset. */
static void set_tag(JNIEnv *env, jstring value, void (*setter)(lame_global_flags *, const char *))
{
    if (value == NULL) {
        return;
    }
    const char *text = (*env)->GetStringUTFChars(env, value, NULL);
    setter(glf, text);
    (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL
Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_initialize(
        JNIEnv *env, jclass cls, jint inputSampleRate, jint numChannels, jint outputChannels,
        jint outputSampleRate, jfloat quality, jint channelMode, jint vbrMode, jint bitrate,
        jint minBitrate, jint maxBitrate, jint vbrQuality, jint id3Enabled, jstring title,
        jstring artist, jstring album, jstring year, jstring comment)
{
    close_encoder();
    glf = lame_init();
    lame_set_in_samplerate(glf, inputSampleRate);
    lame_set_num_channels(glf, numChannels);
    lame_set_out_samplerate(glf, outputSampleRate);
    lame_set_quality(glf, (int) quality);
    lame_set_mode(glf, (MPEG_mode) channelMode);
    lame_set_VBR(glf, (vbr_mode) vbrMode);
    lame_set_brate(glf, bitrate);
    lame_set_VBR_min_bitrate_kbps(glf, minBitrate);
    lame_set_VBR_max_bitrate_kbps(glf, maxBitrate);
    lame_set_VBR_q(glf, vbrQuality);
    /* outputChannels needs no call of its own: LAME takes it from the channel mode. */
    if (id3Enabled) {
        id3tag_init(glf);
        set_tag(env, title, id3tag_set_title);
        set_tag(env, artist, id3tag_set_artist);
        set_tag(env, album, id3tag_set_album);
        set_tag(env, year, id3tag_set_year);
        set_tag(env, comment, id3tag_set_comment);
    }
    lame_init_params(glf);
}

JNIEXPORT void JNICALL
Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_initializeDefault(JNIEnv *env, jclass cls)
{
    close_encoder();
    glf = lame_init();
    lame_init_params(glf);
}

/* Returns the number of mp3 bytes written to buffer, or LAME's negative error code. */
JNIEXPORT jint JNICALL
Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_lameEncode(
        JNIEnv *env, jclass cls, jshortArray left, jshortArray right, jint samples, jbyteArray buffer)
{
    jshort *l = (*env)->GetShortArrayElements(env, left, NULL);
    jshort *r = (*env)->GetShortArrayElements(env, right, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
    jsize size = (*env)->GetArrayLength(env, buffer);

    int result = lame_encode_buffer(glf, l, r, samples, (unsigned char *) out, size);

    (*env)->ReleaseByteArrayElements(env, buffer, out, 0);
    (*env)->ReleaseShortArrayElements(env, right, r, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, left, l, JNI_ABORT);
    return result;
}

JNIEXPORT void JNICALL
Java_polis_app_callrecorder_codec_lib_mp3_AndroidLame_lameClose(JNIEnv *env, jclass cls)
{
    close_encoder();
}
