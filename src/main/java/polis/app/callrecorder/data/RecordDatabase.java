/*
 * Stores call recordings and per-number recording filters in the SQLite database "callRecorder",
 * schema version 4, through SQLiteOpenHelper. tbl_records holds one row per recording, and its
 * columns are read by position, so the column order in the CREATE statements is what
 * getAllRecords, searchRecords and getRecord rely on. New records get their contact label from
 * ContactLookup and their length from the audio file itself; refreshContactNames later rewrites
 * the labels from the phone book. Upgrades from versions 1 to 3 add columns step by step, and any
 * other version pair falls back to onCreate. Most methods open the helper's database, run one
 * operation and close it again.
 */
package polis.app.callrecorder.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.ArrayList;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.filter.FilterEntry;

public class RecordDatabase extends SQLiteOpenHelper {

    public RecordDatabase(Context context) {

        // Version 4 must match the branches in onUpgrade; raising it without adding matching
        // branches sends existing installs to the onCreate fallback.
        super(context, "callRecorder", null, 4);
        this.context = context;

    }

    /**
     * Needed for contact lookups, for the localized "hidden" label and for resolving the display
     * names of filters.
     */
    private Context context;

    /**
     * Drops and recreates both tables with the full version 4 layout, so all recordings and all
     * filters are lost. Unlike onCreate, it also drops the filter table before creating it.
     */
    public void recreateTables() {

        // Open the database for writing
        SQLiteDatabase db = this.getWritableDatabase();

        // DROP old tables
        db.execSQL("DROP TABLE IF EXISTS tbl_records");
        // create table
        db.execSQL("CREATE TABLE tbl_records("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_name TEXT,"
                + "phone_number TEXT,"
                + "call_state TEXT,"
                + "call_time NUMERIC,"
                + "file_name TEXT,"
                + "isLocked INTEGER,"
                + "call_duration INTEGER," // added in v2
                + "note TEXT,"
                + "cloud INTEGER DEFAULT 0,"
                + "dropbox INTEGER DEFAULT 0,"
                + "google_drive INTEGER DEFAULT 0"
                + ");");

        // DROP old table
        db.execSQL("DROP TABLE IF EXISTS tbl_recording_filter");
        // create table
        db.execSQL("CREATE TABLE tbl_recording_filter("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "phone_number TEXT,"
                + "state INTEGER DEFAULT 0"
                + ");");

          db.close();

    }

    /** Adds call duration column to recording table.
     * Introduced in V.2 of tbl_records
     */

    private void addCallDurationColumn(SQLiteDatabase db) {

        // Step from version 1 to 2. Rows that already exist get NULL in the new column, because no
        // default is given.
        String ADD_COLUMN = "ALTER TABLE tbl_records ADD COLUMN call_duration INTEGER";

        db.execSQL(ADD_COLUMN);

    }

    /** Adds note and cloud fields. Create Table Recording Filters.
     * Introduced in V.3 of database
     */

    private void addNoteAndCloudColumns(SQLiteDatabase db) {

        // Step from version 2 to 3: adds the note and cloud columns and creates the filter table,
        // with the same layout onCreate uses.
        String ADD_COLUMN1 = "ALTER TABLE tbl_records ADD COLUMN note TEXT";

        db.execSQL(ADD_COLUMN1);

        String ADD_COLUMN2 = "ALTER TABLE tbl_records ADD COLUMN cloud INTEGER DEFAULT 0";

        db.execSQL(ADD_COLUMN2);

        String CREATE_TABLE = "CREATE TABLE tbl_recording_filter("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "phone_number TEXT,"
                + "state INTEGER DEFAULT 0"
                + ");";

        db.execSQL(CREATE_TABLE);

    }

    /** Adds dropbox and google drive
     * Introduced in V.4 of database
     */

    private void addCloudStorageColumns (SQLiteDatabase db) {

        // Step from version 3 to 4. Existing rows read 0 in both new flags through the DEFAULT.
        String ADD_COLUMN1 = "ALTER TABLE tbl_records ADD COLUMN dropbox INTEGER DEFAULT 0";
        db.execSQL(ADD_COLUMN1);

        String ADD_COLUMN2 = "ALTER TABLE tbl_records ADD COLUMN google_drive INTEGER DEFAULT 0";
        db.execSQL(ADD_COLUMN2);

    }

    /**
     * Builds the version 4 layout directly, so fresh installs never run the ALTER steps. This
     * column order fixes the cursor indexes the readers use: 0 id, 1 contact_name, 2 phone_number,
     * 3 call_state, 4 call_time, 5 file_name, 6 isLocked, 7 call_duration, 8 note, 9 cloud, 10
     * dropbox, 11 google_drive.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // The drop comes first, so the fallback call from onUpgrade discards all existing
        // recordings.
        db.execSQL("DROP TABLE IF EXISTS tbl_records");
        // create records table
        db.execSQL("CREATE TABLE tbl_records("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "contact_name TEXT,"
                + "phone_number TEXT,"
                + "call_state TEXT,"
                + "call_time NUMERIC,"
                + "file_name TEXT,"
                + "isLocked INTEGER,"
                + "call_duration INTEGER," // added in v2
                + "note TEXT,"
                + "cloud INTEGER DEFAULT 0,"
                + "dropbox INTEGER DEFAULT 0,"
                + "google_drive INTEGER DEFAULT 0"
                + ");");
        // No DROP comes before this statement, so on the fallback path from onUpgrade it expects
        // that no filter table exists yet.
        db.execSQL("CREATE TABLE tbl_recording_filter(id INTEGER PRIMARY KEY AUTOINCREMENT,phone_number TEXT,state INTEGER DEFAULT 0);");

    }

    /**
     * Each branch runs the steps from oldVersion up to newVersion in order; for example, 2 to 4
     * runs the version 3 step and then the version 4 step. Any pair without a branch, such as 4 to
     * 5, runs onCreate and discards the recordings.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (newVersion == 2 && oldVersion == 1) {
            addCallDurationColumn(db);
        }
        else if (newVersion == 3 && oldVersion == 2) {
            addNoteAndCloudColumns(db);
        }
        else if (newVersion == 3 && oldVersion == 1) {
            addCallDurationColumn(db);
            addNoteAndCloudColumns(db);
        }
        else if (newVersion == 4 && oldVersion == 3) {
            addCloudStorageColumns(db);
        }
        else if (newVersion == 4 && oldVersion == 2) {
            addNoteAndCloudColumns(db);
            addCloudStorageColumns(db);
        }
        else if (newVersion == 4 && oldVersion == 1) {
            addCallDurationColumn(db);
            addNoteAndCloudColumns(db);
            addCloudStorageColumns(db);
        }

        else onCreate(db);

    }

    /**
     * Prepares the file in a MediaPlayer only to read its length in milliseconds. It returns 0
     * when the path cannot be set or prepared, and the player is released on both the success path
     * and the caught-error path.
     */
    private int getFileDuration(String fileName) {

        MediaPlayer player = new MediaPlayer();
        int duration = 0;
        try {
            player.setDataSource(fileName);
            player.prepare();
            duration = player.getDuration();

            if (player.isPlaying()) {
                player.stop();
            }

            // Reset and then release frees the player's native resources as soon as the length has
            // been read.
            player.reset();
            player.release();
            AppLog.log("DB", "!!!duration = " + String.valueOf(duration));
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            AppLog.log("DB", e.toString());
            player.release();
        }
        return duration;
    }

    /**
     * Inserts new record to tbl_records table
     */
    public RecordingInfo insertRecord(RecordingInfo recordingInfo) {
        // get writable instance of DB
        SQLiteDatabase db = this.getWritableDatabase();
        // At this point getPhoneNumber holds the raw number. It is both stored as phone_number and
        // looked up in the phone book.
        ContentValues values = new ContentValues();
        // look up contact by phone number
        ContactLookup contactLookup = new ContactLookup(context);
        // parse name from contact
        String nameFromContact = contactLookup.lookupContactName(recordingInfo.getPhoneNumber());

        // Rules for the stored label: "hidden" stays "hidden", a number with no phone-book match
        // is stored as itself, and otherwise the contact's name is stored. For example, "5550100"
        // with no contact is stored with contact_name "5550100".
        if (recordingInfo.getPhoneNumber().equals("hidden")) {
            values.put("contact_name", recordingInfo.getPhoneNumber());
        } else {
            if (nameFromContact.equals("unknown")) {
                values.put("contact_name", recordingInfo.getPhoneNumber());
            } else {
                // if contact exists in phone book put name "as is"
                values.put("contact_name", nameFromContact);
            }
        }

        // The contact name is the looked-up name, or "unknown" when nothing matched.
        recordingInfo.setContactName(nameFromContact);

        // The duration is measured from the file at insert time, so the file is expected to exist
        // by then; an unreadable file stores 0.
        recordingInfo.setDurationMs(getFileDuration(recordingInfo.getFileName()));

        // inputs
        values.put("phone_number", recordingInfo.getPhoneNumber());
        values.put("call_state", recordingInfo.getCallState());
        values.put("call_time", recordingInfo.getTimestamp());
        values.put("file_name", recordingInfo.getFileName());
        values.put("isLocked", recordingInfo.getLocked());
        values.put("call_duration", recordingInfo.getDurationMs());

        // db insert row
        try {
            // Columns not put in values take their defaults: note is NULL and cloud, dropbox and
            // google_drive are 0.
            long id = db.insert("tbl_records", null, values);
            // insert returns -1 on failure. deleteRecord and updateRecord use the id as key.
            recordingInfo.setId(id);
        } finally {
            db.close();
        }
        // return record
        return recordingInfo;
    }

    /**
     *
     *  Deletes record from tbl_records
     */
    public void deleteRecord(RecordingInfo recordingInfo) {
        // Removes only the row with this id; nothing else is changed here.
        SQLiteDatabase db = this.getWritableDatabase();
        // remove from table
        db.delete("tbl_records", "id = ?", new String[] {String.valueOf(recordingInfo.getId())});
        db.close();
    }

    /**
     *
     * Gets list of all records, newest first
     */
    public ArrayList<RecordingInfo> getAllRecords() {
        // Returns rows newest first by call_time. Each row is mapped by column index in the
        // onCreate order; index 9, cloud, is not copied into the object.
        ArrayList<RecordingInfo> records = new ArrayList<RecordingInfo>();
        String selectQuery = "SELECT  * FROM tbl_records ORDER BY call_time DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {

                RecordingInfo recordingInfo = new RecordingInfo();
                recordingInfo.setId(Integer.parseInt(cursor.getString(0)));
                recordingInfo.setContactName(cursor.getString(1));
                recordingInfo.setPhoneNumber(cursor.getString(2));
                recordingInfo.setCallState(cursor.getString(3));
                recordingInfo.setTimestamp(cursor.getLong(4));
                recordingInfo.setFileName(cursor.getString(5));
                recordingInfo.setLocked(cursor.getInt(6));
                recordingInfo.setDurationMs(cursor.getInt(7));
                recordingInfo.setNote(cursor.getString(8));
                recordingInfo.setDropboxState(cursor.getInt(10));
                recordingInfo.setDriveState(cursor.getInt(11));

                // Rows stored as "hidden" show the localized label instead.
                if (recordingInfo.getPhoneNumber().equals("hidden")) {
                    recordingInfo.setContactName(context.getString(R.string.hidden));
                }

                records.add(recordingInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return records;
    }

    /**
     *
     * Search by phone number, by contact name or by note
     * @param query - search query, could be name or number of the record caller
     */
    public ArrayList<RecordingInfo> searchRecords(String query) {

        // workaround to escape ' and avoid crash
        query = query.replace("'", "");

        // Matches the query as a substring of contact_name, phone_number or note, newest first.
        // Single quotes are removed before the text goes into the SQL, so "O'Neil" searches for
        // "ONeil". '%' and '_' keep their LIKE wildcard meaning, and SQLite's LIKE ignores case
        // for ASCII letters.
        ArrayList<RecordingInfo> records = new ArrayList<RecordingInfo>();

        String selectQuery = "SELECT  * FROM tbl_records WHERE contact_name LIKE '%" + query + "%' OR "
                + "phone_number LIKE '%" + query + "%' OR note LIKE '%" + query + "%' " +
                             "ORDER BY call_time DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                RecordingInfo recordingInfo = new RecordingInfo();
                recordingInfo.setId(Integer.parseInt(cursor.getString(0)));
                recordingInfo.setContactName(cursor.getString(1));
                recordingInfo.setPhoneNumber(cursor.getString(2));
                recordingInfo.setCallState(cursor.getString(3));
                recordingInfo.setTimestamp(cursor.getLong(4));
                recordingInfo.setFileName(cursor.getString(5));
                recordingInfo.setLocked(cursor.getInt(6));
                recordingInfo.setDurationMs(cursor.getInt(7));
                recordingInfo.setNote(cursor.getString(8));
                recordingInfo.setDropboxState(cursor.getInt(10));
                recordingInfo.setDriveState(cursor.getInt(11));

                if (recordingInfo.getPhoneNumber().equals("hidden")) {
                    recordingInfo.setContactName(context.getString(R.string.hidden));
                }

                records.add(recordingInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return records;
    }

    /**
     *  Updates record inside tbl_records
     * */
    public void updateRecord(RecordingInfo recordingInfo) {
        // Writes every mapped column back from the object, keyed by id; the cloud column keeps its
        // stored value.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        // updates
        values.put("contact_name", recordingInfo.getContactName());
        values.put("phone_number", recordingInfo.getPhoneNumber());
        values.put("call_state", recordingInfo.getCallState());
        values.put("call_time", recordingInfo.getTimestamp());
        values.put("file_name", recordingInfo.getFileName());
        values.put("isLocked", recordingInfo.getLocked());
        values.put("call_duration", recordingInfo.getDurationMs());
        values.put("note", recordingInfo.getNote());
        values.put("dropbox", recordingInfo.getDropboxState());
        values.put("google_drive", recordingInfo.getDriveState());

        db.update("tbl_records", values, "id = ?",
                new String[]{String.valueOf(recordingInfo.getId())});
        db.close();

    }

    /**
     * Get record by id
     */
    public RecordingInfo getRecord(long id) {
        // When no row has this id, an empty RecordingInfo is returned rather than null. Unlike the
        // list readers, it does not replace "hidden" with the localized label.
        RecordingInfo recordingInfo = new RecordingInfo();
        String selectQuery = "SELECT  * FROM tbl_records WHERE ID = " + id;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
                recordingInfo.setId(Integer.parseInt(cursor.getString(0)));
                recordingInfo.setContactName(cursor.getString(1));
                recordingInfo.setPhoneNumber(cursor.getString(2));
                recordingInfo.setCallState(cursor.getString(3));
                recordingInfo.setTimestamp(cursor.getLong(4));
                recordingInfo.setFileName(cursor.getString(5));
                recordingInfo.setLocked(cursor.getInt(6));
                recordingInfo.setDurationMs(cursor.getInt(7));
                recordingInfo.setNote(cursor.getString(8));
                recordingInfo.setDropboxState(cursor.getInt(10));
                recordingInfo.setDriveState(cursor.getInt(11));
        }
        cursor.close();

        return recordingInfo;
    }

    /**
     * Refresh contact names inside recordings table
     * for contacts which exist inside phone book
     */
    public void refreshContactNames() {

        // Runs one phone-book query for each row and rewrites contact_name using the same rules as
        // insertRecord. Renamed or newly saved contacts therefore show their current name, and
        // rows whose contact is gone fall back to the raw number.
        String selectQuery = "SELECT  * FROM tbl_records";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                // get phone number
                String number = cursor.getString(2);

                // check if contact name exist in phone book
                ContactLookup contactLookup = new ContactLookup(context);
                // A new ContactLookup is created for each row; this also sets the static vector
                // flag again, which has no further effect.
                String nameFromContact = contactLookup.lookupContactName(number);

                ContentValues values = new ContentValues();

                if (number.equals("hidden")) {
                    values.put("contact_name", number);
                } else {

                    if (nameFromContact.equals("unknown"))
                        values.put("contact_name", number);
                    else
                        values.put("contact_name", nameFromContact);
                }

                // updating row if it's present inside phone book
                db.update("tbl_records", values, "id = ?",
                        new String[]{cursor.getString(0)});

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }

    /**
     * Clean cloud flags in recording table
     */
    public void clearCloudFlags() {
        // An empty where clause with no arguments updates every row, setting cloud to 0; dropbox
        // and google_drive keep their values.
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cloud", 0);
            db.update("tbl_records", values, "", new String[]{});
        } finally {
            db.close();
        }
    }

    /**
     *
     * Inserts new filter to recording table tbl_recording_filter
     */
    public FilterEntry insertFilterEntry(FilterEntry filterEntry) {
        // Returns the entry with its new row id, or null when the exact number string is already
        // in the table, so "+1555" and "1555" count as different numbers. New filters always start
        // with state 0.
        String selectQuery = "SELECT  * FROM tbl_recording_filter WHERE phone_number=?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{filterEntry.getNumber()});
        // if count is zero - there is no such number yet
        if (cursor.getCount() == 0) {
            // contact doesn't exist yet -> create one
            // prepare values for table
            ContentValues contentValues = new ContentValues();
            contentValues.put("phone_number", filterEntry.getNumber());
            contentValues.put("state", 0);
            // base insert
            try {
                // db.insert returns -1 on failure, and that value becomes the entry's row id.
                filterEntry.setRowId(db.insert("tbl_recording_filter", null, contentValues));
            } finally {
                db.close();
            }
            cursor.close();
            return filterEntry;
        } else {
            // contact exists with such number
            cursor.close();
            return null;
        }
    }

    /**
     *
     *  Deletes filter from recording table tbl_recording_filter
     */
    public void deleteFilterEntry(FilterEntry currentEntry) {
        // Deletes by the row id that insertFilterEntry or getAllFilters stored in the entry.
        SQLiteDatabase db = this.getWritableDatabase();
        // remove from table
        db.delete("tbl_recording_filter", "id = ?", new String[] {String.valueOf(currentEntry.getRowId())});
        db.close();
    }

    /**
     *
     * Gets list of all recording filters
     */
    public ArrayList<FilterEntry> getAllFilters() {
        // Returns filters oldest first by id. Only the row id and the number are read; the number
        // and the context are passed to lookUpDisplayName for each row, and the state column is
        // not read.
        ArrayList<FilterEntry> filterEntryArrayList = new ArrayList<FilterEntry>();
        String selectQuery = "SELECT  * FROM tbl_recording_filter ORDER BY id";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        // Looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                FilterEntry filterEntry = new FilterEntry();
                // parse table
                filterEntry.setRowId(Integer.parseInt(cursor.getString(0)));
                filterEntry.lookUpDisplayName(cursor.getString(1), context);
                filterEntryArrayList.add(filterEntry);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return filterEntryArrayList;
    }

    /**
     * Returns true when any row's file_name contains fileName as a substring, so a bare file name
     * matches a stored full path. The name is passed as a bound argument, but '%' and '_' inside
     * it still act as LIKE wildcards, so "rec_1" would also match "recX1".
     */
    public boolean hasRecordingFile (String fileName) {

        String selectQuery = "SELECT  * FROM tbl_records WHERE file_name LIKE ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"%" + fileName + "%"});

        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        else {
            cursor.close();
            return false;
        }

    }

}
