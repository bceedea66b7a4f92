/*
 * Hosts DropboxPreferenceFragment in the general layout, with the theme from Config and an up
 * button that acts as back. The fragment's link preference toggles between linking and unlinking.
 * Linking stores the sign-in token and sets Config's connected flag; unlinking clears both and
 * cancels queued Dropbox uploads. After each change showLinkState relabels the link preference and
 * enables the wifi-only switch only while linked.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.stubs.dropbox.DropboxSignIn;

/**
 * Settings screen for linking Dropbox and choosing whether uploads wait for Wi-Fi.
 */
public class DropboxPreferencesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // The theme must be set before super.onCreate to take effect.
        if (settings.isDarkTheme()) {
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_general);
        Toolbar toolbar = this.findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.dropbox));
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::goBack);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main_general, new DropboxPreferenceFragment())
                .commit();
    }

    /**
     * Fits View.OnClickListener, so it can be passed to the toolbar as a method reference.
     */
    private void goBack(View view) {
        onBackPressed();
    }

    /**
     * Links the account through Dropbox's sign-in and keeps its token in DropboxSession;
     * unlinking drops the token. The wifi-only switch is stored under Config's key by the
     * preference itself.
     */
    public static class DropboxPreferenceFragment extends PreferenceFragmentCompat {
        /**
         * Package-private; set in onCreatePreferences, before any click can arrive.
         */
        Config settings;
        private DropboxSession session;
        private Preference dropboxLinkPref;
        private Preference wifiOnlyPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.dropbox_preferances);

            settings = Config.getInstance();
            settings.init(getContext());
            session = new DropboxSession(getContext());

            // These keys must match those in the dropbox_preferances resource for findPreference
            // to return the preferences used below.
            dropboxLinkPref = findPreference("dropbox_link");
            dropboxLinkPref.setOnPreferenceClickListener(this::onDropboxLinkClicked);
            wifiOnlyPref = findPreference("dropbox_wifi_only");
            showLinkState();
        }

        /**
         * Unlinking also cancels any queued Dropbox upload task.
         */
        private boolean onDropboxLinkClicked(Preference preference) {
            // Config's flag, not the stored token, decides which way a click goes; both branches
            // update the token and the flag together to keep them in step.
            if (settings.isDropboxConnected()) {
                settings.setDropboxConnected(false);
                session.clearAccessToken();
                GCMService.cancelDropboxSync(getContext());
            } else {
                session.setAccessToken(DropboxSignIn.signIn());
                settings.setDropboxConnected(true);
            }
            showLinkState();
            // Returning false leaves the click unmarked as handled, so the preference's default
            // click handling still runs.
            return false;
        }

        /**
         * Called after creation and after every click, so the labels and the wifi-only switch
         * always match the connected flag.
         */
        private void showLinkState() {
            if (settings.isDropboxConnected()) {
                dropboxLinkPref.setTitle(getString(R.string.logout));
                dropboxLinkPref.setSummary(getString(R.string.dropbox_unlink));
                wifiOnlyPref.setEnabled(true);
            } else {
                dropboxLinkPref.setTitle(getString(R.string.login));
                dropboxLinkPref.setSummary(getString(R.string.dropbox_link));
                wifiOnlyPref.setEnabled(false);
            }
        }
    }
}
