package polis.app.callrecorder.settings;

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
 * Hosts MediaPlayerPreferenceFragment in the shared general layout.
 */
public class MediaPlayerActivity extends e {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //check for theme
        Config settings = Config.getInstance();
        // Config has to be initialised before isDarkTheme is read. The theme has to be set before
        // super.onCreate and setContentView so the inflated views use it.
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        //set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.player));
        a(toolbar);
        h().a(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        //insert the preference fragment
        f()
                .a()
                .a(R.id.content_main_general, new MediaPlayerPreferenceFragment())
                .b();

    }

    private void onNavigationClick(View view) {
        MediaPlayerActivity.this.onBackPressed();
    }

    public static class MediaPlayerPreferenceFragment extends g {

        SwitchPreferenceCompat externalPlayerPreference;
        SwitchPreferenceCompat proximitySensorPreference;

        @Override
        public void a(Bundle savedInstanceState) {
            super.a(savedInstanceState);

            //adds the menu items to the preferance fragment
            e(R.xml.media_player_preferances);

            externalPlayerPreference = (SwitchPreferenceCompat)
                    c().b("useExternalPlayer");
            proximitySensorPreference = (SwitchPreferenceCompat)
                    c().b("use_proximity_sensor");

            // Applies the listener's rule to the stored state too, so the screen opens consistent.
            if (externalPlayerPreference.b()) {
                proximitySensorPreference.a(false);
            }

            externalPlayerPreference.a(new Preference.c() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Compared as text so the check holds whatever boxed type carries the value.
                    // Anything other than "true" passes true to the proximity preference.
                    if (newValue.toString().equals("true")) {
                        proximitySensorPreference.a(false);
                    } else {
                        proximitySensorPreference.a(true);
                    }

                    return true;
                }
            });
        }

        @Override
        public void a(Bundle savedInstanceState, String rootKey) {}
    }
}
