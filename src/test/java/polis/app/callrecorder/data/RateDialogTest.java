/*
 * Robolectric tests of the rate dialog that MainActivity shows once its stored run count is high
 * enough. setUp grants the permissions, sets the run count to 9 in the Config singleton, starts
 * MainActivity, and keeps the activity and the dialog it showed in fields. Each test then works
 * that one dialog through its rating bar and its single button. A rating of 4 opens the store, 3.5
 * turns the dialog into a mail feedback form, and pressing the button without rating resets the
 * count to 0.
 */
package polis.app.callrecorder.data;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    private Config config;
    private Activity main;
    private Dialog dialog;

    /** The tenth start of MainActivity shows the rate dialog. */
    @Before
    public void setUp() {
        // Grants these permissions to the application's shadow up front, so MainActivity starts as
        // if the user had already allowed them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        config = Config.getInstance();
        config.init(RuntimeEnvironment.getApplication());
        // Set to 9, not 10, because starting MainActivity adds one; laterResetsTheRunCount reads
        // 10 right after this setup.
        config.setRunCount(9);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getLatestDialog returns the most recently shown dialog, and the assertion makes every
        // test fail in setup if the dialog did not appear.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * Setting the rating from code is enough for the dialog to react, as the tests show; no click
     * follows.
     */
    private void rate(float stars) {
        ((RatingBar) dialog.findViewById(R.id.rate_dialog_ratingbar)).setRating(stars);
    }

    @Test
    public void fourStarsOpenTheStore() {
        // A rating of 4 sends the user to the store page of this package through ACTION_VIEW and
        // closes the dialog.
        rate(4);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=polis.app.callrecorder"), store.getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fewerStarsTurnIntoFeedbackFormThatNeedsText() {
        // 3.5 is below the 4 that opens the store, so the title and bar are hidden, the text field
        // is shown and the button is relabelled to Submit.
        rate(3.5f);
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_dialog_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.rate_dialog_ratingbar).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_dialog_edit_text_layout).getVisibility());
        Button submit = dialog.findViewById(R.id.rate_dialog_button);
        assertEquals(main.getString(R.string.submit), submit.getText().toString());

        // With the text field still empty, Submit starts nothing and leaves the dialog open.
        submit.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialog.isShowing());

        ((TextView) dialog.findViewById(R.id.rate_dialog_edit_text)).setText("Louder please");
        submit.performClick();
        // The started intent is a wrapper that carries the mail intent in EXTRA_INTENT, which is
        // why the test unwraps it.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the typed text, a blank line, then the rating, e.g. "Louder
        // please\n\nRating: 3.5\n".
        assertTrue(body.startsWith("Louder please\n\nRating: 3.5\n"));
        assertFalse(dialog.isShowing());
        // The form's button no longer resets the run count.
        assertEquals(10, config.getRunCount());
    }

    @Test
    public void laterResetsTheRunCount() {
        assertEquals(10, config.getRunCount());
        // Before any rating the button is the "later" choice: it sets the count to 0, closes the
        // dialog and starts no activity.
        dialog.findViewById(R.id.rate_dialog_button).performClick();
        assertEquals(0, config.getRunCount());
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
