/*
 * Gate shown before the main screen. With a four-character passcode stored, it shows the unlock
 * keypad under a toolbar. Otherwise it opens MainActivity at once and closes itself.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class PasscodeActivity extends AppCompatActivity {

    Config settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        settings = Config.getInstance();
        settings.init(getApplicationContext());

        // Length 4 is the test for an active passcode. PasscodeSettingsFragment sets it to an
        // empty string when the passcode is turned off.
        if(settings.getPasscode().length()==4){
            if(settings.isDarkTheme()){
                setTheme(R.style.AppThemeDark);
            }

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_general);
            Toolbar toolbar = findViewById(R.id.toolbar_general);
            toolbar.setTitle(getString(R.string.app_name));
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

            // Wrap Toolbar onClick
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onNavigationClick(v);
                }
            });

            // PascodeUnlockFragment
            Fragment fragment = new PasscodeUnlockFragment();
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main_general, fragment)
                .commit();
        } else {
            // super.onCreate() must still run on this path, since Android throws if an activity's
            // onCreate returns without calling it.
            super.onCreate(savedInstanceState);
            openMainActivity();
        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above a MainActivity already in the task.
        // finish() then removes this gate so Back cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();

    }
}
