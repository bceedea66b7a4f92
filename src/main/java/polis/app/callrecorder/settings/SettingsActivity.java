package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.app.g;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class SettingsActivity extends e {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //checks for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        g.a(true);
        setContentView(R.layout.activity_general);

        //set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));
        a(toolbar);
        h().a(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        //insert the preference fragment
        f()
                .a()
                .a(R.id.content_main_general, new SettingsPreferenceFragment())
                .b();
    }

    private void onNavigationClick(View view) {
        SettingsActivity.this.onBackPressed();
    }


    public static class SettingsPreferenceFragment extends android.support.v7.preference.g {

        Config settings;
        Preference recordingFilterPreference;
        Preference cloudPreference;

        /**
         * An empty string clears the filter summary. With both services connected the cloud
         * summary is the dropbox string, a space, then the google_drive string. With only Dropbox
         * it keeps a trailing space.
         */
        private void refreshSummaries() {
            if (settings.isFilteringEnabled()) {
                recordingFilterPreference.e(R.string.enabled);
            } else {
                recordingFilterPreference.a("");
            }
            //update the connections list
            String connections = "";
            if (settings.isDropboxConnected()) {
                connections += a(R.string.dropbox) + " ";
            }
            if (settings.isGoogleDriveConnected()) {
                connections += a(R.string.google_drive);
            }
            cloudPreference.a(connections);
        }

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);

            //adds the menu items to the preferance fragment
            e(R.xml.settings_preferances);

            settings = Config.getInstance();
            // Config must be initialised before refreshSummaries reads it. The preference lookups
            // also have to come before that call.
            settings.init(l());

            //sets up listeners for the elements
            SwitchPreferenceCompat themePreference = (SwitchPreferenceCompat) a("theme");
            themePreference.a((preference, newValue) -> {
                return onThemeChanged(preference, newValue);
            });
            recordingFilterPreference = a("recording_filter");

            cloudPreference = a("cloud");

            refreshSummaries();
        }

        private boolean onThemeChanged(Preference preference, Object newValue) {
            // The cast requires newValue to be a Boolean. Either value recreates the activity, so
            // onCreate reapplies the theme from Config.
            boolean darkTheme = (boolean) newValue;
            if (darkTheme) {
                n().recreate();
            } else {
                n().recreate();
            }
            return true;
        }

        @Override
        public void w() {
            super.w();
            // Summaries are rebuilt here as well as at setup, so connection and filter changes
            // show again.
            refreshSummaries();
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {}
    }
}
