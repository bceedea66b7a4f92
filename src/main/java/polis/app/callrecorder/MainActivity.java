/*
 * Sets up the home screen and tracks launches. It applies the dark theme from Config before
 * inflating, binds the service switch to the stored enabled flag and places RecordingsFragment. It
 * also counts launches to decide when to show the rate dialog. Each time the screen starts it
 * checks permissions and opens the permissions screen while any is missing. The options menu only
 * starts the other screens and expects no result back.
 */
package polis.app.callrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RateDialog;
import polis.app.callrecorder.info.InfoActivity;
import polis.app.callrecorder.passcode.PasscodeSettingsActivity;
import polis.app.callrecorder.permissions.PermissionChecker;
import polis.app.callrecorder.permissions.PermissionsActivity;
import polis.app.callrecorder.recordings.RecordingsFragment;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.storage.StorageActivity;

/**
 * Home screen: the recordings list, the switch that turns call recording on and off, and the
 * menu to the settings, storage, cloud, passcode and info screens. RecordingsFragment starts its
 * selection action mode through this activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The rate dialog shows on the launch that brings the run count to this number. Rating
     * later resets the count, so the dialog comes back after as many launches again.
     */
    private static final int RATE_RUN_COUNT = 10;

    /**
     * Config's shared instance, loaded in onCreate and used by the switch listener afterwards.
     */
    private Config settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate, so the inflated views use it.
        settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar_main);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);

        SwitchCompat serviceSwitch = findViewById(R.id.switch_service_enabled);
        serviceSwitch.setChecked(settings.isServiceEnabled());
        // Each toggle is written straight to Config, so the stored flag follows the switch with no
        // save step.
        serviceSwitch.setOnCheckedChangeListener((button, isChecked) -> settings.setServiceEnabled(isChecked));

        // A recreated activity gets its fragment back from the fragment manager, and is not a new
        // launch for the run count.
        if (savedInstanceState == null) {
            // replace rather than add, so the container holds only this fragment.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_main, new RecordingsFragment())
                    .commit();

            // Example: a stored count of 9 becomes 10 on this launch, equal to RATE_RUN_COUNT, so
            // the dialog shows. At 11 and beyond it does not, until rating resets the count.
            int runCount = settings.getRunCount() + 1;
            settings.setRunCount(runCount);
            if (runCount == RATE_RUN_COUNT) {
                new RateDialog(this).showRateDialog();
            }
        }
    }

    /**
     * Without every permission nothing can be recorded, so the permissions screen opens each time
     * this screen comes back while one is missing.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!PermissionChecker.hasAllPermissions(this)) {
            startActivity(new Intent(this, PermissionsActivity.class));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item opens its screen and returns true to mark the selection handled.
        switch (item.getItemId()) {
            case R.id.main_menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.main_menu_storage:
                startActivity(new Intent(this, StorageActivity.class));
                return true;
            case R.id.main_menu_cloud:
                startActivity(new Intent(this, CloudSettingsActivity.class));
                return true;
            case R.id.main_menu_passcode:
                startActivity(new Intent(this, PasscodeSettingsActivity.class));
                return true;
            case R.id.main_menu_info:
                startActivity(new Intent(this, InfoActivity.class));
                return true;
            default:
                // Other items, such as the home button, fall through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
