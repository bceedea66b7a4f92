/*
 * Resolves phone numbers against the device contacts provider, giving a display name, a round
 * contact picture as a Drawable, or a round picture as a Bitmap. The name lookup queries the
 * PhoneLookup filter URI directly; both picture methods first turn the number into a contact id
 * through lookupContactId, then open that contact's photo stream, decode it, shrink it and crop it
 * to a circle with CircleDrawable. The values "hidden" and "unknown" act as sentinel numbers and
 * are never sent to the provider. When no match is found, the name falls back to a label and the
 * pictures fall back to the ic_account_circle resource.
 */
package polis.app.callrecorder.data;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;

import java.io.InputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;

public class ContactLookup {

    /**
     * Used for every content resolver query and for loading the placeholder icon; held for the
     * life of this object.
     */
    private Context context;

    /**
     * The vector setting is static AppCompat state, so creating any ContactLookup turns it on for
     * the whole process, not just this instance.
     */
    public ContactLookup(Context context) {
        this.context = context;
        // enable vector drawable compatibility for all invocations of ContactLookup util
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Returns the display name of the first matching phone-book row. A null or "hidden" input
     * gives "hidden". An empty or "unknown" input, no match, or a failed query all give "unknown".
     * For example, null gives "hidden", "" gives "unknown", and a number saved as "Ann" gives
     * "Ann".
     */
    public String lookupContactName(String incomingNumber) {

        // A null number is treated as a withheld caller, so it reaches the final check as "hidden"
        // instead of failing on the isEmpty call below.
        if (incomingNumber == null) {
            incomingNumber = "hidden";
        }

        String name = "unknown";

        // Empty and sentinel values skip the provider query entirely; name then stays "unknown".
        if (!incomingNumber.isEmpty() && !incomingNumber.contentEquals("") && !incomingNumber.contentEquals("hidden") && !incomingNumber.contentEquals("unknown")) {

            // The filter URI takes the number as its last path segment; encoding keeps characters
            // such as '+' or '#' from being read as URI syntax.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));

            Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            // catch this error
            try {

                if (cursor != null) {
                    // Only the first match is used. The result of moveToFirst is not checked, so
                    // the count test is what guards the read.
                    cursor.moveToFirst();
                    if (cursor.getCount() > 0) {
                        name = cursor.getString(0);
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                // Any exception is only logged; name keeps whatever value it had, normally
                // "unknown".
                AppLog.log("Contacts", e.toString());
            }
        }

        // Checked after the lookup so that a withheld caller is labelled "hidden" rather than
        // "unknown".
        if (incomingNumber.contentEquals("hidden")) return incomingNumber;
        return name;

    }

    /**
     * Returns the PhoneLookup _ID of a matching row, or 0 when nothing matches or the query
     * throws. Callers treat any value above zero as a hit.
     */
    private int lookupContactId(String number) {

        // Every non-word character is stripped before the lookup, so "+1 (555) 010" becomes
        // "1555010"; letters, digits and underscores stay.
        String digitsOnlyNumber = Uri.encode(number.replaceAll("[\\W]", ""));
        int id = 0;

        try {
            Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(digitsOnlyNumber)),
                    new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID}, null, null, null);

            if (cursor != null) {
                // Walks all rows, so with several matches the id of the last row read is the one
                // returned.
                while (cursor.moveToNext()) {
                    id = cursor.getInt(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                }

                cursor.close();
            }

        } catch (Exception e) {
            AppLog.log("Contacts", e.toString());
        }

        AppLog.log("Contacts", "phoneContactID = " + String.valueOf(id));

        return id;
    }

    public Drawable getContactDrawable (String incomingNumber) {

        // The placeholder is returned unchanged unless every later step succeeds: permission
        // granted, a non-sentinel number, a contact id above zero, and a photo that decodes.
        Drawable dr = ContextCompat.getDrawable(context, R.drawable.ic_account_circle);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (!incomingNumber.contentEquals("") && !incomingNumber.contentEquals("hidden") && !incomingNumber.contentEquals("unknown")) {

                int contactId = lookupContactId(incomingNumber);

                if (contactId > 0) {
                    try {

                        InputStream input;

                        // From API 14 the three-argument overload can ask for the high-resolution
                        // photo (the true flag); older versions only have the two-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                            input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri, true);

                        }

                        else {

                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                            input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);

                        }

                        Bitmap photoBitmap = null;

                        // The stream is null when the contact has no photo; photoBitmap then stays
                        // null and the placeholder is kept.
                        if (input != null)
                            photoBitmap = BitmapFactory.decodeStream(input);

                        if (input != null)
                            input.close();

                        if (photoBitmap != null) {
                            // The photo is scaled to 65x65 pixels without filtering, cropped to a
                            // circle, and the circular bitmap is wrapped again as the returned
                            // Drawable.
                            photoBitmap = Bitmap.createScaledBitmap(photoBitmap, 65, 65, false);
                            photoBitmap = new CircleDrawable(photoBitmap).getCircleBitmap();
                            dr = new CircleDrawable(photoBitmap);
                        }

                    } catch (Exception e) {
                        // Any exception leaves dr as the placeholder set at the top.
                        AppLog.log("Contacts", e.toString());
                    }
                }
            }
        }

        return dr;

    }

    /**
     * Works like getContactDrawable but returns a 55x55 circular Bitmap. Without the permission,
     * for sentinel numbers, with no contact match, or on an exception, the result is the decoded
     * ic_account_circle resource instead.
     */
    public Bitmap getContactPhoto(String phoneNumber) {

        Bitmap photo = null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (!phoneNumber.contentEquals("") && !phoneNumber.contentEquals("hidden") && !phoneNumber.contentEquals("unknown")) {
                // don't lookup contact phone book if number is invalid
                int contactId = lookupContactId(phoneNumber);
                // if id is > zero -> match found
                if (contactId > 0) {

                    try {

                        InputStream input;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                            input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                                    photoUri, true);

                        } else {
                            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                            input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
                        }

                        if (input != null)
                            photo = BitmapFactory.decodeStream(input);

                        if (input != null)
                            input.close();

                        // photo scaling
                        if (photo != null)
                            photo = Bitmap.createScaledBitmap(photo, 55, 55, false);


                        photo = new CircleDrawable(photo).getCircleBitmap(); // get circled version itself

                    } catch (Exception e) {
                        AppLog.log("Contacts", e.toString());
                        photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_account_circle);
                    }
                }
            }

            // Covers the sentinel and no-match cases, where the try block never ran, and any path
            // that ended with photo still null.
            if (photo == null) {
                photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_account_circle);
            }
        }
        else
            photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_account_circle);

        return photo;
    }

}
