/*
 * Preference screen that switches the passcode on or off and opens the change flow. A stored
 * passcode of length 4 means enabled. On creation, the checkbox and the enabled state of the
 * change and delete entries are set from that, and they are kept in step when the box is toggled.
 * Turning the passcode on or choosing change replaces this fragment in content_main_general.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class PasscodeSettingsFragment  extends PreferenceFragmentCompat {
  Config settings;

  /**
   * Left empty; the preference XML is given to addPreferencesFromResource() in onCreate() instead.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    settings = Config.getInstance();
    settings.init(getActivity().getApplicationContext());

    addPreferencesFromResource(R.xml.passcode_preferances);

    CheckBoxPreference passcodeStatus = (CheckBoxPreference) findPreference("passcode_status");
    Preference changePasscode = findPreference("passcode_change");
    Preference deleteRecordingsPreference = findPreference("passcode_delete");

    // Any other length counts as disabled, including the empty string written when the passcode is
    // turned off.
    if(settings.getPasscode().length() != 4){
      passcodeStatus.setChecked(false);
      changePasscode.setEnabled(false);
      deleteRecordingsPreference.setEnabled(false);
    } else {
      passcodeStatus.setChecked(true);
      changePasscode.setEnabled(true);
      deleteRecordingsPreference.setEnabled(true);
    }


    passcodeStatus.setOnPreferenceChangeListener((pref, newValue) -> onPasscodeStatusChanged(changePasscode, deleteRecordingsPreference, pref, newValue));

    changePasscode.setOnPreferenceClickListener(pref -> onChangePasscodeClicked(pref));
  }


  // CheckBoxPreferance onChange
  private boolean onPasscodeStatusChanged(Preference changePasscode, Preference deleteRecordingsPreference, Preference pref, Object newValue){
    if(newValue instanceof Boolean){
      // Checking the box does not store a passcode itself. It hands over to PasscodeEntryFragment.
      if((Boolean) newValue ){
        // New passcode entry fragment
        FragmentManager fm = getFragmentManager();
        Fragment fragment = new PasscodeEntryFragment();

        // Replace current fragment by the new one
        fm.beginTransaction()
            .replace(R.id.content_main_general, fragment)
            .commit();

      } else {
        // Disable passcode and passcode delete
        settings.setPasscode("");
        // The cleared passcode has length 0, so PasscodeActivity skips the unlock screen from then
        // on.
        changePasscode.setEnabled(false);
        deleteRecordingsPreference.setEnabled(false);
      }
    }

    // Returning true lets the checkbox store and show the new value.
    return  true;
  }

  // Passcode Change Button onClick
  private boolean onChangePasscodeClicked(Preference pref){
    FragmentManager fm = getFragmentManager();
    Fragment fragment = new ChangePasscodeFragment();

    //Replacing the current fragment by the new one
    fm.beginTransaction()
        .replace(R.id.content_main_general, fragment)
        .commit();

    // Returning false tells the preference framework the click was not consumed, so its default
    // click handling still runs after the fragment swap is queued.
    return false;
  }
}
