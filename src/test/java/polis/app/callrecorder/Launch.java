/*
 * Starts the app's launcher activity under Robolectric and follows each activity it starts until
 * MainActivity appears, then prints the toolbar title and the visible text of each recording row.
 * start turns an intent's component into a class and runs it through the full activity lifecycle,
 * and collect walks a row's view tree depth first. If an activity starts nothing, the test prints
 * which activity is waiting for input and ends without failing.
 */
package polis.app.callrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the app in Robolectric as Android does, from the manifest's
 * launcher activity through the passcode gate to MainActivity, and prints the recordings screen.
 * Run with: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // The permissions a user grants on the permissions screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher activity is resolved through the package manager, so the entry point comes
        // from the manifest rather than from a class named in the test.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Intent intent = launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity activity = start(intent);
        // Nothing is clicked, so only the activities started during the previous activity's setup
        // are followed.
        while (!(activity instanceof MainActivity)) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println(activity.getClass().getSimpleName() + " is waiting for input");
                return;
            }
            activity = start(next);
        }
        // Runs work posted to the main thread during setup before any views are read.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_main);
        System.out.println("== " + toolbar.getTitle() + " ==");
        RecyclerView list = activity.findViewById(R.id.recordList);
        // RecyclerView creates child views only when it is laid out, and the 100000 pixel height
        // lets far more rows be bound than would fit on a screen.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            System.out.println(String.join(" | ", texts));
        }
        // This count can exceed the number of rows printed when not all of them fit the layout
        // height.
        System.out.println(list.getAdapter().getItemCount() + " recordings");
    }

    private static Activity start(Intent intent) {
        Class<? extends Activity> type;
        try {
            // The activity is built from its class name, with the intent as Android would deliver
            // it.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void collect(View view, List<String> texts) {
        // Views that are hidden or gone are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with text is treated as a leaf; empty text views and other views that are not
        // groups add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
