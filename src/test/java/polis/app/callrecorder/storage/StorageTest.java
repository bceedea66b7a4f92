/*
 * Exercises the storage screen and the automatic cleanup behind it under Robolectric. Each test
 * writes dummy recordings into the configured recording folder, may register them in
 * RecordDatabase, opens StorageActivity and taps preference rows that are found by their titles in
 * the fragment's list. The storage figures and the deletions arrive from background work, so
 * waitFor spins the main looper until the expected state appears or ten seconds pass. Auto-delete
 * is set through the number-of-days dialog. The tests then inspect the boot receiver's enabled
 * state, the daily alarm in the shadow AlarmManager, and which files and rows survive the alarm or
 * the delete prompt.
 */
package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The storage screen (figures, removable storage, hiding, import, auto-delete) and the
 * boot, upgrade and alarm receivers behind automatic cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000; the long literal keeps products
     * such as 40 * DAY = 3,456,000,000 from overflowing int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Application app;
    private Config settings;
    private File folder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = Config.getInstance();
        // Config must be initialised with the application before the recording path is read.
        settings.init(app);
        folder = new File(settings.getRecordingPath());
        // mkdirs creates the folder so the writes and listings below work on a fresh device.
        folder.mkdirs();
    }

    @Test
    public void storageScreenShowsFolderFigures() throws IOException {
        // 1500 and 500 bytes give 2000 bytes in all, shown with one decimal as 2.0 kB.
        write("2019_05_01_10_15_555_In.wav", 1500);
        write("2019_05_02_11_20_666_Out.wav", 500);
        StorageActivity activity = start();

        assertEquals("2", text(activity, R.id.text_sd_card_total_files_value));
        assertEquals("2.0 kB", text(activity, R.id.text_sd_card_memory_occupied_value));
        // Free space depends on the host, so only the form is checked: digits, a dot, one digit,
        // then a unit from kB up to EB.
        assertTrue(text(activity, R.id.text_sd_card_free_memory_value).matches("\\d+\\.\\d [kMGTPE]B"));
    }

    @Test
    public void hidingFromMediaPlayersWritesNoMediaAndLeavesItUncounted() throws IOException {
        write("2019_05_01_10_15_555_In.wav", 10);
        write("2019_05_02_11_20_666_Out.wav", 10);
        StorageActivity activity = start();

        click(activity, "hide_from_media_player");
        assertTrue(new File(folder, ".nomedia").exists());
        // With .nomedia the folder holds three files, yet the count stays 2, so the marker is not
        // counted as a recording.
        assertEquals(3, folder.listFiles().length);
        assertEquals("2", text(activity, R.id.text_sd_card_total_files_value));

        click(activity, "hide_from_media_player");
        // Switching it off removes the marker, and the count is unchanged.
        assertFalse(new File(folder, ".nomedia").exists());
        assertEquals("2", text(activity, R.id.text_sd_card_total_files_value));
    }

    @Test
    public void removableStorageIsOfferedOnlyWithASecondFolder() {
        StorageActivity activity = start(StorageActivity.class);
        // With only the default files folder the removable-storage row is not in the list at all,
        // so row returns null.
        assertNull(row(activity, "removable_storage"));
        activity.finish();

        activity = start(TwoVolumeStorageActivity.class);
        click(activity, "removable_storage");
        // The neutral button backs out: the path stays the default folder with a trailing slash,
        // and the switch stays off.
        button(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(folder.getAbsolutePath() + "/", settings.getRecordingPath());
        assertFalse(((SwitchPreferenceCompat) preferences(activity).findPreference("removable_storage")).isChecked());

        click(activity, "removable_storage");
        button(DialogInterface.BUTTON_POSITIVE);

        // Confirming moves recording to a CallRecorder folder under the second files directory,
        // again with a trailing slash.
        assertEquals(activity.getExternalFilesDirs(null)[1] + "/CallRecorder/", settings.getRecordingPath());
        assertTrue(((SwitchPreferenceCompat) preferences(activity).findPreference("removable_storage")).isChecked());

        // Switching it off goes back to the default folder.
        click(activity, "removable_storage");
        assertEquals(folder.getAbsolutePath() + "/", settings.getRecordingPath());
    }

    /** The storage screen on a device with a removable card, which gives a second files folder. */
    public static class TwoVolumeStorageActivity extends StorageActivity {
        @Override
        public File[] getExternalFilesDirs(String type) {
            // The card folder is placed under the app's data directory so the test can create it;
            // mkdirs runs on every call and changes nothing once it exists.
            File card = new File(getFilesDir().getParentFile(), "card/Android/data/files");
            card.mkdirs();
            // Index 0 stays the primary external folder and index 1 is the card; the test reads
            // index 1 as the removable folder.
            return new File[] {getExternalFilesDir(type), card};
        }
    }

    @Test
    public void importAddsTheFolderRecordingsNotYetHeld() throws IOException {
        File held = write("2019_05_01_10_15_555_In.wav", 10);
        // Only 555 is in the database already, so the import should add 666 and 777 and skip
        // notes.txt, ending at three rows.
        store(held, "555", System.currentTimeMillis(), 0);
        write("2019_05_02_11_20_666_Out.mp3", 10);
        // The _lock part before the extension makes the imported row locked, while In before it
        // gives the call state.
        write("2019_05_03_12_25_777_In_lock.amr", 10);
        write("notes.txt", 10);
        StorageActivity activity = start();

        click(activity, "import_recordings");
        button(DialogInterface.BUTTON_POSITIVE);

        List<RecordingInfo> rows = new RecordDatabase(app).getAllRecords();
        assertEquals(3, rows.size());
        RecordingInfo locked = find(rows, "777");
        assertEquals("In", locked.getCallState());
        assertEquals(1, locked.getLocked().intValue());
        assertEquals(new File(folder, "2019_05_03_12_25_777_In_lock.amr").getAbsolutePath(), locked.getFileName());
        RecordingInfo out = find(rows, "666");
        assertEquals("Out", out.getCallState());
        assertEquals(0, out.getLocked().intValue());
        // GregorianCalendar months start at 0, so 4 is May: 2019_05_02_11_20 becomes 2 May 2019,
        // 11:20, no seconds, in the default time zone.
        assertEquals(new java.util.GregorianCalendar(2019, 4, 2, 11, 20).getTimeInMillis(), out.getTimestamp());

        // Opened again, the prompt finds nothing more to add.
        click(activity, "import_recordings");
        button(DialogInterface.BUTTON_POSITIVE);
        // Still three rows: the recordings imported the first time now count as held.
        assertEquals(3, new RecordDatabase(app).getAllRecords().size());
    }

    @Test
    public void autoDeleteAfterThirtyDaysDeletesOldUnlockedRecordings() throws Exception {
        long now = System.currentTimeMillis();
        // store registers the row with the given age and lock flag and returns the same file, so
        // each line both creates and registers a recording.
        File old = store(write("old_In.wav", 10), "111", now - 40 * DAY, 0);
        File recent = store(write("recent_In.wav", 10), "222", now - 10 * DAY, 0);
        // As old as the first but locked, this one must survive, as must the 10-day-old one under
        // the 30-day limit.
        File oldLocked = store(write("locked_In_lock.wav", 10), "333", now - 40 * DAY, 1);
        StorageActivity activity = start();

        click(activity, "auto_delete_recordings");
        days("30");

        ComponentName boot = new ComponentName(app, DeviceBootReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(boot));
        assertEquals(30, settings.getCleanStorageInterval());
        // The row title carries the limit in days.
        assertEquals("Delete automatically > 30", preferences(activity).findPreference("auto_delete_recordings").getTitle());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // The cleanup repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // Firing the alarm starts the cleanup in the background; waiting first for the file and
        // then for the row count covers both parts.
        waitFor(() -> !old.exists());
        waitFor(() -> new RecordDatabase(app).getAllRecords().size() == 2);
        assertTrue(recent.exists());
        assertTrue(oldLocked.exists());
        // The old unlocked row leaves the database as well as the disk.
        assertNull(find(new RecordDatabase(app).getAllRecords(), "111"));
    }

    @Test
    public void emptyNumberOfDaysTurnsAutoDeleteOff() {
        StorageActivity activity = start();
        click(activity, "auto_delete_recordings");
        // An empty entry switches auto-delete off entirely: the receiver is disabled, the switch
        // unchecked, the interval 0 and no alarm is set.
        days("");

        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, DeviceBootReceiver.class)));
        assertFalse(((SwitchPreferenceCompat) preferences(activity).findPreference("auto_delete_recordings")).isChecked());
        assertEquals(0, settings.getCleanStorageInterval());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test
    public void bootAndUpgradeScheduleTheAlarmAgainUntilAutoDeleteIsSwitchedOff() throws IOException {
        File old = store(write("old_In.wav", 10), "111", System.currentTimeMillis() - 40 * DAY, 0);
        StorageActivity activity = start();
        click(activity, "auto_delete_recordings");
        days("30");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm removes the alarm it returns, so each broadcast below must
        // schedule a fresh one to pass.
        assertNotNull(alarms.getNextScheduledAlarm());
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            // setPackage limits delivery to this app's receivers.
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper();
            // The action is the assertion message, so a failure names which broadcast left no
            // alarm.
            assertNotNull(action, alarms.getNextScheduledAlarm());
        }

        // Switched off, nothing is scheduled again and the daily alarm deletes nothing.
        click(activity, "auto_delete_recordings");
        // With auto-delete off the title loses its day limit.
        assertEquals("Delete automatically", preferences(activity).findPreference("auto_delete_recordings").getTitle());
        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        }
        // The cleanup receiver is sent directly, as the alarm would send it.
        app.sendBroadcast(new Intent(app, CleanStorageReceiver.class));
        ShadowLooper.idleMainLooper();
        // peek leaves the queue as it is; null means no broadcast and no cleanup scheduled an
        // alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(old.exists());
    }

    @Test
    public void deletePromptDeletesByTheAutoDeleteRule() throws IOException {
        File old = store(write("old_In.wav", 10), "111", System.currentTimeMillis() - 40 * DAY, 0);
        File recent = store(write("recent_In.wav", 10), "222", System.currentTimeMillis() - 10 * DAY, 0);
        StorageActivity activity = start();
        click(activity, "delete_old_recordings");
        // With no day count set, the delete prompt only tells the user to set one first.
        assertEquals(app.getString(R.string.set_number_of_days_first), message());
        button(DialogInterface.BUTTON_POSITIVE);

        click(activity, "auto_delete_recordings");
        days("30");
        click(activity, "delete_old_recordings");
        click(activity, "delete_old_recordings");
        // The number of dialogs shown pins how many this sequence may open, so any further dialog
        // from the second tap fails here.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertEquals("Delete unlocked recordings older than 30 days?", message());
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming deletes in the background: the 40-day-old file goes, the 10-day-old one
        // stays.
        waitFor(() -> !old.exists());
        assertTrue(recent.exists());
    }

    private File write(String name, int size) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Files hold zeros of the given size; only the name and size matter to the screen.
            out.write(new byte[size]);
        }
        return file;
    }

    private File store(File file, String number, long time, int locked) {
        // The row always gets call state In and lock flag as given, whatever the file name says.
        new RecordDatabase(app).insertRecord(new RecordingInfo("", number, "In", time, locked, file.getAbsolutePath(), 0));
        return file;
    }

    private static RecordingInfo find(List<RecordingInfo> rows, String number) {
        for (RecordingInfo row : rows) {
            // Returns the first row with that number, or null when none has it.
            if (row.getPhoneNumber().equals(number)) return row;
        }
        return null;
    }

    private static StorageActivity start() {
        return start(StorageActivity.class);
    }

    private static StorageActivity start(Class<? extends StorageActivity> type) {
        // setup brings the activity to resumed, so its fragments and list exist.
        return Robolectric.buildActivity(type).setup().get();
    }

    private static StoragePreferenceFragment preferences(StorageActivity activity) {
        return (StoragePreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.storage_preference_fragment);
    }

    /** The figure once StorageFragment's background count has reached the view. */
    private static String text(StorageActivity activity, int id) {
        TextView view = activity.findViewById(id);
        waitFor(() -> view.getText().length() > 0);
        return view.getText().toString();
    }

    /** The list row showing the preference, or null when it is not shown. */
    private static View row(StorageActivity activity, String key) {
        StoragePreferenceFragment fragment = preferences(activity);
        // Rows are matched by the preference's title, so two preferences with the same title could
        // be confused.
        CharSequence title = fragment.findPreference(key).getTitle();
        RecyclerView list = fragment.getListView();
        // A fixed 1080 by 5000 layout makes the RecyclerView bind its rows as child views; without
        // a layout it may have no children to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = list.getChildAt(i).findViewById(android.R.id.title);
            // Children without a title view are skipped.
            if (shown != null && title.toString().contentEquals(shown.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the preference's row; the storage figures are cleared first so a refresh shows. */
    private static void click(StorageActivity activity, String key) {
        View row = row(activity, key);
        if (row == null) fail(key + " is not shown");
        // Clearing the three figures makes text() wait for fresh values, since it waits for
        // non-empty text.
        for (int id : new int[] {R.id.text_sd_card_total_files_value, R.id.text_sd_card_memory_occupied_value,
                R.id.text_sd_card_free_memory_value}) {
            ((TextView) activity.findViewById(id)).setText("");
        }
        row.performClick();
        // Idling runs the click's handler and anything it queued before the caller looks at
        // dialogs or settings.
        ShadowLooper.idleMainLooper();
    }

    private static void button(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reads the message of the latest dialog; a dialog without a message view would throw
        // here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void days(String typed) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText(typed);
        // The typed text is confirmed with the positive button, which also idles the looper.
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /** Lets the main looper run until the work of a background thread has arrived. */
    private static void waitFor(BooleanSupplier done) {
        // Ten seconds at most; each round runs the queued main-looper work, then sleeps 10 ms to
        // give the background thread time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption is rethrown unchecked so callers need not declare it.
                throw new IllegalStateException(e);
            }
        }
    }
}
