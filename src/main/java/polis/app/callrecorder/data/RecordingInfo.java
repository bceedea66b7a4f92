/*
 * Holds one recording's data in plain fields with getters and setters, and turns the call time and
 * length into display text. A new object has id -1, null strings and zero numbers until its fields
 * are set.
 */
package polis.app.callrecorder.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** One row of tbl_records. */
public class RecordingInfo {

    /** Row id; -1 until the row is stored or when no row was found. */
    private long id = -1;
    private String contactName;
    private String phoneNumber;
    /** "In" or "Out". */
    private String callState;
    private long timestamp;
    private String fileName;
    /** 1 when locked, 0 otherwise. */
    private int locked;
    private long durationMs;
    private String note;
    /** 1 once uploaded to Dropbox. */
    private int dropboxState;
    /** 2 once uploaded to Google Drive. */
    private int driveState;

    public RecordingInfo() {
    }

    /**
     * @param name       contact name
     * @param number     phone number
     * @param callState  "In" or "Out"
     * @param timestamp  call start in milliseconds
     * @param locked     1 when locked, 0 otherwise
     * @param fileName   full path of the recording file
     * @param durationMs length of the recording in milliseconds
     */
    public RecordingInfo(String name, String number, String callState, long timestamp, int locked,
                         String fileName, long durationMs) {
        this.contactName = name;
        this.phoneNumber = number;
        this.callState = callState;
        this.timestamp = timestamp;
        this.locked = locked;
        this.fileName = fileName;
        this.durationMs = durationMs;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }

    public String getCallState() { return callState; }
    public void setCallState(String callState) { this.callState = callState; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    /**
     * Boxes the int field, so the result is never null.
     */
    public Integer getLocked() { return locked; }
    public void setLocked(int locked) { this.locked = locked; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }

    public int getDropboxState() { return dropboxState; }
    public void setDropboxState(int dropboxState) { this.dropboxState = dropboxState; }

    public int getDriveState() { return driveState; }
    public void setDriveState(int driveState) { this.driveState = driveState; }

    /** The call time as date and time, e.g. "24.12.2019 18:05". */
    public String getFormattedDate() {
        // A new formatter on each call, using the default locale and the device's time zone.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    /** The length as mm:ss, or h:mm:ss from one hour on. */
    public String getFormattedDuration() {
        // Integer division drops the leftover milliseconds; e.g. 3725400 ms is 3725 s, which is 1
        // h, 2 min and 5 s, giving "1:02:05", while 65000 ms gives "01:05".
        long seconds = durationMs / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            // Hours are not padded, so 10 hours or more just widen the first field.
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
