/*
 * Shows the media player settings screen. The activity applies the saved theme, sets up a toolbar
 * whose up arrow acts as back, and places MediaPlayerPreferenceFragment into the general layout's
 * content area. The fragment loads its switches from XML. It keeps the proximity sensor switch
 * disabled while the external player switch is on, both when the screen opens and each time that
 * switch changes.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class MediaPlayerActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //check for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        // setTheme has to run before super.onCreate and setContentView so that the views inflated
        // below pick up the dark style; Config is initialised first because isDarkTheme reads from
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        //set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.player));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        //insert the preference fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main_general, new MediaPlayerPreferenceFragment())
                .commit();

    }

    /**
     * The toolbar's up arrow routes here, so it leaves the screen the same way the system back
     * button does.
     */
    private void onNavigationClick(View view) {
        MediaPlayerActivity.this.onBackPressed();
    }

    public static class MediaPlayerPreferenceFragment extends PreferenceFragmentCompat {

        SwitchPreferenceCompat externalPlayerPreference;
        SwitchPreferenceCompat proximitySensorPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            //adds the menu items to the preferance fragment
            addPreferencesFromResource(R.xml.media_player_preferances);

            // The casts assume the XML declares both keys as switches. The proximity switch's
            // starting enabled state comes from the stored external player value, before any
            // listener is attached.
            externalPlayerPreference = (SwitchPreferenceCompat)
                    getPreferenceScreen().findPreference("useExternalPlayer");
            proximitySensorPreference = (SwitchPreferenceCompat)
                    getPreferenceScreen().findPreference("use_proximity_sensor");

            if (externalPlayerPreference.isChecked()) {
                proximitySensorPreference.setEnabled(false);
            }

            externalPlayerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // onPreferenceChange runs before the new value is stored, so newValue is
                    // tested rather than isChecked(). For example, turning the external player on
                    // gives "true" and greys out the proximity switch, while turning it off
                    // enables the switch again.
                    if (newValue.toString().equals("true")) {
                        proximitySensorPreference.setEnabled(false);
                    } else {
                        proximitySensorPreference.setEnabled(true);
                    }

                    // Returning true lets the new value be saved; false would leave the switch
                    // where it was.
                    return true;
                }
            });
        }

        /**
         * Preferences are added in onCreate instead, so this required callback does nothing.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
    }
}
