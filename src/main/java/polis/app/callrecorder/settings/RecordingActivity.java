/*
 * Shows the recording settings screen. The activity hosts RecordingPreferenceFragment through the
 * platform fragment manager, since the fragment extends the framework PreferenceFragment. The
 * fragment ties the file format list to the chosen recording method. updateFileFormats swaps the
 * format entries for "media" or "audio", falls back to the first format when the stored one is not
 * offered, and then calls updateSummaries. Below SDK 20 the three list summaries are kept up to
 * date by hand, and below SDK 18 the recording method list is removed from its screen. The two
 * call delay fields reject empty input or a lone dot.
 */
package polis.app.callrecorder.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class RecordingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //check for theme
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        // setTheme must come before super.onCreate and setContentView for the dark style to reach
        // the inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);

        //set up the toolbar
        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.recording));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Toolbar back button
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        //insert the preference fragment
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main_general, new RecordingPreferenceFragment())
                .commit();
    }

    private void onNavigationClick(View view) {
        RecordingActivity.this.onBackPressed();
    }

    public static class RecordingPreferenceFragment extends PreferenceFragment {

        private Config settings;
        private ListPreference recordingMethodPreference;
        private ListPreference fileFormatPreference;
        private ListPreference audioSourcePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Config supplies the stored recording method, file format and audio source that
            // decide which entries and summaries are shown.
            settings = Config.getInstance();
            settings.init(getActivity());

            //adds the menu items to the preferance fragment
            addPreferencesFromResource(R.xml.recording_preferances);

            //get the preferances
            recordingMethodPreference = (ListPreference) findPreference("recording_method");
            // All three list fields must be assigned before updateFileFormats, which reads each of
            // them.
            fileFormatPreference = (ListPreference) findPreference("fileFormat");
            audioSourcePreference = (ListPreference) findPreference("audioSource");

            // Runs with the stored method so the format list matches it as soon as the screen
            // opens, before the user changes anything.
            updateFileFormats(settings.getRecordingMethod());

            //hide the option if below SDK_INT 18
            if (Build.VERSION.SDK_INT < 18) {
                // The list is only taken off its screen; the field still refers to it, and
                // updateFileFormats has already used it above.
                PreferenceScreen preferenceScreen = (PreferenceScreen)
                        findPreference("recording_method_pref_screen");
                preferenceScreen.removePreference(recordingMethodPreference);
            }

            recordingMethodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value is not stored yet when this runs, so the method comes from
                    // newValue. For example, choosing "audio" loads the audio format arrays and
                    // resets to the first format if the old one is not among them.
                    updateFileFormats(newValue.toString());
                    return true;
                }
            });


            // Below SDK 20 each list's summary is set here. The chosen value's position in the
            // entry values picks the label at the same position in the entries.
            if (Build.VERSION.SDK_INT < 20) {
                //show the selected entry as the summary
                audioSourcePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        ListPreference listPreference = (ListPreference) preference;
                        // Entries and entry values are parallel arrays, so the index found among
                        // the values selects the matching display label.
                        int index = listPreference.findIndexOfValue(newValue.toString());
                        preference.setSummary(listPreference.getEntries()[index]);
                        return true;
                    }
                });
                fileFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {

                        ListPreference listPreference = (ListPreference) preference;
                        int index = listPreference.findIndexOfValue(newValue.toString());
                        preference.setSummary(listPreference.getEntries()[index]);
                        return true;
                    }
                });
            }

            //call ringing delay
            final EditTextPreference editTextPreferenceIn =
                    (EditTextPreference) findPreference("in_call_delay");
            // The summary starts as the stored delay text and changes only when a new value passes
            // the check below.
            editTextPreferenceIn.setSummary(editTextPreferenceIn.getText());

            editTextPreferenceIn.setOnPreferenceChangeListener((preference, newValue) -> {
                // An empty string or a single "." is rejected and the old value is kept. Input
                // such as "2" or "1.5" is accepted and shown as the summary.
                if (newValue.toString().length() > 0
                        && newValue.toString().contentEquals(".") == false) {
                    preference.setSummary(newValue.toString());
                    return true;
                } else {
                    return false;
                }
            });

            final EditTextPreference editTextPreferenceOut =
                    (EditTextPreference) findPreference("out_call_delay");
            editTextPreferenceOut.setSummary(editTextPreferenceOut.getText());

            // The same rule as the incoming delay, applied to the outgoing call delay.
            editTextPreferenceOut.setOnPreferenceChangeListener((preference, newValue) -> {
                if (newValue.toString().length() > 0
                        && newValue.toString().contentEquals(".") == false) {
                    preference.setSummary(newValue.toString());
                    return true;
                } else {
                    return false;
                }
            });
        }

        /**
         * A method other than "media" or "audio" leaves the current format entries in place, but
         * the summaries are still refreshed.
         */
        private void updateFileFormats(String method) {
            switch (method) {
                case "media":
                    fileFormatPreference.setEntries(R.array.fileMediaFormat);
                    fileFormatPreference.setEntryValues(R.array.fileMediaFormatValues);

                    //ensure set to default
                    if (fileFormatPreference.getEntry() == null) {
                        fileFormatPreference.setValueIndex(0);
                    }
                    break;
                case "audio":
                    fileFormatPreference.setEntries(R.array.fileAudioFormat);
                    fileFormatPreference.setEntryValues(R.array.fileAudioFormatValues);

                    //ensure set to default
                    if (fileFormatPreference.getEntry() == null) {
                        fileFormatPreference.setValueIndex(0);
                    }
                    break;
            }
            updateSummaries(method);
        }

        private void updateSummaries(String method) {
            //reset the summary label
            if (Build.VERSION.SDK_INT < 20) {
                // The method argument is used instead of the preference's value because, when
                // called from the change listener, the new value has not been stored yet.
                int recordingMethodIndex = recordingMethodPreference.findIndexOfValue(method);
                CharSequence[] recordingMethodArray = recordingMethodPreference.getEntries();
                recordingMethodPreference.setSummary(recordingMethodArray[recordingMethodIndex]);

                // The file format and audio source summaries come from the values Config reports,
                // each matched to its label by position in the entry values.
                int fileFormatIndex = fileFormatPreference.findIndexOfValue(settings.getFileFormat());
                CharSequence[] fileFormatArray = fileFormatPreference.getEntries();
                fileFormatPreference.setSummary(fileFormatArray[fileFormatIndex]);

                int audioSourceIndex = audioSourcePreference.findIndexOfValue(settings.getAudioSource());
                CharSequence[] audioSourceArray = audioSourcePreference.getEntries();
                audioSourcePreference.setSummary(audioSourceArray[audioSourceIndex]);
            }
        }
    }
}
