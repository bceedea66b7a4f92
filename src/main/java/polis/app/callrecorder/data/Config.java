/*
 * Wraps the default SharedPreferences in a lazily created, process-wide singleton: callers take
 * the instance, call init with any Context, then use the named getters and setters. The setters
 * call apply, which changes the in-memory value at once and writes it to disk in the background.
 * Some getters adjust what they return: the folder path always gets a trailing slash, the delays
 * are parsed from text, and the clean-up interval reads as 0 while auto delete is off. Only
 * isPointEnabled uses the kept context.
 */
package polis.app.callrecorder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.api.services.drive.Drive;

import java.io.File;
import java.io.IOException;

/**
 * App settings, kept in the default SharedPreferences. The keys are the ones the preference XMLs
 * use, so the settings screens and the recorder read and write the same values. Every getter
 * reads the stored value afresh, so a change made on a settings screen is seen at once.
 */
public class Config {

    /**
     * Created on first getInstance; init may be called any number of times, and each call replaces
     * context and preferences.
     */
    private static Config instance;

    private Context context;
    /**
     * Null until init, so any getter or setter called before init throws NullPointerException.
     */
    private SharedPreferences preferences;

    private Config() {
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Must run before any getter or setter. Keeps the application context, which the premium
     * check needs for the package lookup.
     */
    public void init(Context context) {
        // The application context outlives any activity, so the static instance holds no activity.
        this.context = context.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Recording

    public boolean isServiceEnabled() {
        // Defaults to true, so the service is on until it is switched off.
        return preferences.getBoolean("service_enabled", true);
    }

    public void setServiceEnabled(boolean enabled) {
        preferences.edit().putBoolean("service_enabled", enabled).apply();
    }

    /** "audio" (AudioRecord based) or "media" (MediaRecorder based). */
    public String getRecordingMethod() {
        return preferences.getString("recording_method", "audio");
    }

    /** The file extension: wav, mp3, m4a or amr for "audio", 3gp or mp4 for "media". */
    public String getFileFormat() {
        return preferences.getString("fileFormat", "wav");
    }

    /** The audio source caption, which CallRecorderService matches by its words. */
    public String getAudioSource() {
        return preferences.getString("audioSource", "mic");
    }

    /** Delay in seconds before recording an incoming call, as typed, e.g. "1.5". */
    public float getInCallDelay() {
        // Parsed on every call; text that is not a number, such as "", makes parseFloat throw
        // NumberFormatException.
        return Float.parseFloat(preferences.getString("in_call_delay", "0"));
    }

    /** Delay in seconds before recording an outgoing call, as typed. */
    public float getOutCallDelay() {
        return Float.parseFloat(preferences.getString("out_call_delay", "0"));
    }

    /**
     * The folder recordings are written to, always ending in "/". By default the CallRecorder
     * folder at the root of external storage.
     */
    public String getRecordingPath() {
        // The default applies only while the key is absent; a stored path is returned as stored,
        // plus the slash.
        String path = preferences.getString("recording_path", getDefaultRecordingPath());
        if (!path.endsWith("/")) {
            path += "/";
        }
        return path;
    }

    public void setRecordingPath(String path) {
        // Stored with the slash, e.g. "/sdcard/Rec" is stored as "/sdcard/Rec/".
        if (!path.endsWith("/")) {
            path += "/";
        }
        preferences.edit().putString("recording_path", path).apply();
    }

    /** Goes back to the default folder on external storage. */
    public void resetRecordingPath() {
        // Removes the key rather than storing the default, so the getter rebuilds the default from
        // the current external storage directory.
        preferences.edit().remove("recording_path").apply();
    }

    private String getDefaultRecordingPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/";
    }

    public boolean isLastRecordingSuccessful() {
        return preferences.getBoolean("last_recording_successful", true);
    }

    public void setLastRecordingSuccessful(boolean successful) {
        preferences.edit().putBoolean("last_recording_successful", successful).apply();
    }

    // Notifications

    public boolean isRecordingNotification() {
        return preferences.getBoolean("recording_notification", true);
    }

    /** The keep prompt after each recording. The key is spelled as the notification XML has it. */
    public boolean isSaveRecordQuestion() {
        return preferences.getBoolean("saveReocrdQuestion", false);
    }

    // Recording filter

    public boolean isFilteringEnabled() {
        return preferences.getBoolean("enable_filter", false);
    }

    /** True: only the listed numbers are recorded. False: all numbers but the listed ones. */
    public boolean isFilteringMethod() {
        return preferences.getBoolean("filtering_method", false);
    }

    // Look and player

    public boolean isDarkTheme() {
        return preferences.getBoolean("theme", false);
    }

    public boolean isUseExternalPlayer() {
        return preferences.getBoolean("useExternalPlayer", false);
    }

    public boolean isUseProximitySensor() {
        return preferences.getBoolean("use_proximity_sensor", false);
    }

    /** The player card's last top position on screen, 0 when never moved. */
    public int getPlayerYCoordinate() {
        return preferences.getInt("player_y_coordinate", 0);
    }

    public void setPlayerYCoordinate(int y) {
        preferences.edit().putInt("player_y_coordinate", y).apply();
    }

    // Rating

    public int getRunCount() {
        return preferences.getInt("run_count", 0);
    }

    public void setRunCount(int count) {
        preferences.edit().putInt("run_count", count).apply();
    }

    public void setRatedScore(float score) {
        preferences.edit().putFloat("rated_score", score).apply();
    }

    // Passcode

    /** The passcode, "" when none is set. */
    public String getPasscode() {
        return preferences.getString("passcode", "");
    }

    public void setPasscode(String passcode) {
        preferences.edit().putString("passcode", passcode).apply();
    }

    /** Whether the recording folder is deleted after 10 wrong passcodes. */
    public boolean isPasscodeDelete() {
        return preferences.getBoolean("passcode_delete", false);
    }

    /** The number of wrong passcodes entered since the last correct one. */
    public int getPasscodeDeleteCount() {
        return preferences.getInt("passcode_delete_count", 0);
    }

    public void setPasscodeDeleteCount(int count) {
        preferences.edit().putInt("passcode_delete_count", count).apply();
    }

    // Storage

    public boolean isHideFromMediaPlayer() {
        return preferences.getBoolean("hide_from_media_player", false);
    }

    /**
     * Puts a .nomedia file into the folder while hiding from media players is on, and removes it
     * while it is off.
     */
    public void applyNoMediaFile(String path) {
        // The marker file sits inside the folder itself.
        File noMedia = new File(path, ".nomedia");
        if (isHideFromMediaPlayer()) {
            // Creates the folder first, since createNewFile fails when its parent is missing; an
            // existing .nomedia is left as it is.
            new File(path).mkdirs();
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Has no effect when there is no marker file.
            noMedia.delete();
        }
    }

    /**
     * Recordings older than this many days are deleted automatically; 0 turns that off, and so
     * does the storage screen's auto-delete switch when it is off.
     */
    public int getCleanStorageInterval() {
        // The stored day count is kept while the switch is off, so it takes effect again once the
        // switch is turned back on.
        if (!preferences.getBoolean("auto_delete_recordings", false)) {
            return 0;
        }
        return preferences.getInt("clean_storage_interval", 0);
    }

    public void setCleanStorageInterval(int days) {
        preferences.edit().putInt("clean_storage_interval", days).apply();
    }

    // Google Drive

    public boolean isGoogleDriveConnected() {
        return preferences.getBoolean("google_drive_connected", false);
    }

    public void setGoogleDriveConnected(boolean connected) {
        preferences.edit().putBoolean("google_drive_connected", connected).apply();
    }

    public void setGoogleDriveEmail(String email) {
        preferences.edit().putString("google_drive_email", email).apply();
    }

    /** The id of the Drive folder uploads go to. */
    public String getGoogleDriveFolderId() {
        // Null until a folder id is stored.
        return preferences.getString("google_drive_folder_id", null);
    }

    public void setGoogleDriveFolderId(String folderId) {
        preferences.edit().putString("google_drive_folder_id", folderId).apply();
    }

    public boolean isGoogleDriveWifiOnly() {
        return preferences.getBoolean("google_drive_wifi_only", false);
    }

    public boolean isGoogleDriveDeleteUploaded() {
        return preferences.getBoolean("google_drive_delete_uploaded_records", false);
    }

    /** The Drive server address the Drive client is built with. */
    public String getDriveRootUrl() {
        // Drive.DEFAULT_ROOT_URL until another address is stored.
        return preferences.getString("drive_root_url", Drive.DEFAULT_ROOT_URL);
    }

    public void setDriveRootUrl(String url) {
        preferences.edit().putString("drive_root_url", url).apply();
    }

    // Dropbox

    public boolean isDropboxConnected() {
        return preferences.getBoolean("dropbox_connected", false);
    }

    public void setDropboxConnected(boolean connected) {
        preferences.edit().putBoolean("dropbox_connected", connected).apply();
    }

    public boolean isDropboxWifiOnly() {
        return preferences.getBoolean("dropbox_wifi_only", false);
    }

    /** The Dropbox API host the Dropbox client talks to. */
    public String getDropboxHost() {
        return preferences.getString("dropbox_host", "api.dropboxapi.com");
    }

    public void setDropboxHost(String host) {
        preferences.edit().putString("dropbox_host", host).apply();
    }

    // Premium

    /**
     * Premium is on when the key package polis.app.callrecorder.pro is installed.
     */
    public boolean isPointEnabled() {
        try {
            // Flag 0 asks for no extra package details; only whether the lookup throws
            // NameNotFoundException matters here.
            context.getPackageManager().getPackageInfo("polis.app.callrecorder.pro", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
