/*
 * Routes every log call through print, which always writes to logcat. Only while the CallRecorder
 * tag is loggable at DEBUG does it also append a line to a shared file on external storage. The
 * public methods differ only in the priority they pass: debug, log and d use DEBUG; error and e
 * use ERROR; i uses INFO. File appends are synchronized on the class, so lines from different
 * threads do not interleave.
 */
package polis.app.callrecorder;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * App-wide log. Every line goes to logcat; while debug logging is on it is also appended to
 * call_recorder.log at the root of external storage, the file InfoActivity sends and clears.
 */
public class AppLog {

    /**
     * Debug logging is on when the "CallRecorder" tag is loggable at DEBUG level, e.g. after
     * "adb shell setprop log.tag.CallRecorder DEBUG".
     */
    public static final DebugConfig debugConfig = new DebugConfig();

    /**
     * Checked on every write, so changing the property takes effect without restarting the app.
     */
    public static class DebugConfig {
        private static final String TAG = "CallRecorder";

        public boolean isEnabled() {
            return Log.isLoggable(TAG, Log.DEBUG);
        }
    }

    public static void debug(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void log(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void error(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    public static void d(String tag, String message) {
        print(Log.DEBUG, tag, message);
    }

    public static void e(String tag, String message) {
        print(Log.ERROR, tag, message);
    }

    public static void i(String tag, String message) {
        print(Log.INFO, tag, message);
    }

    /**
     * Callers often pass an exception's getMessage(), which may be null; it is logged as "null".
     */
    private static void print(int priority, String tag, String message) {
        // The logcat line is written whether or not debug logging is on; writeToFile makes that
        // check on its own.
        Log.println(priority, tag, String.valueOf(message));
        writeToFile(tag, String.valueOf(message));
    }

    /**
     * Appends one "tag: message" line to the log file while debug logging is on. A failed write
     * is ignored, so logging never stops the caller.
     */
    private static synchronized void writeToFile(String tag, String message) {
        if (!debugConfig.isEnabled()) return;
        // Opened in append mode and closed after each line, so nothing stays open between calls
        // and the file keeps growing until it is cleared.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
        try {
            FileWriter writer = new FileWriter(f, true);
            writer.append(tag).append(": ").append(message).append("\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
