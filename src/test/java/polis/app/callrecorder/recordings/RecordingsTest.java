/*
 * Drives the recordings list end to end under Robolectric. setUp writes three silent recordings to
 * the recording folder, registers their playing lengths with ShadowMediaPlayer and stores matching
 * database rows; each test then starts the app from its launcher entry. Helpers idle the main
 * looper, lay the RecyclerView out at a fixed size and read row texts. They also act on rows
 * through clicks, popup menus, dialogs, a swipe gesture and the contextual action mode, which is
 * read by reflection. Every helper that changes the list calls layout() again, so later row
 * lookups see the updated adapter.
 */
package polis.app.callrecorder.recordings;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.permissions.PermissionsActivity;
import polis.app.callrecorder.settings.RecordingFilterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The recordings list started from the launcher, with three recordings on disk and
 * in the database, every action taken from it, and the Player it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    /**
     * Prefix of the content URIs handed out for recordings; tests append a file name and compare
     * the result with intent extras and share streams.
     */
    private static final String URI = "content://polis.app.callrecorder.fileprovider/recordings/";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private RecyclerView list;
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * A fake proximity sensor registered in setUp; distance() feeds it readings during the Player
     * tests.
     */
    private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
    private ShadowSensorManager sensors;
    private File alice;
    private File bob;
    private File other;

    @Before
    public void setUp() throws Exception {
        // Grants every permission the manifest requests, so MainActivity does not divert to
        // PermissionsActivity unless a test later denies one.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // FileProvider keeps each authority's roots in a static cache, which would outlive this
        // test's external storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Config.getInstance().init(app);
        // The database rows point into this folder, so it must exist before add() writes files
        // into it.
        new File(Config.getInstance().getRecordingPath()).mkdirs();
        // Turned on so that Player listens to the proximity sensor the Player tests drive.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("use_proximity_sensor", true).apply();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(proximity);
        // Stored out of time order: the list sorts them.
        bob = add("Bob", "0123", "Out", 2, 125_000);
        // With hoursAgo at 2, 1 and 3 the list, newest first, shows the one-hour row at position
        // 0, the two-hour row at 1 and the three-hour row at 2.
        alice = add("Alice", "5551234", "In", 1, 65_000);
        other = add("5559876", "5559876", "In", 3, 3_725_000);
    }

    /** Stores a recording as RecordingSaver does, then names it as a contact lookup would. */
    private File add(String name, String number, String state, int hoursAgo, int ms) throws Exception {
        // The name follows the app's pattern of a time stamp, the number and In or Out. hoursAgo
        // fills a single digit, so it must stay below 10. The content is 1500 zero bytes, which
        // the info dialog later shows as 1.5 kB.
        File file = new File(Config.getInstance().getRecordingPath(),
                "2026_01_0" + hoursAgo + "_10_00_" + number + "_" + state + ".wav");
        Files.write(file.toPath(), new byte[1500]);
        // The bytes are not real audio, so the length comes from ShadowMediaPlayer, keyed by path:
        // 65_000 ms shows as 01:05, and 3_725_000 ms (3725 s) as 1:02:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        RecordDatabase db = new RecordDatabase(app);
        // The timestamp lies hoursAgo hours before the shadow clock, which fixes the list order.
        // updateRecord is then given the row that insertRecord returned, not the one passed in.
        RecordingInfo r = db.insertRecord(new RecordingInfo(name, number, state,
                ShadowSystem.currentTimeMillis() - hoursAgo * 3_600_000L, 0, file.getPath(), 0));
        r.setContactName(name);
        db.updateRecord(r);
        db.close();
        return file;
    }

    /** The launcher activity, the passcode gate, passes on to MainActivity when no code is set. */
    private void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Finds the launcher activity by resolving the launcher intent instead of naming a class,
        // then builds it with that same intent.
        String gate = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
        Activity first = Robolectric.buildActivity(Class.forName(gate).asSubclass(Activity.class), main).setup().get();
        // MainActivity is built from the intent the gate started, so it gets whatever extras the
        // gate passes on; getNextStartedActivity also takes that intent off the shadow's queue.
        activity = Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        list = activity.findViewById(R.id.recordList);
        layout();
    }

    private void layout() {
        // Runs posted work first, such as adapter updates and filter results, so the measure below
        // sees current data.
        ShadowLooper.idleMainLooper();
        // RecyclerView only binds the rows it lays out. An exact 4000-pixel height keeps every row
        // of these short lists bound; otherwise findViewHolderForAdapterPosition returns null and
        // row() throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return text(row(position), id);
    }

    /** The text a view shows, "" when hidden. */
    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Hidden views count as empty text, so a row whose name view is hidden shows up as "" in
        // names().
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private List<String> names() {
        return IntStream.range(0, list.getAdapter().getItemCount()).mapToObj(i -> text(i, R.id.contact_name))
                .collect(Collectors.toList());
    }

    /**
     * get(null) works only because actionMode is a static field of RecordingsFragment.
     */
    private static ActionMode mode() throws Exception {
        Field field = RecordingsFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(null);
    }

    private void action(int id) throws Exception {
        mode().getMenu().performIdentifierAction(id, 0);
        layout();
    }

    /** A drag down the list; the spinner's animation, which Robolectric does not draw, then ends. */
    private void pull() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The gesture starts near the top and moves down in 20-pixel steps to y 400, far enough
        // for SwipeRefreshLayout to be refreshing after the release.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(swipe.isRefreshing());
        // The registered listener is called by hand, standing in for the call SwipeRefreshLayout
        // would make itself.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // One second of looper time lets the handler's posted work finish and stop the spinner,
        // which the next assertion checks.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(swipe.isRefreshing());
        layout();
    }

    private void menu(int position, int item) {
        row(position).findViewById(R.id.image_menu_more).performClick();
        // ShadowPopupMenu only keeps the latest popup, so the item is chosen before any other
        // popup can open.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        layout();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private EditText input() {
        // A dialog built with setView places that view inside AppCompat's custom frame, and its
        // first child is the text field.
        return (EditText) ((ViewGroup) dialog().findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
    }

    private void press(int button) {
        dialog().getButton(button).performClick();
        layout();
    }

    private RecordingInfo stored(String number) {
        // Opens a fresh database on each call and returns the first row with that number, or null
        // when none matches.
        return new RecordDatabase(app).getAllRecords().stream()
                .filter(r -> r.getPhoneNumber().equals(number)).findFirst().orElse(null);
    }

    @Test
    public void listShowsSearchesRefreshesAndOpens() throws Exception {
        launch();
        // The three-hour row appears by its number because its stored contact name is the number
        // itself.
        assertEquals(Arrays.asList("Alice", "Bob", "5559876"), names());
        assertEquals("01:05", text(0, R.id.call_duration));
        assertEquals("1:02:05", text(2, R.id.call_duration));
        assertFalse(text(0, R.id.callDate).isEmpty());
        // Rows one hour and three hours old must format to different date strings.
        assertFalse(text(0, R.id.callDate).equals(text(2, R.id.callDate)));

        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        search.setIconified(false);
        // With submit set to false the list filters as the text changes. "555" keeps the two
        // numbers that contain it and drops 0123.
        search.setQuery("555", false);
        layout();
        assertEquals(Arrays.asList("Alice", "5559876"), names());
        // While searching, a pull only stops the spinner.
        add("Dan", "5550000", "In", 0, 1000);
        pull();
        assertEquals(Arrays.asList("Alice", "5559876"), names());
        // The close button clears the query (searching "" matches every row), then closes the
        // search; the list stays as the last search left it until a refresh.
        search.setIconified(true);
        search.setIconified(true);
        layout();
        // The row added during the search now comes first because it is zero hours old.
        assertEquals(Arrays.asList("Dan", "Alice", "Bob", "5559876"), names());
        add("Eve", "0456", "Out", 0, 1000);
        assertEquals(4, list.getAdapter().getItemCount());
        pull();
        // Outside a search the pull reloads from the database, so four rows become five.
        assertEquals(5, list.getAdapter().getItemCount());

        // With two zero-hour rows on top, position 2 is now the one-hour recording.
        row(2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Player.class.getName(), play.getComponent().getClassName());
        // Player receives both the content URI and the bare file name as extras.
        assertEquals(URI + alice.getName(), play.getStringExtra("play_Uri"));
        assertEquals(alice.getName(), play.getStringExtra("file_Name"));
        // With the outside player chosen the file goes to any app that views audio, if there is one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useExternalPlayer", true).apply();
        row(2).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(URI + alice.getName(), view.getDataString());
        // The type is set together with the data, so any app that handles audio/x-wav can match
        // the intent.
        assertEquals("audio/x-wav", view.getType());
        // checkActivities(true) makes startActivity throw when nothing resolves the intent; the
        // toast shows the app caught that case.
        shadowOf(app).checkActivities(true);
        row(2).performClick();
        assertEquals("No player app found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionLocksSharesSelectsAllDeletesAndUndoes() throws Exception {
        launch();
        // A long press starts the selection, a photo tap adds to it.
        row(1).performLongClick();
        // Locking renames the file with a _lock suffix, updates the stored path and shows the lock
        // frame on the row.
        action(R.id.menu_lock);
        File bobLocked = new File(bob.getPath().replace(".wav", "_lock.wav"));
        assertTrue(bobLocked.exists() && !bob.exists());
        assertEquals(bobLocked.getPath(), stored("0123").getFileName());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.frame_layout_lock).getVisibility());

        row(0).findViewById(R.id.contactPhoto).performClick();
        // While rows are selected, a pull does not reload.
        add("Dan", "5550000", "In", 0, 1000);
        pull();
        action(R.id.menu_select_all);
        // The title counts the selected rows: all three, because the row added before the pull was
        // not loaded.
        assertEquals("3", mode().getTitle());
        action(R.id.menu_share);
        // Sharing wraps an ACTION_SEND_MULTIPLE intent in a chooser, and the inner intent is
        // carried as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // The streams use the locked file's new name, so sharing reads paths after the rename;
        // they are listed from the bottom row upward.
        assertEquals(Arrays.asList(Uri.parse(URI + other.getName()), Uri.parse(URI + bobLocked.getName()),
                Uri.parse(URI + alice.getName())), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // The locked row stays; undo puts the others back, and nothing is deleted after.
        action(R.id.menu_delete);
        // Only the locked row stays on screen.
        assertEquals(Arrays.asList("Bob"), names());
        // The snackbar's action view is found by the design library's id.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(11));
        layout();
        // The three rows are back, and the row added earlier is still missing because the pull
        // during selection did not reload.
        assertEquals(Arrays.asList("Alice", "Bob", "5559876"), names());
        assertTrue(alice.exists() && other.exists());

        row(0).performLongClick();
        row(2).findViewById(R.id.contactPhoto).performClick();
        // The long press selected row 0 and the photo tap added row 2.
        assertEquals("2", mode().getTitle());
        action(R.id.menu_delete);
        assertEquals(Arrays.asList("Bob"), names());
        // Deletion is deferred: the rows leave the list at once, but the files stay while the undo
        // bar is shown.
        assertTrue(alice.exists() && other.exists());
        // The undo bar times out after 10 seconds; then files and rows go.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(alice.exists() || other.exists());
        // Two database rows remain: the locked one and the one added partway through the test.
        assertEquals(2, new RecordDatabase(app).getAllRecords().size());

        row(0).performLongClick();
        // The lock action toggles; on a locked row it strips _lock from the file name and stores 0
        // as the lock value.
        action(R.id.menu_lock);
        assertTrue(bob.exists() && !bobLocked.exists());
        assertEquals(0, (int) stored("0123").getLocked());
        pull();
        // This pull reloads and finally shows the row added earlier, newest first.
        assertEquals(Arrays.asList("Dan", "Bob"), names());
    }

    /** A phone book of two numbers, as the contacts provider answers the suggestion search. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns follow the caller's projection, and each addRow fills two columns in name,
            // number order; MatrixCursor rejects a row whose length differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other URI gets an empty cursor. Selection and args are ignored, so narrowing the
            // two rows to one suggestion is left to the code under test.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor.addRow(new Object[]{"Zoe", "5550199"});
                cursor.addRow(new Object[]{"Adam", "0999"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void rowMenuShowsInfoRenamesFiltersDialsAndNotes() throws Exception {
        // Registers the fake under the contacts authority so the rename dialog's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        launch();
        menu(0, R.id.menu_rec_info);
        View info = dialog().getWindow().getDecorView();
        // 1500 bytes shown in kilobytes.
        assertEquals("1.5 kB", text(info, R.id.info_file_size));
        assertEquals(alice.getPath(), text(info, R.id.info_path));
        press(AlertDialog.BUTTON_POSITIVE);

        // Typing offers the matching contacts; the one picked names the row and its number
        // replaces the old one in the file name. A pick in a cancelled dialog is forgotten.
        menu(2, R.id.menu_rename);
        pickSuggestion();
        // The pick was made in this dialog, which is now cancelled.
        press(AlertDialog.BUTTON_NEGATIVE);
        menu(0, R.id.menu_rename);
        // Confirming another row's dialog without a pick leaves that row's file and name
        // unchanged, so the cancelled pick did not carry over.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alice.exists());
        assertEquals("Alice", text(0, R.id.contact_name));
        menu(2, R.id.menu_rename);
        pickSuggestion();
        press(AlertDialog.BUTTON_POSITIVE);
        // Only the number part of the file name changes.
        File zoe = new File(other.getPath().replace("5559876", "5550199"));
        assertTrue(zoe.exists() && !other.exists());
        assertEquals("Zoe", text(2, R.id.contact_name));
        assertEquals(zoe.getPath(), stored("5550199").getFileName());

        menu(2, R.id.menu_add_to_filter);
        // The number that goes into the filter list is the renamed one.
        assertEquals("5550199", new RecordDatabase(app).getAllFilters().get(0).getNumber());
        assertEquals(RecordingFilterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550199"));
        // Registers a dialer so the dial intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, ShadowResolveInfo.newResolveInfo("Dialer", "dialer", "Dialer"));
        menu(2, R.id.menu_dail);
        // filterEquals compares action, data, type, class and categories, but not extras.
        assertTrue(dial.filterEquals(shadowOf(activity).getNextStartedActivity()));

        menu(0, R.id.menu_note);
        // While the row has no note, the positive button reads Add.
        assertEquals("Add", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        input().setText("call back");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("call back", text(0, R.id.note));
        menu(0, R.id.menu_note);
        input().setText("call back Monday");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("call back Monday", stored("5551234").getNote());
        assertEquals("call back Monday", text(0, R.id.note));
        menu(0, R.id.menu_note);
        // The neutral button clears the note both on screen and in the database.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", text(0, R.id.note));
        assertEquals("", stored("5551234").getNote());
    }

    private void pickSuggestion() throws Exception {
        AutoCompleteTextView suggestions = (AutoCompleteTextView) input();
        suggestions.setText("zo");
        // The suggestion filter delivers its result through the main looper. This loop polls up to
        // 100 times at 20 ms, about two seconds, idling the looper each time.
        for (int i = 0; i < 100 && suggestions.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, suggestions.getAdapter().getCount());
        // The drop-down list shows the same adapter; a tap on its row picks the contact.
        ListView dropDown = new ListView(activity);
        dropDown.setAdapter(suggestions.getAdapter());
        suggestions.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
    }

    private void distance(float cm) {
        // A single reading; the tests use 0 for near and 5 for away.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{cm}).build());
    }

    /** The Player as a tap on the newest row opens it. */
    private ActivityController<Player> player(boolean playable) throws Exception {
        launch();
        row(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Player opens the file through the content URI, so its media info must be keyed by that
        // URI and not by the path used in add().
        DataSource source = DataSource.toDataSource(app, Uri.parse(intent.getStringExtra("play_Uri")));
        if (playable) {
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(65_000, 0));
        } else {
            // Makes preparing this source throw, which puts Player into its Error state.
            ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        }
        // setup() runs create, start and resume, so playback has already begun when this returns.
        return Robolectric.buildActivity(Player.class, intent).setup();
    }

    @Test
    public void playerPlaysPausesSeeksSwitchesSpeakerAndKeepsTheCardPlace() throws Exception {
        ActivityController<Player> controller = player(true);
        Player player = controller.get();
        View screen = player.getWindow().getDecorView();
        assertEquals(alice.getName(), text(screen, R.id.playerDescription));
        assertEquals("01:05", text(screen, R.id.playerDuration));
        // Playback starts without any press.
        assertTrue(player.mediaPlayer.isPlaying());
        View play = player.findViewById(R.id.playerPauseButton);
        play.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        play.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        // A step to the right on the seek bar jumps one twentieth ahead.
        player.seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // One step is 65_000 / 20 = 3250 ms, so after 100 ms of looper time the position is at
        // least 3250.
        assertTrue(player.mediaPlayer.getCurrentPosition() >= 3250);

        View speaker = player.findViewById(R.id.playerSpeakerSwitcherButton);
        speaker.performClick();
        // The first press switches to the earpiece, meaning communication mode with the
        // speakerphone off; the second press returns to normal mode and the speaker.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        speaker.performClick();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        // Near the ear: earpiece and screen off; away again: speaker.
        distance(0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // The wake lock held while near keeps the screen off, and it is released once the phone is
        // away.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        distance(5);
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The card follows a drag, and the next player opens it where it was left, less the
        // status bar, which Robolectric does not draw above the window.
        View card = player.findViewById(R.id.card_view_player);
        // In this fresh test no card position has been stored, so the card starts at y 0.
        assertEquals(0, card.getY(), 0.5);
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 220, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The move from y 100 to y 220 shifts the card by the 120-pixel difference.
        assertEquals(120, card.getY(), 0.5);
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The stored value is the card's place minus the status bar height, which is looked up
        // from the platform's dimension.
        assertEquals(120 - statusBar, Config.getInstance().getPlayerYCoordinate());
        // Closed fully so the next Player starts fresh and reads the stored position.
        controller.pause().stop().destroy();
        controller = player(true);
        assertEquals(120 - statusBar, controller.get().findViewById(R.id.card_view_player).getY(), 0.5);
        controller.pause().stop().destroy();
    }

    @Test
    public void playerRewindsAtTheEndKeepsTheChosenEarpieceAndOnlyClosesOnAnUnplayableFile() throws Exception {
        ActivityController<Player> controller = player(true);
        Player player = controller.get();
        // 66 seconds is past the 65-second length, so completion rewinds to 0 and leaves the state
        // at Paused.
        ShadowLooper.idleMainLooper(66, TimeUnit.SECONDS);
        assertEquals(Player.PlayerState.Paused, player.state);
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
        // A press after the end starts playback again.
        player.findViewById(R.id.playerPauseButton).performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        // Moving away from the sensor gives the speaker back only when the user had it on.
        player.findViewById(R.id.playerSpeakerSwitcherButton).performClick();
        distance(0);
        distance(5);
        // The user chose the earpiece, so moving away keeps the speakerphone off.
        assertFalse(audio.isSpeakerphoneOn());
        // Closing gives the speaker back, stops listening and frees the player.
        controller.pause().stop().destroy();
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(sensors.hasListener(player));
        // END is the shadow's state after the MediaPlayer is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mediaPlayer).getState());

        controller = player(false);
        player = controller.get();
        // The unreadable source puts Player into Error from the start, and the play button then
        // leaves it there.
        assertEquals(Player.PlayerState.Error, player.state);
        player.findViewById(R.id.playerPauseButton).performClick();
        assertEquals(Player.PlayerState.Error, player.state);
        player.onBackPressed();
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void homeAsksForPermissionsAndOpensTheOtherScreens() throws Exception {
        launch();
        // Every permission is granted, so nothing is started at launch.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.switch_service_enabled).performClick();
        // The switch turns the recording service setting off.
        assertFalse(Config.getInstance().isServiceEnabled());
        int[] items = {R.id.main_menu_settings, R.id.main_menu_storage, R.id.main_menu_cloud,
                R.id.main_menu_passcode, R.id.main_menu_info};
        String[] screens = {"settings.SettingsActivity", "storage.StorageActivity", "cloud.CloudSettingsActivity",
                "passcode.PasscodeSettingsActivity", "info.InfoActivity"};
        // Each toolbar item must start its own screen, and the expected class names all sit under
        // polis.app.callrecorder.
        for (int i = 0; i < items.length; i++) {
            ((Toolbar) activity.findViewById(R.id.toolbar_main)).getMenu().performIdentifierAction(items[i], 0);
            assertEquals("polis.app.callrecorder." + screens[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // With one manifest permission refused, a new MainActivity opens PermissionsActivity
        // instead.
        shadowOf(app).denyPermissions("android.permission.READ_CONTACTS");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PermissionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
