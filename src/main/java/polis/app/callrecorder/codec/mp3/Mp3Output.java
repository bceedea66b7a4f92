/*
 * Buffered file writer for the sink's output: start opens the file, write appends, and stop
 * flushes and closes. All three are synchronized, so a stop never closes the stream in the middle
 * of a write. Writes before start or after stop are ignored.
 */
package polis.app.callrecorder.codec.mp3;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import polis.app.callrecorder.AppLog;

/**
 * Writes the mp3 bytes from the sink into the recording file, from start until stop.
 */
public class Mp3Output {
    private OutputStream stream;

    public synchronized void start(String filePath) {
        try {
            stream = new BufferedOutputStream(new FileOutputStream(filePath));
        } catch (IOException e) {
            // On failure stream stays null, so later writes are skipped without error.
            AppLog.e("Mp3Output", e.toString());
        }
    }

    public synchronized void write(byte[] data, int count) {
        if (stream == null) {
            return;
        }
        try {
            stream.write(data, 0, count);
        } catch (IOException e) {
            AppLog.e("Mp3Output", e.toString());
        }
    }

    public synchronized void stop() {
        if (stream == null) {
            return;
        }
        try {
            // close flushes the buffered bytes first; without it the end of the recording would
            // never reach the file.
            stream.close();
        } catch (IOException e) {
            AppLog.e("Mp3Output", e.toString());
        }
        stream = null;
    }
}
