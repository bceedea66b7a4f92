/*
 * Shows the main settings screen. The activity applies the saved theme, enables vector drawables
 * from resources, sets up a toolbar whose up arrow acts as back, and hosts
 * SettingsPreferenceFragment. The fragment rebuilds the recording filter and cloud summaries from
 * Config when it is created and again on each onResume, so values changed on other screens show
 * after returning. Changing the theme switch recreates the activity so that onCreate applies the
 * matching style.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //checks for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        // setTheme has to precede super.onCreate and the layout inflation so that the dark style
        // takes effect.
        super.onCreate(savedInstanceState);
        // Turned on before setContentView so that vector drawables referenced by the inflated
        // layout can be loaded through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_general);

        //set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        //insert the preference fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main_general, new SettingsPreferenceFragment())
                .commit();
    }

    private void onNavigationClick(View view) {
        SettingsActivity.this.onBackPressed();
    }


    public static class SettingsPreferenceFragment extends android.support.v7.preference.PreferenceFragmentCompat {

        Config settings;
        Preference recordingFilterPreference;
        Preference cloudPreference;

        /**
         * The filter row shows the enabled text only while filtering is on and is blank otherwise.
         */
        private void refreshSummaries() {
            if (settings.isFilteringEnabled()) {
                recordingFilterPreference.setSummary(R.string.enabled);
            } else {
                recordingFilterPreference.setSummary("");
            }
            //update the connections list
            String connections = "";
            if (settings.isDropboxConnected()) {
                connections += getString(R.string.dropbox) + " ";
            }
            if (settings.isGoogleDriveConnected()) {
                connections += getString(R.string.google_drive);
            }
            cloudPreference.setSummary(connections);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //adds the menu items to the preferance fragment
            addPreferencesFromResource(R.xml.settings_preferances);

            // Config is initialised here, before refreshSummaries reads it at the end of onCreate.
            settings = Config.getInstance();
            settings.init(getContext());

            //sets up listeners for the elements
            SwitchPreferenceCompat themePreference = (SwitchPreferenceCompat) findPreference("theme");
            themePreference.setOnPreferenceChangeListener((preference, newValue) -> {
                return onThemeChanged(preference, newValue);
            });
            // Both preferences must be found before refreshSummaries, which sets their summaries.
            recordingFilterPreference = findPreference("recording_filter");

            cloudPreference = findPreference("cloud");

            refreshSummaries();
        }

        private boolean onThemeChanged(Preference preference, Object newValue) {
            // The switch delivers a Boolean, unboxed here. recreate makes the activity run
            // onCreate again, where isDarkTheme chooses the style.
            boolean darkTheme = (boolean) newValue;
            if (darkTheme) {
                getActivity().recreate();
            } else {
                getActivity().recreate();
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshSummaries();
        }

        /**
         * Preferences are added in onCreate, so this required callback stays empty.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
    }
}
