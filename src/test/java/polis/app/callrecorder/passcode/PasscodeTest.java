/*
 * Robolectric tests of the passcode gate PasscodeActivity and of PasscodeSettingsActivity, both
 * sharing the passcode state in the Config singleton. launch checks that the manifest's launcher
 * resolves to the gate and starts it with that intent. type presses keypad buttons one digit at a
 * time, and each four digits make a complete entry, so "12344321" is an entry followed by a
 * re-entry. The settings activity swaps between PasscodeSettingsFragment and a keypad in
 * content_main_general, which clickPreference and content reach. An empty passcode means the gate
 * opens MainActivity at once, and a miss counter deletes the recording folder on the tenth miss
 * when deletion is turned on.
 */
package polis.app.callrecorder.passcode;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.service.RecordingSaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Indexed by digit value, so KEYS[7] is button_passcode7.
     */
    private static final int[] KEYS = {R.id.button_passcode0, R.id.button_passcode1, R.id.button_passcode2,
            R.id.button_passcode3, R.id.button_passcode4, R.id.button_passcode5, R.id.button_passcode6,
            R.id.button_passcode7, R.id.button_passcode8, R.id.button_passcode9};

    private Config config;

    @Before
    public void setUp() {
        // Config is a singleton, so every test initialises it again with the current application
        // before reading or setting the passcode.
        config = Config.getInstance();
        config.init(RuntimeEnvironment.getApplication());
    }

    /** Starts the manifest's launcher activity. */
    private static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Fails the test if some activity other than the gate is the launcher.
        assertEquals(PasscodeActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
        return Robolectric.buildActivity(PasscodeActivity.class, launcher).setup().get();
    }

    private static Activity settings() {
        return Robolectric.buildActivity(PasscodeSettingsActivity.class).setup().get();
    }

    /** Presses keypad digits, e.g. "1234". */
    private static void type(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            // Subtracting '0' maps the character '7' to index 7; a non-digit character would fall
            // outside the array.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
        // Running the looper after the last digit lets posted work finish, such as a header change
        // or the switch back to the settings fragment.
        ShadowLooper.idleMainLooper();
    }

    private static void press(Activity activity, int key) {
        activity.findViewById(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertHeader(Activity activity, int text) {
        assertEquals(activity.getString(text),
                ((TextView) activity.findViewById(R.id.text_enter_passcode)).getText().toString());
    }

    private static Fragment content(Activity activity) {
        return ((PasscodeSettingsActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general);
    }

    private static void clickPreference(Activity activity, String key) {
        ((PreferenceFragmentCompat) content(activity)).findPreference(key).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean opensMain(Activity activity) {
        // This takes the next started intent off the shadow, so a second call checks a later
        // start, not the same one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
    }

    @Test
    public void withoutPasscodeLauncherOpensMain() {
        Activity gate = launch();
        assertTrue(opensMain(gate));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void setPasscodeThenLauncherAsksForIt() {
        Activity settings = settings();
        // With no passcode, checking the status preference opens the keypad; a matching entry and
        // re-entry store the code and bring back the settings fragment.
        clickPreference(settings, "passcode_status");
        type(settings, "1234");
        assertHeader(settings, R.string.reenter_passcode);
        type(settings, "1234");
        assertEquals("1234", config.getPasscode());
        assertTrue(content(settings) instanceof PasscodeSettingsFragment);

        Activity gate = launch();
        type(gate, "1111");
        // A wrong code shows a toast and the gate neither opens MainActivity nor finishes.
        assertEquals(gate.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertFalse(opensMain(gate) || gate.isFinishing());
        type(gate, "1234");
        assertTrue(opensMain(gate));
        assertTrue(gate.isFinishing());
    }

    @Test
    public void newRecordingNotificationOpensTheGate() throws Exception {
        config.setPasscode("4826");
        Application app = RuntimeEnvironment.getApplication();
        // Posts the new-recording notification with id 3; sending its content intent records the
        // start on the application's shadow.
        RecordingSaver.addRecording(app, "5550100", "In", System.currentTimeMillis(), "rec.wav");
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), opened.getComponent().getClassName());
        Activity gate = Robolectric.buildActivity(PasscodeActivity.class, opened).setup().get();
        // The gate shows its keypad and waits instead of moving on to MainActivity.
        assertNotNull(gate.findViewById(KEYS[0]));
        assertFalse(opensMain(gate) || gate.isFinishing());
    }

    @Test
    public void changeAsksOldCodeThenNewTwice() {
        config.setPasscode("1234");
        Activity settings = settings();
        // Changing asks for the old code, then the new one, then the new one again.
        clickPreference(settings, "passcode_change");
        assertHeader(settings, R.string.enter_old_passcode);
        type(settings, "1234");
        assertHeader(settings, R.string.enter_new_passcode);
        type(settings, "5678");
        assertHeader(settings, R.string.reenter_new_passcode);
        type(settings, "5678");
        assertEquals("5678", config.getPasscode());
        assertTrue(content(settings) instanceof PasscodeSettingsFragment);
    }

    @Test
    public void tenthMissDeletesRecordingFolderWhenChosen() throws Exception {
        config.setPasscode("1234");
        // Turns on deletion after repeated misses; this settings activity is created only for that
        // click.
        clickPreference(settings(), "passcode_delete");
        File folder = new File(config.getRecordingPath());
        folder.mkdirs();
        assertTrue(new File(folder, "rec.wav").createNewFile());

        Activity gate = launch();
        // Nine wrong entries leave the folder in place; the tenth deletes it together with the
        // file inside.
        type(gate, "1111".repeat(9));
        assertTrue(folder.exists());
        type(gate, "1111");
        assertFalse(folder.exists());
    }

    @Test
    public void missesCountOnlyWithDeleteOnAndTheRightCodeResetsThem() {
        config.setPasscode("1234");
        new File(config.getRecordingPath()).mkdirs();
        Activity gate = launch();
        // With deletion off, ten misses delete nothing and the count stays at 0.
        type(gate, "1111".repeat(10));
        assertTrue(new File(config.getRecordingPath()).exists());
        assertEquals(0, config.getPasscodeDeleteCount());

        // The gate from before is reused after deletion is turned on: one miss makes the count 1
        // and the right code sets it back to 0.
        clickPreference(settings(), "passcode_delete");
        type(gate, "1111");
        assertEquals(1, config.getPasscodeDeleteCount());
        type(gate, "1234");
        assertEquals(0, config.getPasscodeDeleteCount());
    }

    @Test
    public void entryMismatchStartsOverAndCloseOrUncheckRemovesPasscode() {
        config.setPasscode("1234");
        Activity settings = settings();
        // Unchecking the status while a passcode is set removes it and disables the change
        // preference.
        clickPreference(settings, "passcode_status");
        assertEquals("", config.getPasscode());
        assertFalse(((PreferenceFragmentCompat) content(settings)).findPreference("passcode_change").isEnabled());

        clickPreference(settings, "passcode_status");
        // The entry 1234 and re-entry 4321 differ, so a toast is shown and the keypad goes back to
        // the first entry.
        type(settings, "12344321");
        assertEquals(settings.getString(R.string.passcode_did_not_match), ShadowToast.getTextOfLatestToast());
        assertHeader(settings, R.string.enter_passcode);
        type(settings, "4321");
        assertHeader(settings, R.string.reenter_passcode);
        // Exit during re-entry stores nothing and returns to the settings fragment.
        press(settings, R.id.button_passcode_exit);
        assertEquals("", config.getPasscode());
        assertTrue(content(settings) instanceof PasscodeSettingsFragment);
    }

    @Test
    public void changeKeepsOldCodeOnWrongEntryOrMismatch() {
        config.setPasscode("1234");
        Activity settings = settings();
        clickPreference(settings, "passcode_change");
        // A wrong old code keeps asking for the old code.
        type(settings, "9999");
        assertHeader(settings, R.string.enter_old_passcode);
        // The old code 1234 is right, then the new 5678 and the re-entry 8765 differ, so the
        // keypad asks for a new code again and 1234 is kept.
        type(settings, "123456788765");
        assertHeader(settings, R.string.enter_new_passcode);
        assertEquals("1234", config.getPasscode());
        // Backspace takes back the last digit.
        type(settings, "567");
        press(settings, R.id.button_passcode_del);
        // After "567" and one delete the buffer holds "56"; "78" completes the new code 5678 and
        // the last four digits re-enter it.
        type(settings, "785678");
        assertEquals("5678", config.getPasscode());
    }
}
