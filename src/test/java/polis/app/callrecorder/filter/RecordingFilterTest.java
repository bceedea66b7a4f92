/*
 * Robolectric tests of RecordingFilterActivity that go through its menu, add dialog and list, then
 * check the rows in RecordDatabase. The type helper opens the add-number dialog from the menu,
 * fills its text field, presses the positive button and runs the main looper. The list helper
 * takes the RecyclerView that is the root view of the activity's filter fragment. Rows appear only
 * after an explicit measure and layout, so the tests lay the list out before reading row views.
 * One test installs KeepRecordTest.Contacts so that one number resolves to a contact name.
 */
package polis.app.callrecorder.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.notification.keeprec.KeepRecordTest;
import polis.app.callrecorder.settings.RecordingFilterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The number filter list on a fresh install: numbers typed in or picked from contacts are stored
 * once, and a tap on a row asks before deleting it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingFilterTest {

    @Test
    public void typedNumberIsAddedOnceAndTapAsksThenDeletes() {
        // A fresh activity has an empty database, so the item counts below start from zero.
        Activity screen = Robolectric.buildActivity(RecordingFilterActivity.class).setup().get();
        // The same number twice with an empty entry between them ends in one row, so both the
        // empty entry and the duplicate are dropped.
        type(screen, "5550100");
        type(screen, "");
        type(screen, "5550100");
        RecyclerView list = list(screen);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("5550100", new RecordDatabase(screen).getAllFilters().get(0).getNumber());

        // RecyclerView creates child views only during layout; the 1080 by 2000 box gives room for
        // the rows the test reads.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // With no contacts provider registered, the name field shows the number itself.
        assertEquals("5550100", ((TextView) list.getChildAt(0).findViewById(R.id.filter_item_contact_name)).getText());
        list.getChildAt(0).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The positive button confirms the delete; idling the main looper runs the posted work
        // before the adapter and database are checked.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(new RecordDatabase(screen).getAllFilters().isEmpty());
    }

    @Test
    public void rowOfANumberWithoutContactShowsNoOtherNumber() {
        // In this provider 5550101 belongs to Ann and every other number has no contact.
        Robolectric.setupContentProvider(KeepRecordTest.Contacts.class, ContactsContract.AUTHORITY);
        Activity screen = Robolectric.buildActivity(RecordingFilterActivity.class).setup().get();
        RecyclerView list = list(screen);
        type(screen, "5550101");
        type(screen, "5550177");
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // A number with a contact shows the name in the first field and the number in the second.
        assertEquals("Ann", ((TextView) list.getChildAt(0).findViewById(R.id.filter_item_contact_name)).getText());
        assertEquals("5550101", ((TextView) list.getChildAt(0).findViewById(R.id.filter_item_phone_number)).getText());
        // Ann's row is deleted and its view bound again to a number that no contact has.
        list.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the delete, 5550177 becomes row 0 and this new number becomes row 1.
        type(screen, "5550188");
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        assertEquals("5550188", ((TextView) list.getChildAt(1).findViewById(R.id.filter_item_contact_name)).getText());
        // The empty second field shows that the "5550101" left over from Ann's binding was
        // cleared, not kept.
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.filter_item_phone_number)).getText().toString());
    }

    @Test
    public void contactNumberIsAddedFromPicker() {
        Activity screen = Robolectric.buildActivity(RecordingFilterActivity.class).setup().get();
        // The add-contact menu item starts a pick activity for a result, which the shadow records
        // instead of launching.
        shadowOf(screen).clickMenuItem(R.id.menu_add_contact);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // The content URI of phone row 7, returned below as the picked contact.
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // Any query on that URI gets this stub: moveToFirst succeeds, every column maps to index 0
        // and reads "5550199", and close does nothing so the activity can close it.
        shadowOf(screen.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return "5550199"; }
            @Override public void close() { }
        });
        // Delivers RESULT_OK with the picked URI, as the contact picker would; the activity reads
        // the number from the cursor and stores it as a filter.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals("5550199", new RecordDatabase(screen).getAllFilters().get(0).getNumber());
    }

    private static RecyclerView list(Activity screen) {
        // The cast holds only because the fragment's root view is the RecyclerView itself.
        return (RecyclerView) ((RecordingFilterActivity) screen).getSupportFragmentManager()
                .findFragmentById(R.id.recording_filter_fragment).getView();
    }

    /** Types the number into the add dialog opened from the menu and presses Add. */
    private static void type(Activity screen, String number) {
        // The add dialog has no id of its own, so getLatestDialog fetches it; its text field is
        // the first child of the view with id custom.
        shadowOf(screen).clickMenuItem(R.id.menu_add_number);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(number);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted adapter updates so that the next call or assertion sees the new row.
        ShadowLooper.idleMainLooper();
    }
}
