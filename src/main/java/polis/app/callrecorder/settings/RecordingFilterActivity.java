/*
 * Shows the recording filter screen. It applies the saved theme before inflating
 * activity_recording_filter, then sets up a toolbar whose up arrow acts as back. The nested
 * RecordingFilterPreferenceFragment loads its switches from XML. It keeps the filtering method
 * switch enabled only while the enable filter switch is checked, syncing once in onCreate and
 * again after each click on the enable switch.
 */
package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class RecordingFilterActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //check for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        // The theme is applied before super.onCreate and setContentView, so the inflated layout
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_filter);

        //set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_filter);
        toolbar.setTitle(getString(R.string.recording_filter));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
    }

    /**
     * The toolbar's up arrow leaves the screen the same way the system back button does.
     */
    private void onNavigationClick(View view) {
        RecordingFilterActivity.this.onBackPressed();
    }

    /**
     * Calls through to super, which passes results on to a fragment of this activity that started
     * the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class RecordingFilterPreferenceFragment extends PreferenceFragmentCompat {
        private Config settings;
        SwitchPreferenceCompat enableFilterPreference;
        SwitchPreferenceCompat filteringMethodPreference;

        /**
         * The filtering method switch is enabled exactly when the enable filter switch is checked;
         * its own checked value is left unchanged.
         */
        private void syncFilteringMethodState() {
            if (enableFilterPreference.isChecked()) {
                filteringMethodPreference.setEnabled(true);
            } else {
                filteringMethodPreference.setEnabled(false);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            settings = Config.getInstance();
            settings.init(getActivity());

            //adds the menu items to the preferance fragment
            addPreferencesFromResource(R.xml.recording_filter_preferances);

            // Both fields must be set before the click listener and the first sync below, which
            // read them.
            enableFilterPreference = (SwitchPreferenceCompat) findPreference("enable_filter");
            filteringMethodPreference = (SwitchPreferenceCompat) findPreference("filtering_method");

            // Reruns the sync from the callback given to enableFilterPreference.setOnPreferenceClickListener and always
            // returns true.
            enableFilterPreference.setOnPreferenceClickListener((preference) -> {
                onEnableFilterChanged(preference);
                return true;
            });

            //keeps the filtering method switch in step with the filter enable switch
            syncFilteringMethodState();
        }

        /**
         * Delegates to the sync so the dependent switch follows the new checked state. For
         * example, unchecking the enable switch greys out the filtering method switch.
         */
        private boolean onEnableFilterChanged(Preference preference) {
            syncFilteringMethodState();
            return true;
        }

        /**
         * Preferences are added in onCreate, so this required callback does nothing.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
    }
}
