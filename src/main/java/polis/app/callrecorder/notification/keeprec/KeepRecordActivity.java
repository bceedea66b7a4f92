/*
 * Hosts the screen that asks whether to keep a call recording, with one KeepRecordFragment per
 * recording id taken from the intent extra call_recording_id. onCreate places the first recording
 * without a back-stack entry. Each later intent that reaches this running activity stacks another
 * fragment, and Back walks that stack before closing the activity.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class KeepRecordActivity extends AppCompatActivity {
    Config settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log("KeepRec", "??? ONCREATE CALLED");
        super.onCreate(savedInstanceState);


        settings = Config.getInstance();
        settings.init(getApplicationContext());
        Intent intent = getIntent();
        // A missing extra gives -1, which is passed on to the fragment unchanged.
        long recordingId = intent.getLongExtra("call_recording_id", -1);

        // Set dark theme
        if (settings.isDarkTheme()) {
            AppLog.log("KeepRec", "Set dark theme");
            setTheme(R.style.PlayerDarkTheme);
        }

        // The theme is chosen before the layout is inflated so the views pick it up.
        setContentView(R.layout.activity_keep_record);

        // A recreated activity gets its fragments and back stack back from the saved state.
        if (savedInstanceState != null) {
            return;
        }

        KeepRecordFragment keepRecordFragment = new KeepRecordFragment(settings, recordingId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Set Animations
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        transaction.replace(R.id.keep_record_main_relative_layout, keepRecordFragment);
        transaction.commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLog.log("KeepRec", "??? onNewIntent CALLED");

        long recordingId = intent.getLongExtra("call_recording_id", -1);
        KeepRecordFragment keepRecordFragment = new KeepRecordFragment(settings, recordingId);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Set Animations
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                R.anim.slide_in_right, R.anim.slide_out_left);

        transaction.replace(R.id.keep_record_main_relative_layout, keepRecordFragment);

        // Add current fragment to backstack
        transaction.addToBackStack(String.valueOf(recordingId));

        super.onPostResume();
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // Example: onCreate shows recording A, then onNewIntent shows B with one back-stack entry.
        // Back pops to A, and a second Back finds zero entries and lets the activity close.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

}
