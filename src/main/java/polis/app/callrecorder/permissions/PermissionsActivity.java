/*
 * Hosts the permissions explanation screen: a toolbar with an up arrow that acts as back, and a
 * fragment whose OK button requests whatever permissions are still missing. The activity owns a
 * PermissionChecker, which the fragment reaches through getActivity() to build the request. The
 * system's answer comes back to onRequestPermissionsResult, which hands it to the checker to
 * finish this activity.
 */
package polis.app.callrecorder.permissions;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class PermissionsActivity extends AppCompatActivity {
    public PermissionChecker permissionChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Config is initialised before its theme flag is read, and setTheme has to come before
        // super.onCreate to take effect.
        Config config = Config.getInstance();
        config.init(getApplicationContext());

        if (config.isDarkTheme()) {
            AppLog.log("PermissionsActivity", "Set dark theme");
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        // Built with this activity so that handleResult can finish it. The field is public because
        // the nested fragment reads it.
        permissionChecker = new PermissionChecker(this);

        setContentView(R.layout.activity_general);
        final Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.permissions));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        PermissionsFragment newFragment = new PermissionsFragment();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.content_main_general, newFragment).commit();
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every request result goes to the checker, whatever its request code.
        permissionChecker.handleResult(requestCode, permissions, grantResults);
    }

    public static class PermissionsFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater,
                      ViewGroup container,
                      Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.fragment_permissions, container, false);
            root.findViewById(R.id.permissions_button_ok).setOnClickListener(v -> requestMissingPermissions(v));
            return root;
        }

        private void requestMissingPermissions(View v) {
            // Nothing is requested when all permissions are already granted. The missing list is
            // computed twice, once for its contents and once for the array size, and the request
            // uses code 80, which handleResult does not check.
            if (!PermissionChecker.hasAllPermissions(getContext())) {
                ActivityCompat.requestPermissions(getActivity(), ((PermissionsActivity)getActivity()).permissionChecker.getMissingPermissions().toArray(
                        new String[((PermissionsActivity)getActivity()).permissionChecker.getMissingPermissions().size()]), 80);
            }
        }
    }
}
