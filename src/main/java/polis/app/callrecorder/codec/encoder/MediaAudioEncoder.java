/*
 * Encodes mono 16-bit PCM from an AudioRecordWrapper with MediaCodec, as AAC for "m4a" or AMR for
 * "amr". The constructor writes the codec parameters into static fields, so every instance shares
 * them and the last one constructed wins. prepare() creates, configures and starts the codec, then
 * reports onPrepared. startRecording() launches a single AudioThread that reads chunks and hands
 * them to the inherited encode(). The thread loops while capturing, with no stop requested and no
 * end of stream. Those flags, trackIndex and mediaCodec belong to BaseEncoder.
 */
package polis.app.callrecorder.codec.encoder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder.AudioSource;
import android.os.Process;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.codec.AudioRecordWrapper;
import polis.app.callrecorder.notification.NotificationHelper;

public class MediaAudioEncoder extends BaseEncoder {
	private static String mimeType = "audio/mp4a-latm";
	private static int sampleRate = 44100;
	private static int bitRate = 64000;
	/**
	 * Bytes requested per read. The "amr" value of 160 bytes is 80 samples, or 10 ms at 8000 Hz.
	 * The "m4a" value of 1024 bytes is 512 samples, about 11.6 ms at 44100 Hz.
	 */
	public static int chunkSize = 1024;
	public static int internalCapacity = 25;	// Multiplied by chunkSize determines the internal buffer size

	private int audioSource;
	/**
	 * Per encoder, not per thread, and capped at 5. The "another recorder" check therefore fires
	 * only on this encoder's first read.
	 */
	private int readCount = 0;
	AudioThread audioThread = null;

	Context context;

	public MediaAudioEncoder(final int audioSource, final CodecRecorder recorder, final BaseEncoder.CodecListener listener, Context context, String format) {
		super(recorder, listener);
		this.context = context;
		this.audioSource = audioSource;
		// A format other than these two keeps whatever the statics last held. A null format throws
		// NullPointerException from the string switch.
		switch (format) {
			case "amr":
				mimeType = "audio/3gpp";
				sampleRate = 8000;
				bitRate = 12200;
				chunkSize = 160;
				internalCapacity = 20;
				break;
			case "m4a":
				mimeType = "audio/mp4a-latm";
				sampleRate = 44100;
				bitRate = 64000;
				chunkSize = 1024;
                internalCapacity = 25;
				break;
		}
	}

	@Override
	protected void prepare() throws IOException {
		// Resets the per-session state so each prepare starts a fresh track.
		trackIndex = -1;
		endOfStream = false;
		muxerStarted = false;

		mediaCodec = MediaCodec.createEncoderByType(mimeType);
		final MediaCodecInfo audioCodecInfo = mediaCodec.getCodecInfo();
		// Returning here leaves the codec created but neither configured nor started, and
		// onPrepared is not called.
		if (audioCodecInfo == null) {
			AppLog.e("MediaAudioEncoder", "Unable to find an appropriate codec for " + mimeType);
			return;
		}

		final MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
		AppLog.i("MediaAudioEncoder", "format: " + format);
		mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();
		 // Exceptions from the listener are only logged, so prepare still completes.
		 if (listener != null) {
			try {
				listener.onPrepared(this);
			} catch (final Exception e) {
				Log.e("MediaAudioEncoder", "prepare:", e);
			}
		}
	}

	@Override
	protected void startRecording() {
		super.startRecording();
		// Ensures only one capture thread per encoder. release() clears the reference so a later
		// start can create a new one.
		if (audioThread == null) {
			audioThread = new AudioThread();
			audioThread.start();
		}
	}

	@Override
	protected void release() {
		audioThread = null;
		super.release();
	}

	/**
	 * Thread to capture audio data as uncompressed 16bit PCM data
	 * and write them to the MediaCodec encoder
	 */
	private class AudioThread extends Thread {
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			AudioRecordWrapper audioRecord = null;
			try {
				final int min_buffer_size = AudioRecord.getMinBufferSize(
						sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
				// AMR gives 160*20 = 3200 bytes. If the minimum were 4000, the size would become
				// (4000/160+1)*160*2 = 8320: a whole number of chunks, doubled.
				int buffer_size = chunkSize * internalCapacity;
				if (buffer_size < min_buffer_size)
					buffer_size = ((min_buffer_size / chunkSize) + 1) * chunkSize * 2;

				try {
					audioRecord = new AudioRecordWrapper(context, audioSource, sampleRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							buffer_size);
					// The uninitialised record is released before it is replaced. audioSource is
					// overwritten, so later threads of this encoder start on MIC.
					if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
						AppLog.d("MediaAudioEncoder", "Switched to AudioSource = MIC");
						audioSource = AudioSource.MIC;
						audioRecord.release();
						audioRecord = new AudioRecordWrapper(context, audioSource, sampleRate,
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
								buffer_size);
					}
				} catch(IllegalArgumentException e) {
					AppLog.d("MediaAudioEncoder", e.toString());
					AppLog.d("MediaAudioEncoder", "Switched to AudioSource = MIC");
					audioSource = AudioSource.MIC;
					audioRecord = new AudioRecordWrapper(context, audioSource, sampleRate,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
							buffer_size);
				}

				try {
					// capturing is checked once. If it is already false, the record is released
					// without ever being started.
					if (capturing) {
						AppLog.d("MediaAudioEncoder", "AudioThread:start audio recording");
						final ByteBuffer buf = ByteBuffer.allocateDirect(chunkSize);
						int readBytes;
						audioRecord.startRecording();
						try {
							for (; capturing && !requestStop && !endOfStream;) {
								// read audio data
								buf.clear();
								// AudioRecord.read(ByteBuffer, int) returns a byte count and
								// leaves the position unchanged. So the position is set to
								// readBytes and then flipped, giving limit = readBytes and
								// position = 0.
								readBytes = audioRecord.read(buf, chunkSize);
								if(readCount < 5) {
									readCount++;
								}
								if (readBytes == AudioRecord.ERROR_INVALID_OPERATION) {
									AppLog.d("MediaAudioEncoder", "ERROR_INVALID_OPERATION");
								} else if (readBytes == AudioRecord.ERROR_BAD_VALUE) {
									AppLog.d("MediaAudioEncoder", "ERROR_BAD_VALUE");
								} else if (readBytes == 0) {
									if (readCount == 1) {
										AppLog.d("MediaAudioEncoder", "ANOTHER RECORDER IS RUNNING");
										NotificationHelper notifMgr = NotificationHelper.getInstance();
										notifMgr.cancelNotification(context);
										notifMgr.showMessage(context, context.getString(R.string.another_call_recording_app_is_running));
									}
								} else if (readBytes > 0) {
									// set audio data to encoder
									buf.position(readBytes);
									buf.flip();
									encode(buf, readBytes, getPresentationTimeUs());
									notifyFrameAvailable();
								}
							}
							notifyFrameAvailable();
						} finally {
							// The record is stopped even if encode throws, and the outer finally
							// always releases it.
							audioRecord.stop();
						}
					}
				} finally {
					audioRecord.release();
				}
			} catch (final Exception e) {
				// Any failure in setup or capture is logged and ends the thread without reaching
				// the caller.
				Log.e("MediaAudioEncoder", "AudioThread#run", e);
			}
		}
	}

}
