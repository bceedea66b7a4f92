/*
 * Tests Google Drive backup end to end against DriveServer, a local server whose folder holds each
 * item as a .json metadata file and a .data content file with the same base name. Each test links
 * through a simulated sign-in result and saves recordings through RecordingSaver. It then either
 * clicks sync or runs the queued GCMService task itself. await polls a condition while idling the
 * main looper, and held reads back what the server stored.
 */
package polis.app.callrecorder.cloud.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.service.RecordingSaver;
import polis.app.callrecorder.stubs.DriveServer;

import static polis.app.callrecorder.PreferenceRows.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Drive backup, against the local Drive replacement: link and folder, full sync,
 * background upload by the GCM task, unlink, and the upload error paths. Each test opens the Drive
 * screen itself, past the premium check of the cloud screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Config is a shared singleton, so setUp initialises it again and points it at this test's
     * fresh server.
     */
    private final Config config = Config.getInstance();
    private final RecordDatabase db = new RecordDatabase(app);
    private DriveServer server;
    private File drive;

    @Before
    public void setUp() throws Exception {
        config.init(app);
        // Each test gets a new empty folder, so file counts in it reflect only that test's
        // uploads.
        drive = tmp.newFolder();
        server = new DriveServer(drive);
        server.start();
        config.setDriveRootUrl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkingCreatesTheFolderOnceAndASecondLinkFindsIt() throws Exception {
        PreferenceFragmentCompat screen = link(open());
        String folder = config.getGoogleDriveFolderId();
        assertTrue(config.isGoogleDriveConnected());
        assertEquals("Log out", screen.findPreference("google_drive_link").getTitle());
        assertTrue(screen.findPreference("google_drive_sync").isEnabled());

        // Clicking the link row while linked logs out. Linking again must then find the existing
        // folder by name rather than create a second one, which the single file checked below
        // confirms.
        clickRow(screen, "google_drive_link");
        link(screen);
        assertEquals(folder, config.getGoogleDriveFolderId());
        assertEquals(1, drive.list().length);
        assertTrue(new String(Files.readAllBytes(new File(drive, folder + ".json").toPath()))
                .contains("\"name\":\"CallRecorder\""));
    }

    @Test
    public void syncUploadsWhatIsNotUploadedMarksItAndMarksWhatDriveHolds() throws Exception {
        PreferenceFragmentCompat screen = link(open());
        // getAllRecords lists the newest row first, so index 0 is recording 3.
        for (int i = 0; i < 4; i++) {
            save(i);
        }
        RecordingInfo marked = db.getAllRecords().get(0);
        // State 2 is what a finished upload leaves, so sync treats recording 3 as already uploaded
        // and never sends it.
        marked.setDriveState(2);
        db.updateRecord(marked);
        sync(screen);
        for (int i = 0; i < 3; i++) {
            assertEquals(name(i), held(name(i)));
        }
        assertNull(held(name(3)));
        // Drive holds recording 2 already: the next sync only marks it, and skips the others.
        RecordingInfo held = db.getAllRecords().get(1);
        held.setDriveState(0);
        db.updateRecord(held);
        sync(screen);
        // There are still three content files, so recording 2 was not sent again.
        assertEquals(3, drive.list((dir, n) -> n.endsWith(".data")).length);
        for (RecordingInfo info : db.getAllRecords()) {
            assertEquals(2, info.getDriveState());
        }
    }

    @Test
    public void newRecordingIsUploadedByTheGcmTaskThenMarkedOrDeleted() throws Exception {
        PreferenceFragmentCompat screen = link(open());
        long id = save(0);
        // Saving queued a GCM task for the new row, and runTask runs it as the system would.
        runTask();
        await(() -> db.getRecord(id).getDriveState() == 2);
        assertEquals(name(0), held(name(0)));

        // Turns on deletion of uploaded recordings, so the next upload clears the row's file name
        // and removes the local file while Drive keeps the bytes.
        clickRow(screen, "google_drive_delete_uploaded_records");
        long deleted = save(1);
        runTask();
        await(() -> db.getRecord(deleted).getFileName() == null);
        assertFalse(file(1).exists());
        assertEquals(name(1), held(name(1)));
    }

    @Test
    public void unlinkingCancelsThePendingTaskAndDisablesTheOptions() throws Exception {
        PreferenceFragmentCompat screen = link(open());
        // Wifi-only keeps the saved recording's task pending, so the check after the wifi
        // broadcast shows that unlinking cancelled it.
        clickRow(screen, "google_drive_wifi_only");
        save(0);
        clickRow(screen, "google_drive_link");
        assertFalse(config.isGoogleDriveConnected());
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertEquals("Log in", screen.findPreference("google_drive_link").getTitle());
        for (String key : new String[]{"google_drive_sync", "google_drive_wifi_only",
                "google_drive_delete_uploaded_records"}) {
            assertFalse(screen.findPreference(key).isEnabled());
        }
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDeletedRecordsTaskEndsWithoutUploadAndAFailedUploadLeavesTheRecordUnmarked() throws Exception {
        link(open());
        // The row is deleted before its task runs, so the task ends without uploading; the single
        // folder file at the end confirms this.
        db.deleteRecord(db.getRecord(save(0)));
        runTask();

        long id = save(1);
        // With the server stopped the upload fails, so only an error is logged and the row stays
        // at state 0.
        server.stop();
        runTask();
        await(() -> ShadowLog.getLogsForTag("GoogleDriveUpload").stream()
                .anyMatch(log -> log.msg.startsWith("Unable to upload")));
        assertEquals(0, db.getRecord(id).getDriveState());
        assertEquals(1, drive.list().length);
    }

    private PreferenceFragmentCompat open() {
        return (PreferenceFragmentCompat) Robolectric.buildActivity(GoogleDrivePreferencesActivity.class).setup()
                .get().getSupportFragmentManager().findFragmentById(R.id.content_main_general);
    }

    /** Clicks the link row, answers the sign-in as the account picker would, waits for the folder. */
    private PreferenceFragmentCompat link(PreferenceFragmentCompat screen) throws Exception {
        // Cleared so that the wait below ends only once this link has found or created the folder.
        config.setGoogleDriveFolderId(null);
        clickRow(screen, "google_drive_link");
        Activity activity = screen.getActivity();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // Returns a successful sign-in result that carries an account name, as the account picker
        // would.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        await(() -> config.getGoogleDriveFolderId() != null);
        return screen;
    }

    private void sync(PreferenceFragmentCompat screen) throws Exception {
        clickRow(screen, "google_drive_sync");
        // A sync run counts as finished once the latest dialog is no longer showing.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String name(int i) {
        // i is appended as a single digit, so names keep this pattern only for values 0 to 9.
        return "2023_11_14_22_1" + i + "_555010" + i + "_In.wav";
    }

    private File file(int i) {
        return new File(config.getRecordingPath() + name(i));
    }

    /** A finished recording (its bytes are its name), handed to RecordingSaver as the recorder does. */
    private long save(int i) throws IOException {
        file(i).getParentFile().mkdirs();
        Files.write(file(i).toPath(), name(i).getBytes());
        RecordingSaver.addRecording(app, "555010" + i, "In", 1700000000000L + i, file(i).getPath());
        // The newest row comes first, so index 0 is the row just saved.
        return db.getAllRecords().get(0).getId();
    }

    /** The content Drive holds in the folder under the name, or null. */
    private String held(String name) throws IOException {
        for (File json : drive.listFiles((dir, n) -> n.endsWith(".json"))) {
            String meta = new String(Files.readAllBytes(json.toPath()));
            // The folder check treats items stored outside the linked folder as absent.
            if (meta.contains("\"name\":\"" + name + "\"") && meta.contains(config.getGoogleDriveFolderId())) {
                // The content file has the metadata file's name, with data in place of json.
                return new String(Files.readAllBytes(new File(drive, json.getName().replace("json", "data")).toPath()));
            }
        }
        return null;
    }

    /** Plays the system's part: starts GCMService with the next task and waits for it to end. */
    private void runTask() throws Exception {
        // Builds GCMService from the next service intent the app started and delivers one start
        // command.
        GCMService service = Robolectric.buildService(GCMService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Lets background Drive calls finish and their listeners run on the main thread. */
    private static void await(BooleanSupplier done) throws Exception {
        // Tries up to 400 rounds of 25 ms, about ten seconds, before the final assertion fails the
        // test.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }
}
