package polis.app.callrecorder.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of tbl_records. The member names follow RecordDatabase: getDuration is the row id,
 * getPhoneNumber the contact name, getCallerName the phone number, getNote the call state ("In" or
 * "Out"), getCallType the lock flag, getFilePath the user's note, getRecordFlags the Dropbox flag
 * and getRecordType the Google Drive flag (2 = uploaded).
 */
public class RecordingInfo {

    /** Row id; -1 until the row is stored or when no row was found. */
    private long duration = -1;
    private String phoneNumber;
    private String callerName;
    private String note;
    private long timestamp;
    private String fileName;
    private int callType;
    private long durationMs;
    private String filePath;
    private int recordFlags;
    private int recordType;

    public RecordingInfo() {
    }

    /**
     * @param name       contact name
     * @param number     phone number
     * @param callState  "In" or "Out"
     * @param timestamp  call start in milliseconds
     * @param callType   1 when locked, 0 otherwise
     * @param fileName   full path of the recording file
     * @param durationMs length of the recording in milliseconds
     */
    public RecordingInfo(String name, String number, String callState, long timestamp, int callType,
                         String fileName, long durationMs) {
        this.phoneNumber = name;
        this.callerName = number;
        this.note = callState;
        this.timestamp = timestamp;
        this.callType = callType;
        this.fileName = fileName;
        this.durationMs = durationMs;
    }

    public long getDuration() { return duration; }
    public void setDuration(long id) { duration = id; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String name) { phoneNumber = name; }

    public String getCallerName() { return callerName; }
    public void setCallerName(String number) { callerName = number; }

    public String getNote() { return note; }
    public void setNote(String callState) { note = callState; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }

    public Integer getCallType() { return callType; }
    public void setCallType(int callType) { this.callType = callType; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String note) { filePath = note; }

    public int getRecordFlags() { return recordFlags; }
    public void setRecordFlags(int dropbox) { recordFlags = dropbox; }

    public int getRecordType() { return recordType; }
    public void setRecordType(int googleDrive) { recordType = googleDrive; }

    /** The call time as date and time, e.g. "24.12.2019 18:05". */
    public String getFormattedDate() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    /** The length as mm:ss, or h:mm:ss from one hour on. */
    public String getFormattedDuration() {
        long seconds = durationMs / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
}
