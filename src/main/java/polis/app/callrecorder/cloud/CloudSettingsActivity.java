/*
 * Shows the cloud settings screen. The activity applies the dark theme when Config asks for it,
 * sets up a toolbar whose up arrow acts as Back, and hosts a preference fragment. The fragment's
 * Dropbox and Google Drive entries open their own settings screens when Config.isPointEnabled() is
 * true, and the premium purchase screen otherwise. Their summaries show which of the two services
 * is connected, and they are refreshed each time the screen resumes.
 */
package polis.app.callrecorder.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.data.Config;

public class CloudSettingsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // The theme has to be set before super.onCreate and setContentView, so that the inflated
        // views pick it up.
        if (settings.isDarkTheme()) {
            this.setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_general);
        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.cloud));
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow does exactly what the Back button does.
        toolbar.setNavigationOnClickListener(this::goBack);

        // The framework fragment manager is used because CloudPreferenceFragment extends
        // android.preference.PreferenceFragment rather than the support fragment class; replace
        // leaves only this fragment in the content container.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main_general, new CloudPreferenceFragment())
                .commit();
    }

    private void goBack(View view) {
        onBackPressed();
    }

    public static class CloudPreferenceFragment extends PreferenceFragment {
        Preference dropboxPref;
        Preference drivePref;
        Config settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // The keys "dropbox" and "google_drive" looked up below must exist in this XML:
            // findPreference returns null for an unknown key, and setting the listener would then
            // throw.
            addPreferencesFromResource(R.xml.cloud_preferances);

            settings = Config.getInstance();
            settings.init(getActivity());

            dropboxPref = getPreferenceScreen().findPreference("dropbox");
            dropboxPref.setOnPreferenceClickListener(this::onDropboxClicked);

            drivePref = getPreferenceScreen().findPreference("google_drive");
            drivePref.setOnPreferenceClickListener(this::onGoogleDriveClicked);

            updateSummaries();
        }

        /**
         * Both entries follow the same gate: when isPointEnabled is false, the purchase screen
         * opens instead of the service's settings. Returning true marks the click as handled.
         */
        private boolean onDropboxClicked(Preference preference) {
            if (settings.isPointEnabled()) {
                getActivity().startActivity(new Intent(getActivity(), DropboxPreferencesActivity.class));
            } else {
                openBuyPremium();
            }
            return true;
        }

        private boolean onGoogleDriveClicked(Preference preference) {
            if (settings.isPointEnabled()){
                getActivity().startActivity(new Intent(getActivity(),GoogleDrivePreferencesActivity.class));
            } else {
                openBuyPremium();
            }
            return true;
        }

        /**
         * Summaries are rebuilt on every resume, so a connection made or removed in the Dropbox or
         * Drive screen shows up once the user comes back here.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateSummaries();
        }

        private void updateSummaries() {
            if (settings.isDropboxConnected()){
                dropboxPref.setSummary(getString(R.string.enabled));
            } else {
                // When the service is not connected, the summary is set to an empty string rather
                // than being left unchanged.
                dropboxPref.setSummary("");
            }
            if (settings.isGoogleDriveConnected()){
                drivePref.setSummary(getString(R.string.enabled));
            } else {
                drivePref.setSummary("");
            }
        }

        private void openBuyPremium() {
            Intent intent = new Intent(getActivity(), BuyPremiumActivity.class);
            getActivity().startActivity(intent);
        }
    }

    /**
     * This only forwards to the superclass; no request code is handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent o) {
        super.onActivityResult(requestCode, resultCode, o);
    }
}
