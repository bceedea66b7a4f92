/*
 * Shows the notification settings screen. The activity applies the saved theme, builds a toolbar
 * whose up arrow acts as back, and hosts NotificationPreferenceFragment. The fragment lets the
 * save-record question switch change only when settings.isPointEnabled() is true, and otherwise
 * sends the user to BuyPremiumActivity. Clicks on the recording notification switch open a
 * RecordingNotifier, which reports back through the NotificationToggleListener callback that sets
 * that switch.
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
import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.notification.RecordingNotifier;
import polis.app.callrecorder.storage.NotificationToggleListener;

public class NotificationActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //check for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        // The theme is chosen before super.onCreate and setContentView, because a theme set after
        // inflation would not restyle the views already built.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        //set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.notifications));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        //insert the preference fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main_general, new NotificationPreferenceFragment())
                .commit();

    }

    private void onNavigationClick(View view) {
        NotificationActivity.this.onBackPressed();
    }

    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat implements NotificationToggleListener {
        private Config settings;
        SwitchPreferenceCompat recordingNotificationPreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The fragment keeps its own Config reference because the save-record question
            // listener reads isPointEnabled on every change.
            settings = Config.getInstance();
            settings.init(getActivity());

            //adds the menu items to the preferance fragment
            addPreferencesFromResource(R.xml.notification_preferances);

            //sets up listeners for the elements
            getPreferenceScreen().findPreference("saveReocrdQuestion").setOnPreferenceChangeListener((preference, newValue) ->
                    onSaveRecordQuestionChanged(preference, newValue));

            recordingNotificationPreference = (SwitchPreferenceCompat)
                    getPreferenceScreen().findPreference("recording_notification");

            // Unlike the change listener above, a click listener cannot reject the new value; it
            // only reacts once the click arrives.
            recordingNotificationPreference.setOnPreferenceClickListener((preference) -> {
                return onRecordingNotificationClicked(preference);
            });
        }

        /**
         * Returning false rejects the change, so the switch keeps its stored value and the premium
         * screen opens instead. With points enabled, the new value is accepted as given.
         */
        private boolean onSaveRecordQuestionChanged(Preference preference, Object newValue) {
            if (settings.isPointEnabled()) {
                return true;
            } else {
                startActivity(new Intent(getActivity(), BuyPremiumActivity.class));
                return false;
            }
        }

        /**
         * Shows the notifier only when recordingNotificationPreference.isChecked() is false. This fragment
         * is passed in so onNotificationToggled can update the switch. Always returns true.
         */
        private boolean onRecordingNotificationClicked(Preference preference) {
            if (!recordingNotificationPreference.isChecked()) {
                RecordingNotifier notifier = new RecordingNotifier(getActivity());
                notifier.setToggleListener(this);
                notifier.show();
            }
            // Returning true marks the click as handled, so nothing else attached to the
            // preference runs for this click.
            return true;
        }

        /**
         * Sets the switch to the opposite of the reported state.
         *
         * @param enabled the reported state
         */
        @Override
        public void onNotificationToggled(boolean enabled) {
            // For example, a report of enabled = true leaves the switch unchecked, and false
            // leaves it checked.
            recordingNotificationPreference.setChecked(!enabled);
        }

        /**
         * Preferences are added in onCreate, so this required callback stays empty.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}
    }
}
