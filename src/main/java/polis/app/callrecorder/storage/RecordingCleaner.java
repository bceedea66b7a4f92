/*
 * Deletes recordings older than the configured number of days, on a background thread started by
 * scheduleCleanup. The constructor initialises the shared Config singleton, whose clean-storage
 * interval both turns the cleanup on and sets the age cutoff. deleteOldRecordings loads every
 * record from RecordDatabase, removes each old unlocked one from disk and from the database, and
 * then closes the database.
 */
package polis.app.callrecorder.storage;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

public class RecordingCleaner {

    private Context context;
    private Config settings;
    /**
     * Cleared and refilled from the database at the start of each run.
     */
    private List<RecordingInfo> recordings = new ArrayList<>();

    public RecordingCleaner(Context applicationContext) {
        context = applicationContext;
        settings = Config.getInstance();
        settings.init(applicationContext);
    }

    public void scheduleCleanup(){

        // An interval of 0 means auto-delete is off, so no thread is started.
        if(settings.getCleanStorageInterval() == 0) return;

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                deleteOldRecordings();
            }
        });
        t.start();
    }


    private void deleteOldRecordings() {

        Calendar calendar = Calendar.getInstance();
        int numberOfDays = settings.getCleanStorageInterval();
        // Cutoff is now minus the interval: with 30 days on the 31st it is the 1st at the same
        // time of day, and only timestamps strictly before it qualify.
        calendar.add(Calendar.DAY_OF_MONTH, -numberOfDays);

        RecordDatabase database = new RecordDatabase(context);
        recordings.clear();
        recordings.addAll(database.getAllRecords());

        // One Calendar is reused for every record's millisecond timestamp.
        Calendar recordingTime = Calendar.getInstance();
        for (int i = 0; i < recordings.size(); i++){
            recordingTime.setTimeInMillis(recordings.get(i).getTimestamp());
            // Only unlocked records are deleted; locked ones are kept whatever their age.
            if(recordingTime.before(calendar)
                    && (recordings.get(i).getLocked() == 0)) {
                try {
                    File file = new File(recordings.get(i).getFileName());

                    file.delete();
                    // The database row is removed whatever File.delete returned.
                    database.deleteRecord(recordings.get(i));
                    AppLog.log("!!! Delete file: ", file.getName());
                }catch (Exception ex){
                    ex.printStackTrace();
                    AppLog.log("CleanStorage", ex.toString());
                }
            }
        }
        database.close();
    }
}
