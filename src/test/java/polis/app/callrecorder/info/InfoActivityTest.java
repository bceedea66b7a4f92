/*
 * Robolectric tests of the preference list InfoActivity shows, found through the
 * PreferenceFragment in content_main_general. Without debug logging, the list has only the about
 * entry with the app version. Once the "CallRecorder" tag is loggable at DEBUG, AppLog.debug
 * writes call_recorder.log to external storage and the list grows to four rows. The third row
 * mails the log after adding device and app details to it, and the fourth deletes the file.
 */
package polis.app.callrecorder.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    private static PreferenceFragment fragment(InfoActivity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main_general);
    }

    @Test
    public void showsAppVersionAndNoLogEntriesWithoutDebugLogging() {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        PreferenceScreen screen = fragment(activity).getPreferenceScreen();
        assertEquals("1.0", screen.findPreference("about").getSummary());
        // One preference, because the log entries are left out while debug logging is off.
        assertEquals(1, screen.getPreferenceCount());
    }

    @Test
    public void withDebugLoggingSendsLogByEmailAndClearsIt() throws Exception {
        // Makes Log.isLoggable report true for this tag at DEBUG; the next line's AppLog.debug
        // then creates the log file.
        ShadowLog.setLoggable("CallRecorder", Log.DEBUG);
        File log = new File(Environment.getExternalStorageDirectory(), "call_recorder.log");
        AppLog.debug("Test", "first line");
        assertTrue(log.exists());

        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView list = fragment(activity).getView().findViewById(android.R.id.list);
        // Four rows with debug logging on, against one in the test above.
        assertEquals(4, list.getCount());
        assertEquals("Send LOG to developer", fragment(activity).getPreferenceScreen().getPreference(2).getTitle());
        // Positions are counted from 0, so 2 is the third row, the one titled "Send LOG to
        // developer".
        list.performItemClick(null, 2, 0);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The mail attaches the file itself, which by then starts with the "tag: message" line and
        // has the app version and package details added after it.
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.startsWith("Test: first line\n"));
        assertTrue(text.contains("App version: 1.0\n"));
        assertTrue(text.contains("REC: Name: polis.app.callrecorder"));

        // Position 3, the fourth row, deletes the log file.
        list.performItemClick(null, 3, 0);
        assertFalse(log.exists());
    }
}
