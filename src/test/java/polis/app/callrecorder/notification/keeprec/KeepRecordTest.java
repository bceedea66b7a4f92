/*
 * Robolectric tests of KeepRecordActivity, the prompt that asks whether to keep a new recording.
 * setUp registers a phone book in which 5550101 is Ann, creates an empty wav file in the recording
 * folder, makes the media player shadow report a 65 s length for it and inserts its row. Each test
 * opens the prompt with that row's id in "call_recording_id". Yes keeps the file, renames it if a
 * new name was typed, and schedules one upload task for each connected cloud. No deletes the file
 * and clears the row's file name. Prompts for further recordings arrive by new intent, stack over
 * the current one, are answered newest first and survive recreation.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepRecordTest {

    /**
     * Fixed call time in milliseconds, formatted in the test the same way the prompt formats it.
     */
    private static final long TIME = 1700000000000L;

    /** The phone book: number 5550101 belongs to Ann. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("5550101")) cursor.addRow(new Object[]{"Ann"});
            return cursor;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Config config;
    private RecordDatabase db;
    private File file;
    private File other;
    private long id;

    /** A new recording as RecordingSaver stores it: the file (65 s long) and its row. */
    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        config = Config.getInstance();
        config.init(RuntimeEnvironment.getApplication());
        // The folder must exist for createNewFile; the concatenation on the next line needs
        // getRecordingPath to end with a separator.
        new File(config.getRecordingPath()).mkdirs();
        // The number is the part of the name that a rename replaces, as
        // yesWithNewNameRenamesAndSchedulesConnectedUploads checks.
        file = new File(config.getRecordingPath() + "2023_11_14_22_13_5550101_In.wav");
        assertTrue(file.createNewFile());
        // Registers a 65000 ms duration with no preparation delay for this path, so the prompt
        // reads a length without real audio.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(65000, 0));
        db = new RecordDatabase(RuntimeEnvironment.getApplication());
        // The stored record comes back with its generated id, which every test passes to the
        // prompt.
        id = db.insertRecord(new RecordingInfo(null, "5550101", "In", TIME, 0, file.getPath(), 0))
                .getId();
    }

    /**
     * setup runs the activity through create, start and resume with the record id as its extra.
     */
    private static ActivityController<KeepRecordActivity> open(long recordId) {
        return Robolectric.buildActivity(KeepRecordActivity.class,
                new Intent().putExtra("call_recording_id", recordId)).setup();
    }

    /**
     * The prompt for the recording, with a second one (5550202, in other) stacked on it by a new
     * intent.
     */
    private ActivityController<KeepRecordActivity> openWithASecondOnTop() throws Exception {
        other = new File(config.getRecordingPath() + "2023_11_14_22_40_5550202_Out.wav");
        assertTrue(other.createNewFile());
        long second = db.insertRecord(new RecordingInfo(null, "5550202", "Out", TIME, 0, other.getPath(), 0))
                .getId();
        ActivityController<KeepRecordActivity> controller = open(id);
        // Delivers the second id to the already running prompt; idling runs the posted work so the
        // new recording is on screen before the tests look.
        controller.newIntent(new Intent().putExtra("call_recording_id", second));
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Each upload task shows up as a started service intent: its tag names the task and its extras
     * bundle holds the record id. Every call takes the next intent, so calls must follow the order
     * in which the tasks were scheduled.
     */
    private static void nextTask(KeepRecordActivity activity, String tag, long id) {
        Intent task = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(tag, task.getStringExtra("gcm_task_tag"));
        assertEquals(id, task.getBundleExtra("gcm_task_extras").getLong("id"));
    }

    private static String text(KeepRecordActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNewRecording() {
        KeepRecordActivity activity = open(id).get();
        assertEquals("Ann", text(activity, R.id.keep_record_contact_name));
        assertEquals("5550101", text(activity, R.id.keep_record_phone_number));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(TIME)),
                text(activity, R.id.keep_record_call_date));
        // 65000 ms is 1 minute 5 seconds, shown as "01:05".
        assertEquals("01:05", text(activity, R.id.keep_record_call_duration));
    }

    @Test
    public void yesWithNewNameRenamesAndSchedulesConnectedUploads() {
        // With both clouds connected, Yes schedules two tasks, Google Drive first and then
        // Dropbox.
        config.setGoogleDriveConnected(true);
        config.setDropboxConnected(true);
        KeepRecordActivity activity = open(id).get();
        // The edit icon shows a text field filled with the contact's current name.
        activity.findViewById(R.id.keep_record_edit_icon).performClick();
        assertEquals("Ann", text(activity, R.id.keep_record_contact_name_text_edit));
        ((TextView) activity.findViewById(R.id.keep_record_contact_name_text_edit)).setText("Bob");
        activity.findViewById(R.id.keep_record_button_yes).performClick();

        // The number part 5550101 in the file name is replaced by the typed name, and the row's
        // file name, contact name and phone number all change to match.
        File renamed = new File(config.getRecordingPath() + "2023_11_14_22_13_Bob_In.wav");
        assertTrue(renamed.exists());
        assertFalse(file.exists());
        RecordingInfo row = db.getRecord(id);
        assertEquals(renamed.getPath(), row.getFileName());
        assertEquals("Bob", row.getContactName());
        assertEquals("Bob", row.getPhoneNumber());

        nextTask(activity, "oneoff_sync_google_drive", id);
        nextTask(activity, "oneoff_sync_dropbox", id);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noDeletesFileAndRow() {
        KeepRecordActivity activity = open(id).get();
        activity.findViewById(R.id.keep_record_button_no).performClick();
        assertFalse(file.exists());
        // No keeps the row but clears its file name, so getRecord still finds it.
        assertNull(db.getRecord(id).getFileName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesKeepsAnUntouchedNameAndSchedulesOnlyConnectedClouds() {
        config.setDropboxConnected(true);
        KeepRecordActivity activity = open(id).get();
        // Opening the editor and leaving the name as it is renames nothing and keeps the number.
        activity.findViewById(R.id.keep_record_edit_icon).performClick();
        activity.findViewById(R.id.keep_record_button_yes).performClick();
        assertTrue(file.exists());
        assertEquals("5550101", db.getRecord(id).getPhoneNumber());
        nextTask(activity, "oneoff_sync_dropbox", id);
        // Only Dropbox is connected, so no second task follows.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondRecordingIsStackedOverTheFirst() throws Exception {
        ActivityController<KeepRecordActivity> controller = openWithASecondOnTop();
        KeepRecordActivity activity = controller.get();
        assertEquals("5550202", text(activity, R.id.keep_record_phone_number));
        // No on the newest prompt deletes only its file; the activity stays open and shows the
        // older recording again.
        activity.findViewById(R.id.keep_record_button_no).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(other.exists());
        assertFalse(activity.isFinishing());
        assertEquals("5550101", text(activity, R.id.keep_record_phone_number));
        assertTrue(file.exists());
    }

    @Test
    public void aRecreatedPromptKeepsItsStackedRecordings() throws Exception {
        ActivityController<KeepRecordActivity> controller = openWithASecondOnTop();
        // Destroys and rebuilds the activity; both stacked recordings are still there afterwards
        // and are answered in turn.
        controller.recreate();
        KeepRecordActivity activity = controller.get();
        assertEquals("5550202", text(activity, R.id.keep_record_phone_number));
        activity.findViewById(R.id.keep_record_button_yes).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5550101", text(activity, R.id.keep_record_phone_number));
        activity.findViewById(R.id.keep_record_button_yes).performClick();
        // The prompt finishes only after the last stacked recording is answered, and Yes on each
        // kept both files.
        assertTrue(activity.isFinishing());
        assertTrue(file.exists());
        assertTrue(other.exists());
    }

    @Test
    public void missingRowClosesThePrompt() {
        // No row has id+1, so the prompt finishes at once without showing anything.
        assertTrue(open(id + 1).get().isFinishing());
    }
}
