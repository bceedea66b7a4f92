/*
 * Tests Dropbox backup end to end against DropboxServer, a local server that stores uploads in a
 * fresh folder for each test. Recordings are saved through RecordingSaver as the recorder saves
 * them, which queues a GCM service intent. The tests either inspect that intent or run it through
 * runTask, which also drains the AsyncTask serial executor where the upload finishes. Network
 * changes are simulated by setting the shadow connectivity and sending the connectivity broadcast.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;
import polis.app.callrecorder.service.RecordingSaver;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.stubs.dropbox.DropboxServer;

import static polis.app.callrecorder.PreferenceRows.clickRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Dropbox backup, against the local Dropbox replacement: linking from the premium cloud
 * screen, a new recording uploaded by the GCM task, wifi only and unlinking.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Each test saves at most one recording, so this single name also locates the uploaded file
     * under CallRecorder.
     */
    private static final String NAME = "2023_11_14_22_13_5550101_In.wav";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final Config config = Config.getInstance();
    private DropboxServer server;
    private File dropbox;

    @Before
    public void setUp() throws Exception {
        config.init(app);
        dropbox = tmp.newFolder();
        server = new DropboxServer(dropbox);
        server.start();
        // Points Dropbox calls at this test's local server.
        config.setDropboxHost(server.getAddress());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void linkingFromTheCloudScreenNeedsPremiumAndShowsInSummaries() {
        ActivityController<CloudSettingsActivity> cloud = Robolectric.buildActivity(CloudSettingsActivity.class).setup();
        PreferenceFragment cloudFragment = (PreferenceFragment) cloud.get().getFragmentManager()
                .findFragmentById(R.id.content_main_general);
        // With no premium package installed, the cloud screen sends the user to
        // BuyPremiumActivity.
        clickRow(cloudFragment, "dropbox");
        assertEquals(BuyPremiumActivity.class.getName(), next(cloud.get()).getComponent().getClassName());

        // Installing a package under this name unlocks premium, so the second click opens the
        // Dropbox screen instead.
        PackageInfo key = new PackageInfo();
        key.packageName = "polis.app.callrecorder.pro";
        shadowOf(app.getPackageManager()).installPackage(key);
        clickRow(cloudFragment, "dropbox");
        Intent open = next(cloud.get());
        assertEquals(DropboxPreferencesActivity.class.getName(), open.getComponent().getClassName());
        PreferenceFragmentCompat screen = fragment(Robolectric.buildActivity(DropboxPreferencesActivity.class, open)
                .setup().get());
        // Wifi-only stays disabled until an account is linked.
        assertFalse(screen.findPreference("dropbox_wifi_only").isEnabled());
        // The assertions follow the click directly, so linking against the local server completes
        // within the click.
        clickRow(screen, "dropbox_link");

        assertTrue(config.isDropboxConnected());
        assertNotNull(new DropboxSession(app).getAccessToken());
        assertEquals("Log out", screen.findPreference("dropbox_link").getTitle());
        assertTrue(screen.findPreference("dropbox_wifi_only").isEnabled());
        // Pausing and resuming the cloud screen makes it read the link state again for its
        // summary.
        cloud.pause().resume();
        assertEquals("Enabled", cloudFragment.findPreference("dropbox").getSummary());
        // The settings screen's cloud summary lists the linked services, and the trailing space is
        // part of the expected text.
        assertEquals("Dropbox ", fragment(Robolectric.buildActivity(SettingsActivity.class).setup().get())
                .findPreference("cloud").getSummary());
    }

    @Test
    public void newRecordingIsUploadedByTheGcmTaskAndMarked() throws Exception {
        link();
        // A short payload that the upload must copy byte for byte.
        byte[] bytes = {'R', 'I', 'F', 'F', 1, 2, 3};
        long id = saveRecording(bytes);
        runTask(next(app));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dropbox, "CallRecorder/" + NAME).toPath()));
        // Dropbox marks an uploaded row with state 1, where the Drive tests expect 2.
        assertEquals(1, new RecordDatabase(app).getRecord(id).getDropboxState());
    }

    @Test
    public void wifiOnlyWaitsForAnUnmeteredNetwork() throws Exception {
        clickRow(link(), "dropbox_wifi_only");
        assertTrue(config.isDropboxWifiOnly());
        long id = saveRecording(new byte[]{1});
        // Robolectric's network is mobile, which is metered.
        assertNull(shadowOf(app).getNextStartedService());

        // Once wifi connects, the pending task starts, carrying its tag and the row id in its
        // extras.
        useWifi();
        Intent task = next(app);
        assertEquals("oneoff_sync_dropbox", task.getStringExtra("gcm_task_tag"));
        assertEquals(id, task.getBundleExtra("gcm_task_extras").getLong("id"));
    }

    @Test
    public void unlinkingClearsTokenAndFlagAndCancelsThePendingTask() throws Exception {
        PreferenceFragmentCompat screen = link();
        // Wifi-only keeps the saved recording's task pending, so the unlink can be seen to cancel
        // it.
        clickRow(screen, "dropbox_wifi_only");
        saveRecording(new byte[]{1});

        clickRow(screen, "dropbox_link");
        assertFalse(config.isDropboxConnected());
        assertNull(new DropboxSession(app).getAccessToken());
        assertEquals("Log in", screen.findPreference("dropbox_link").getTitle());
        assertFalse(screen.findPreference("dropbox_wifi_only").isEnabled());
        useWifi();
        // After unlinking, the wifi broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void uploadErrorLeavesTheRowUnmarked() throws Exception {
        link();
        long id = saveRecording(new byte[]{1});
        // With the server down the upload fails, so the row stays at 0 and no file appears.
        server.stop();
        runTask(next(app));
        assertEquals(0, new RecordDatabase(app).getRecord(id).getDropboxState());
        assertFalse(new File(dropbox, "CallRecorder/" + NAME).exists());
    }

    /** Opens the Dropbox screen directly and links the account. */
    private PreferenceFragmentCompat link() {
        PreferenceFragmentCompat screen = fragment(Robolectric.buildActivity(DropboxPreferencesActivity.class)
                .setup().get());
        clickRow(screen, "dropbox_link");
        return screen;
    }

    /** A finished recording, handed to RecordingSaver as the recording methods do. */
    private long saveRecording(byte[] bytes) throws Exception {
        // The recording path is used directly as a prefix, so it is expected to end with a
        // separator.
        File file = new File(config.getRecordingPath() + NAME);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        RecordingSaver.addRecording(app, "5550101", "In", 1700000000000L, file.getPath());
        // Index 0 is the newest row, which is the one just saved.
        return new RecordDatabase(app).getAllRecords().get(0).getId();
    }

    /**
     * Plays the system's part: starts GCMService with the task's intent, waits for its thread to
     * hand the upload to AsyncTask, then for the upload to end.
     */
    private void runTask(Intent intent) throws Exception {
        GCMService service = Robolectric.buildService(GCMService.class, intent).create().startCommand(0, 1).get();
        // Polls without idling the looper and gives up silently after about five seconds, even if
        // the service has not stopped.
        for (int i = 0; i < 200 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(25);
        }
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this countdown runs only after the queued
        // upload task has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private void useWifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the broadcast to receivers on the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent next(Application app) {
        // Fails the test at once when no service was started, rather than building a service from
        // null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        return intent;
    }

    private static PreferenceFragmentCompat fragment(FragmentActivity activity) {
        // The preference screens place their fragment in content_main_general.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_main_general);
    }
}
