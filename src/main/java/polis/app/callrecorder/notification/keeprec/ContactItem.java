/*
 * Finds contacts' phone numbers whose display name or number matches typed text, for name
 * suggestions. ContactSearch queries the phone rows of the contacts provider and wraps each match
 * in a name and number pair.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One phone number of a contact, as offered in the contact name suggestions.
 */
public class ContactItem {

    /**
     * Looks contacts up in the contacts provider for the suggestion lists.
     */
    public static final ContactSearch contactSearch = new ContactSearch();

    private String name;
    private String number;

    public ContactItem(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return number;
    }

    public static class ContactSearch {

        /**
         * Returns one item per phone number whose contact name (ignoring case) or number contains
         * the text, in the provider's order of names.
         */
        public ArrayList<ContactItem> search(String text, Context context) {
            ArrayList<ContactItem> found = new ArrayList<>();
            // The name check ignores case, but the number check uses the text as typed, so spaces
            // or other characters in a stored number must match too.
            String lowerText = text.toLowerCase(Locale.getDefault());
            Cursor cursor = context.getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // When the query returns no cursor, the result is an empty list.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(0);
                    String number = cursor.getString(1);
                    // A row with a null name can still match by its number, and the other way
                    // round. An empty text matches every row that has a name or a number.
                    if ((name != null && name.toLowerCase(Locale.getDefault()).contains(lowerText))
                            || (number != null && number.contains(text))) {
                        found.add(new ContactItem(name, number));
                    }
                }
                cursor.close();
            }
            return found;
        }
    }
}
