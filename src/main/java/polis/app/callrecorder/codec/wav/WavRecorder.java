/*
 * Writes mono 16-bit PCM captured by the parent thread into a WAV file at filePath. The recorder
 * registers itself as its own listener, so each buffer the capture thread reads arrives in
 * onAudioData. start truncates the file and writes a header with zero sizes before capture begins.
 * stop ends capture, rewrites the header with the final byte count, closes the file and passes it
 * to RecordingSaver. start, onAudioData and stop share the file and dataSize fields under the lock
 * on this object.
 */
package polis.app.callrecorder.codec.wav;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.codec.AudioCaptureThread;
import polis.app.callrecorder.codec.AudioDataListener;
import polis.app.callrecorder.service.RecordingSaver;

/**
 * Records mono 16-bit PCM into a WAV file. The RIFF header is written with zero sizes at start
 * and completed at stop, after which the recording is saved through RecordingSaver.
 */
public class WavRecorder extends AudioCaptureThread implements AudioDataListener {
    private static String logTag = "WavRecorder";

    private Context context;
    private String filePath;
    private String phoneNumber;
    private String callState;
    private long startTime;
    private RandomAccessFile file;
    /**
     * Bytes of sample data written after the 44-byte header; writeHeader derives both size fields
     * from it.
     */
    private int dataSize;

    public WavRecorder(int audioSource, String filePath, int sampleRate, Context context,
                       String phoneNumber, String callState, long startTime) {
        super(audioSource, sampleRate, context);
        this.context = context;
        this.filePath = filePath;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.startTime = startTime;
        // Each read fills the whole capture buffer.
        frameSize = minBufferSize / 2;
        setListener(this);
    }

    @Override
    public void start() {
        try {
            synchronized (this) {
                file = new RandomAccessFile(filePath, "rw");
                // Truncates whatever an earlier file at this path held, so no old bytes are left
                // after the new data.
                file.setLength(0);
                dataSize = 0;
                // Reserves the first 44 bytes and leaves the file pointer after them, so samples
                // are appended behind the header.
                writeHeader();
            }
        } catch (IOException e) {
            // If opening fails, file keeps its previous value (null on a fresh recorder), and
            // onAudioData then drops every buffer.
            AppLog.e(logTag, e.toString());
        }
        // Capture starts even when the file could not be opened.
        super.start();
    }

    /**
     * Appends the samples little-endian. Synchronized with stop, so no write lands after the
     * header is completed.
     */
    @Override
    public synchronized void onAudioData(short[] data, int count) {
        if (file == null) {
            return;
        }
        // Two bytes per sample, e.g. count 160 gives 320 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes the buffer's little-endian order, so each sample is stored low byte
        // first, as WAV requires.
        bytes.asShortBuffer().put(data, 0, count);
        try {
            file.write(bytes.array());
            // Counted only after a successful write, so the header never claims bytes that failed
            // to land.
            dataSize += count * 2;
        } catch (IOException e) {
            AppLog.e(logTag, e.toString());
        }
    }

    @Override
    public void stop() {
        // Capture is stopped before the header is completed.
        super.stop();
        try {
            synchronized (this) {
                // Null when start could not open the file or stop already ran, so a second stop
                // writes nothing.
                if (file != null) {
                    writeHeader();
                    file.close();
                    // From here on onAudioData returns at once.
                    file = null;
                }
            }
        } catch (IOException e) {
            AppLog.e(logTag, e.toString());
        }
        // Runs even when no file was opened or the header write failed.
        RecordingSaver.addRecording(context, phoneNumber, callState, startTime, filePath);
    }

    /**
     * Writes the 44-byte PCM header at the start of the file for the data written so far.
     */
    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes("US-ASCII"));
        // RIFF size is the file length minus the 8 bytes of "RIFF" and this field: 36 more header
        // bytes plus the data, e.g. 320 data bytes give 356.
        header.putInt(36 + dataSize);
        header.put("WAVE".getBytes("US-ASCII"));
        header.put("fmt ".getBytes("US-ASCII"));
        header.putInt(16);                  // fmt chunk size
        header.putShort((short) 1);         // PCM
        header.putShort((short) 1);         // mono
        header.putInt(sampleRate);
        // One mono 16-bit sample is 2 bytes, so 8000 Hz gives 16000 bytes per second.
        header.putInt(sampleRate * 2);      // byte rate
        header.putShort((short) 2);         // block align
        header.putShort((short) 16);        // bits per sample
        header.put("data".getBytes("US-ASCII"));
        header.putInt(dataSize);
        // Overwrites the header in place; the samples behind it are untouched.
        file.seek(0);
        file.write(header.array());
        // Moves back to the end so the next onAudioData appends instead of writing over samples.
        file.seek(file.length());
    }
}
