/*
 * Storage settings: choosing internal or removable storage for recordings, hiding recordings from
 * the media player, importing recordings, deleting old ones, and auto-deleting after a number of
 * days. onCreate initialises Config, loads the preference XML and attaches the listeners. Every
 * change to the recording path or to the hide switch ends with refreshStorageActivity, so the
 * StorageFragment beside it recomputes its figures. Turning removable storage on is held back
 * until the user confirms in a dialog, whose buttons go through applyStorageChoice. Turning
 * auto-delete on opens a dialog that saves the number of days in Config, enables or disables
 * DeviceBootReceiver and schedules the daily cleanup.
 */
package polis.app.callrecorder.storage;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.R;
import polis.app.callrecorder.notification.NotificationHelper;

public class StoragePreferenceFragment extends PreferenceFragmentCompat implements NotificationToggleListener {

    private polis.app.callrecorder.data.Config settings;
    /**
     * Kept as fields because dialog callbacks later change their checked state and title.
     */
    private SwitchPreferenceCompat removableStoragePref, autoDeletePref;
    /**
     * Storage roots from StorageUtils; applyStorageChoice uses index 1 as the removable root.
     */
    private ArrayList<String> storageDirs = new ArrayList<>();


    private void refreshStorageActivity(){
        // Assumes the host activity is a StorageActivity.
        StorageActivity activity = (StorageActivity)getActivity();
        activity.refreshStorageFragment();

    }

    /**
     * The preferences are loaded in onCreate through addPreferencesFromResource.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = polis.app.callrecorder.data.Config.getInstance();
        settings.init(getActivity());
        addPreferencesFromResource(R.xml.storage_preferances);

        removableStoragePref = (SwitchPreferenceCompat) findPreference("removable_storage");
        SwitchPreferenceCompat hideFromMediaPlayerPref = (SwitchPreferenceCompat) findPreference("hide_from_media_player");
        autoDeletePref = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");
        storageDirs.addAll(StorageUtils.getStorageDirectories(getContext()));

        // Shown only with at least two roots, so storageDirs.get(1) exists when
        // applyStorageChoice(true) runs.
        removableStoragePref.setVisible(storageDirs.size() > 1);
        removableStoragePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false leaves the switch off for now; only the dialog's positive button
                // turns it on, through applyStorageChoice.
                if (newValue.toString().contentEquals("true")) {
                    showRemovableStorageDialog();
                    return false;

                } else {
                    // applyNoMediaFile runs on whichever path is now current, as in the other path
                    // and hide handlers.
                    settings.resetRecordingPath();
                    settings.applyNoMediaFile(settings.getRecordingPath());
                    refreshStorageActivity();
                    return true;
                }
            }
        });

        // Runs on every click of the switch and refreshes the figures, since the shown file count
        // drops by one while hiding is on.
        hideFromMediaPlayerPref.setOnPreferenceClickListener((preference2) -> {
                    settings.applyNoMediaFile(settings.getRecordingPath());
                    refreshStorageActivity();
                    return true;
                }
        );

        Preference importRecordingsPref = findPreference("import_recordings");
        importRecordingsPref.setOnPreferenceClickListener(preference -> {
            // The static open flag keeps a second import prompt from opening while one is showing.
            if(!NotificationHelper.isImportPromptOpen()) {
                NotificationHelper notificationHelper = NotificationHelper.getInstance();
                notificationHelper.init(getContext());
                notificationHelper.showImportPrompt(getContext());
            }
            return true;
        });

        autoDeletePref = (SwitchPreferenceCompat) findPreference("auto_delete_recordings");
        // A stored interval of 30 gives the title "<title> > 30".
        if (settings.getCleanStorageInterval() > 0)
            autoDeletePref.setTitle(getString(R.string.delete_automatically) + " > " + String.valueOf(settings.getCleanStorageInterval()));

        // Returning true keeps the switch on while the days dialog is open; Cancel or a value of 0
        // turns it back off.
        autoDeletePref.setOnPreferenceChangeListener((preference, newValue) -> {
                    if (newValue.toString().contentEquals("true")) {
                        showCleanDaysDialog();
                    } else {
                        autoDeletePref.setTitle(getString(R.string.delete_automatically));
                    }
                    return true;
                }
        );

        Preference deleteOldRecordings = findPreference("delete_old_recordings");
        deleteOldRecordings.setOnPreferenceClickListener(preference -> {
            // Same guard as for import, here for the delete prompt.
            if(!NotificationHelper.isDeletePromptOpen()) {
                NotificationHelper notificationHelper = NotificationHelper.getInstance();
                notificationHelper.init(getContext());
                notificationHelper.showDeletePrompt(getContext());
            }
            return true;
        });
    }

    private void showRemovableStorageDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getContext().getString(R.string.deleted_recordings_if_uninstall)).setTitle(getContext().getString(R.string.use_removable_storage))
                .setCancelable(true).setPositiveButton(getContext().getString(R.string.rateOk), (dialog, which) -> {

                    applyStorageChoice(true);
                })
                .setNeutralButton(getContext().getString(R.string.cancel), (dialog, i) -> {
                    // Cancel also calls applyStorageChoice(false), resetting to the default path.
                    applyStorageChoice(false);

                });
        builder.create().show();
    }

    /**
     * Implementation of NotificationToggleListener that this fragment's dialog also calls.
     */
    @Override
    public void applyStorageChoice(boolean choiceRemovable) {
        if (choiceRemovable) {
            removableStoragePref.setChecked(true);
            // Both the no-media step and the saved path use the CallRecorder folder under the
            // second storage root.
            settings.applyNoMediaFile(storageDirs.get(1) + "/CallRecorder/");
            settings.setRecordingPath(storageDirs.get(1) + "/CallRecorder/");
        } else {
            // The switch is left alone here; after the dialog it is still off, because the change
            // listener returned false.
            settings.resetRecordingPath();
            settings.applyNoMediaFile(settings.getRecordingPath());
        }

        refreshStorageActivity();
    }


    private void showCleanDaysDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.number_of_days);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.storage_set_clean_days_dialog,
                (ViewGroup) getView(), false);
        final EditText editText = dialogView.findViewById(R.id.edit_text_input_clean_storage_deys);
        builder.setView(dialogView);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            int newInterval = 0;
            // An empty field, or a number too long for an int, counts as 0, which turns
            // auto-delete off below.
            try {
                if (!editText.getText().toString().equals(""))
                    newInterval = Integer.valueOf(editText.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // A positive interval enables DeviceBootReceiver; DONT_KILL_APP stops the component
            // change from killing the app.
            if (newInterval > 0) {
                ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
                getActivity().getPackageManager().setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                autoDeletePref.setTitle(getString(R.string.delete_automatically) + " > " + String.valueOf(newInterval));

                CleanupAlarms.Companion.scheduleDailyCleanup(getContext());
            } else {
                ComponentName receiver = new ComponentName(getActivity().getApplicationContext(), DeviceBootReceiver.class);
                getActivity().getPackageManager().setComponentEnabledSetting(receiver,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                // The switch is turned off, and the title keeps its last text.
                autoDeletePref.setChecked(false);
            }
            // Saved in both branches, so a stored 0 makes RecordingCleaner.scheduleCleanup return
            // at once.
            settings.setCleanStorageInterval(newInterval);
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel unchecks the switch and leaves the stored interval as it was.
                autoDeletePref.setChecked(false);
                dialog.cancel();
            }
        });

        builder.show();
    }
}
