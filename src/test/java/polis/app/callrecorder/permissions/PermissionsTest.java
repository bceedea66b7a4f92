/*
 * Checks the permission screen under Robolectric. Each test grants a base set of permissions
 * through the shared ShadowApplication, opens PermissionsActivity and presses OK. It then plays
 * the system's answer by calling onRequestPermissionsResult with the request code the shadow
 * recorded. A full grant must finish with RESULT_OK, a single denial must open a help page and
 * finish without RESULT_OK, and an already complete set must request nothing.
 */
package polis.app.callrecorder.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import polis.app.callrecorder.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    /**
     * The three permissions that openAndPressOk leaves ungranted, in the order the screen is
     * expected to request them; assertArrayEquals makes that order part of the check.
     */
    private static final String[] MISSING = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS};

    /**
     * Built for each test instance from the runner's fresh application, so grants made in one test
     * do not carry over to the next.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Grants all but MISSING, opens the screen and presses its OK button. */
    private PermissionsActivity openAndPressOk() {
        // Only these four are granted here, so unless a test grants MISSING first, exactly MISSING
        // is left for the screen to ask for.
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        activity.findViewById(R.id.permissions_button_ok).performClick();
        return activity;
    }

    @Test
    public void asksForMissingAndFinishesOkWhenGranted() {
        PermissionsActivity activity = openAndPressOk();
        // Robolectric records the requestPermissions call instead of showing a dialog; its
        // requestCode is passed back below so the activity can match the answer to its own
        // request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(MISSING, request.requestedPermissions);

        // Granting in the shadow as well as passing GRANTED keeps any later permission check by
        // the activity consistent with the result array.
        app.grantPermissions(MISSING);
        activity.onRequestPermissionsResult(request.requestCode, MISSING, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Only the request itself was started, no help page.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void refusedPermissionOpensHelpPage() {
        PermissionsActivity activity = openAndPressOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Only the middle entry is denied, and the shadow still lacks all three, so a single
        // refusal is enough to take the help path.
        activity.onRequestPermissionsResult(request.requestCode, MISSING, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse("http://app.example/call-recorder-permissions/"), help.getData());
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void nothingIsRequestedWhenAllAreGranted() {
        app.grantPermissions(MISSING);
        PermissionsActivity activity = openAndPressOk();
        // Null means requestPermissions was never called.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(PermissionChecker.hasAllPermissions(activity));
        assertTrue(activity.permissionChecker.getMissingPermissions().isEmpty());
    }
}
