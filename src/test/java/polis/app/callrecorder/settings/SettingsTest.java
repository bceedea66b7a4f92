/*
 * Drives the app's settings screens under Robolectric as a user would. Each test builds an
 * activity, finds its preference fragment, taps rows by key through clickRow and answers the
 * dialogs that appear. It then checks the values read back from the Config singleton and the state
 * of the rows. Dialog answers and preference changes can queue work on the main looper, so each
 * step idles it before asserting. The helper fragment finds the support preference fragment,
 * answer presses a button on the latest support AlertDialog, and chooseMethod does the same work
 * for the framework dialogs of the recording screen.
 */
package polis.app.callrecorder.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.passcode.PasscodeSettingsActivity;
import polis.app.callrecorder.storage.StorageActivity;

import static polis.app.callrecorder.PreferenceRows.clickRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens, and buying premium: each screen is opened and its switches, lists
 * and text fields are used through their rows and dialogs, as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The single Config instance; the tests read back through it what the screens stored.
     */
    private final Config config = Config.getInstance();

    @Test
    public void settingsOpensEachScreenAndThemeSwitchRecreatesItDark() {
        // setup() takes the activity through create, start and resume, so its fragment exists
        // before rows are clicked; the controller is kept because the theme switch replaces the
        // activity it holds.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        // Keys and expected screens are paired by index, so both lists must keep the same order
        // and length.
        List<String> keys = Arrays.asList("recording", "notifications", "player", "recording_filter", "cloud",
                "storage", "passcode_settings");
        List<Class<? extends Activity>> screens = Arrays.asList(RecordingActivity.class, NotificationActivity.class,
                MediaPlayerActivity.class, RecordingFilterActivity.class, CloudSettingsActivity.class,
                StorageActivity.class, PasscodeSettingsActivity.class);
        for (int i = 0; i < keys.size(); i++) {
            clickRow(fragment(settings), keys.get(i));
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // launch its own click caused.
            Intent next = shadowOf(settings).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            // The next screen is built from the captured intent itself, which shows it can be
            // created and shown with what the settings screen sent.
            assertTrue(Robolectric.buildActivity(screens.get(i), next).setup().get().getWindow().getDecorView().isShown());
        }

        clickRow(fragment(settings), "theme");
        // Idling lets the work queued by the theme toggle finish before the stored flag and the
        // new activity are checked.
        ShadowLooper.idleMainLooper();
        assertTrue(config.isDarkTheme());
        // A different activity behind the same controller shows the screen was recreated rather
        // than restyled in place.
        assertNotSame(settings, controller.get());
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar_general);
        // The new toolbar must carry the night primary colour; the background is cast to
        // ColorDrawable, so any other drawable fails with a ClassCastException.
        assertEquals(ContextCompat.getColor(settings, R.color.colorPrimaryNight),
                ((ColorDrawable) toolbar.getBackground()).getColor());
    }

    @Test
    public void fileFormatsFollowRecordingMethod() {
        Activity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        // RecordingActivity holds a framework PreferenceFragment in the general content frame,
        // unlike the support fragments the fragment helper returns, so it is found through
        // getFragmentManager.
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content_main_general);

        // Item 1 of the method list is the media method, which limits the formats to 3GP and MP4;
        // item 0 below is audio, with four formats.
        assertArrayEquals(new CharSequence[]{"3GP", "MP4"}, chooseMethod(fragment, 1));
        assertEquals("media", config.getRecordingMethod());
        // The stored wav is no media format, so the first one is chosen.
        assertEquals("3gp", config.getFileFormat());

        assertArrayEquals(new CharSequence[]{"WAV", "MP3", "M4A", "AMR"}, chooseMethod(fragment, 0));
        assertEquals("audio", config.getRecordingMethod());
        // After media stored 3gp, which is no audio format, returning to audio gives wav, the
        // first audio format, stored in lowercase.
        assertEquals("wav", config.getFileFormat());
    }

    /** Picks the method's item in its list dialog, then returns the formats the format dialog offers. */
    private static CharSequence[] chooseMethod(PreferenceFragment fragment, int item) {
        clickRow(fragment, "recording_method");
        // clickOnItem picks an entry by position; the idle lets the new method reach Config before
        // the format row is opened, since the offered formats depend on it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        clickRow(fragment, "fileFormat");
        AlertDialog formats = ShadowAlertDialog.getLatestAlertDialog();
        // The format dialog is cancelled so no format is chosen; its items are still read from the
        // shadow afterwards.
        formats.cancel();
        return shadowOf(formats).getItems();
    }

    @Test
    public void callDelayRefusesEmptyAndDotAndKeepsDecimal() {
        Activity screen = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content_main_general);
        // Both delay fields get the same three entries in the same order, ending on 1.5, which is
        // what Config must hold afterwards.
        for (String key : new String[]{"in_call_delay", "out_call_delay"}) {
            EditTextPreference delay = (EditTextPreference) fragment.findPreference(key);
            for (String typed : new String[]{"", ".", "1.5"}) {
                clickRow(fragment, key);
                // The text goes into the preference's own EditText before OK is pressed, as typing
                // would.
                delay.getEditText().setText(typed);
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ShadowLooper.idleMainLooper();
                // An empty entry and a lone dot are no numbers, so the stored text becomes 0; 1.5
                // is kept as typed, and the summary always mirrors the stored text.
                assertEquals(typed.equals("1.5") ? "1.5" : "0", delay.getText());
                assertEquals(delay.getText(), delay.getSummary());
            }
        }
        // A delta of 0 demands exactly 1.5, which a float holds exactly.
        assertEquals(1.5f, config.getInCallDelay(), 0f);
        assertEquals(1.5f, config.getOutCallDelay(), 0f);
    }

    @Test
    public void externalPlayerDisablesProximitySensor() {
        Activity screen = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        PreferenceFragmentCompat fragment = fragment(screen);
        clickRow(fragment, "useExternalPlayer");
        assertTrue(config.isUseExternalPlayer());
        // Switching to an external player must disable the proximity row at once, without
        // reopening the screen.
        assertFalse(fragment.findPreference("use_proximity_sensor").isEnabled());

        // Opened again with the external player stored, the proximity switch starts disabled.
        screen = Robolectric.buildActivity(MediaPlayerActivity.class).setup().get();
        fragment = fragment(screen);
        assertFalse(fragment.findPreference("use_proximity_sensor").isEnabled());
        clickRow(fragment, "useExternalPlayer");
        // Turning the external player off enables the proximity row again in the same screen.
        assertTrue(fragment.findPreference("use_proximity_sensor").isEnabled());
    }

    @Test
    public void filterMethodFollowsFilterSwitch() {
        Activity screen = Robolectric.buildActivity(RecordingFilterActivity.class).setup().get();
        // RecordingFilterActivity keeps its preferences in its own container, not the general
        // content frame, so the fragment helper cannot find them.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) ((RecordingFilterActivity) screen)
                .getSupportFragmentManager().findFragmentById(R.id.recording_filter_preference_fragment);
        // The method row starts disabled while filtering is off.
        assertFalse(fragment.findPreference("filtering_method").isEnabled());
        clickRow(fragment, "enable_filter");
        assertTrue(config.isFilteringEnabled());
        assertTrue(fragment.findPreference("filtering_method").isEnabled());
        clickRow(fragment, "filtering_method");
        // Clicking the enabled method row turns the method flag on.
        assertTrue(config.isFilteringMethod());
        clickRow(fragment, "enable_filter");
        // Only the row's enabled state is checked after filtering is turned off, not the method
        // flag.
        assertFalse(fragment.findPreference("filtering_method").isEnabled());
    }

    @Test
    public void keepPromptNeedsPremiumKeyElseOffersIt() {
        Activity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        // The key saveReocrdQuestion is spelled as the preference declares it; changing it only
        // here would make the row lookup fail.
        clickRow(fragment(screen), "saveReocrdQuestion");
        // Without the premium key package the switch stays off and the user is sent to
        // BuyPremiumActivity instead.
        assertFalse(config.isSaveRecordQuestion());
        Intent buy = shadowOf(screen).getNextStartedActivity();
        assertEquals(BuyPremiumActivity.class.getName(), buy.getComponent().getClassName());

        // The premium screen opens the key's store listing.
        Activity premium = Robolectric.buildActivity(BuyPremiumActivity.class, buy).setup().get();
        premium.findViewById(R.id.buy_premium_button).performClick();
        // Only the intent's market URI for the key package is checked, not that any app handles
        // it.
        assertEquals("market://details?id=polis.app.callrecorder.pro",
                shadowOf(premium).getNextStartedActivity().getDataString());

        PackageInfo key = new PackageInfo();
        key.packageName = "polis.app.callrecorder.pro";
        // A package of the key's name in the shadow package manager is all the screen needs to
        // treat premium as present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(key);
        clickRow(fragment(screen), "saveReocrdQuestion");
        assertTrue(config.isSaveRecordQuestion());
        // With the key present no purchase screen starts; the earlier launch was already taken off
        // the queue, so null means none was added.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void recordingNotificationOffAsksThroughRecordingNotifier() {
        Activity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        clickRow(fragment(screen), "recording_notification");
        // Turning the notification off asks first, and answering no keeps it on.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(config.isRecordingNotification());

        clickRow(fragment(screen), "recording_notification");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(config.isRecordingNotification());

        // Turning it back on asks nothing.
        ShadowDialog.reset();
        // The reset clears the record of earlier dialogs, so a null latest dialog proves this
        // click opened none.
        clickRow(fragment(screen), "recording_notification");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(config.isRecordingNotification());
    }

    private static void answer(int button) {
        // The confirmation is a support AlertDialog, so it is found through ShadowDialog, not
        // ShadowAlertDialog as in chooseMethod.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The showing check catches a dismissed dialog left over from an earlier step.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idling lets the button's handler finish before the caller checks Config.
        ShadowLooper.idleMainLooper();
    }

    private static PreferenceFragmentCompat fragment(Activity activity) {
        // Only for screens whose support preference fragment sits in the general content frame; an
        // activity that is no FragmentActivity fails the cast.
        return (PreferenceFragmentCompat) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.content_main_general);
    }
}
