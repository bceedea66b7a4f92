/*
 * Checks and handles the seven runtime permissions the recorder needs: audio recording, external
 * storage writing, phone state, contacts, internet, network state and audio settings.
 * getMissingPermissions lists the ones not yet granted, for building a request, and
 * hasAllPermissions gives a yes or no answer for the same set. handleResult processes the
 * request's outcome and acts only when the wrapped context is a PermissionsActivity. If every
 * permission was granted, it finishes that activity with RESULT_OK; otherwise it opens a web page
 * and finishes the activity without setting a result.
 */
package polis.app.callrecorder.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionChecker {

    /**
     * May be any context, but finishing the screen and opening the help page happen only when it
     * is a PermissionsActivity.
     */
    private Context context;

    public PermissionChecker(Context c) {
        context = c;
    }

    /**
     * For any other context this does nothing.
     */
    private void finishWithResult() {
        if (context instanceof PermissionsActivity) {

            ((PermissionsActivity)context).setResult(Activity.RESULT_OK);
            ((PermissionsActivity)context).finish();
        }
    }

    /**
     * Returns the missing permissions in a fixed order; the list is empty when all seven are
     * granted.
     */
    public ArrayList<String> getMissingPermissions() {

        ArrayList<String> missingPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_CONTACTS);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.INTERNET);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
        }
        return missingPermissions;
    }

    /**
     * requestCode is not read. grantResults is indexed by the length of permissions, so it must be
     * at least as long. With empty arrays the loop never runs and the result counts as granted.
     */
    public void handleResult(int requestCode, String permissions[], int[] grantResults) {
        boolean granted = true;
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        // Any single denial sends the user to a web page and finishes the activity without
        // RESULT_OK.
        if (granted) {
            finishWithResult();
        } else if (context instanceof PermissionsActivity) {
                Intent httpIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://app.example/call-recorder-permissions/"));
                context.startActivity(httpIntent);

                ((PermissionsActivity)context).finish();
        }
    }

    /**
     * Checks the same seven permissions as getMissingPermissions, so the two lists must be changed
     * together; returns the same answer as getMissingPermissions().isEmpty().
     */
    public static boolean hasAllPermissions(Context c) {
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(c, Manifest.permission.MODIFY_AUDIO_SETTINGS)
                    != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }
}
