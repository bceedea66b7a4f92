package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.e;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.g;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

/**
 * Does not add a preference fragment itself. Only the theme and toolbar are set up here.
 */
public class RecordingFilterActivity extends e {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //check for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_filter);

        //set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_filter);
        toolbar.setTitle(getString(R.string.recording_filter));
        a(toolbar);
        h().a(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
    }

    private void onNavigationClick(View view) {
        RecordingFilterActivity.this.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class RecordingFilterPreferenceFragment extends g {
        private Config settings;
        SwitchPreferenceCompat enableFilterPreference;
        SwitchPreferenceCompat filteringMethodPreference;

        /**
         * The filtering method switch follows the enable switch, getting true when it is on and
         * false when it is off.
         */
        private void syncFilteringMethodState() {
            if (enableFilterPreference.b()) {
                filteringMethodPreference.a(true);
            } else {
                filteringMethodPreference.a(false);
            }
        }

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);

            settings = Config.getInstance();
            settings.init(n());

            //adds the menu items to the preferance fragment
            e(R.xml.recording_filter_preferances);

            // Both switches must be found before syncFilteringMethodState runs, as it reads and
            // writes them.
            enableFilterPreference = (SwitchPreferenceCompat) a("enable_filter");
            filteringMethodPreference = (SwitchPreferenceCompat) a("filtering_method");

            // Reruns the sync from the callback given to enableFilterPreference.a and always
            // returns true.
            enableFilterPreference.a((preference) -> {
                onEnableFilterChanged(preference);
                return true;
            });

            //keeps the filtering method switch in step with the filter enable switch
            syncFilteringMethodState();
        }

        private boolean onEnableFilterChanged(Preference preference) {
            syncFilteringMethodState();
            return true;
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {}
    }
}
