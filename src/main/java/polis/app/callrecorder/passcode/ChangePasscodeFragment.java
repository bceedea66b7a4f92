/*
 * Walks the user through replacing the stored four-digit passcode on the shared keypad. Each key
 * press recounts the filled digit views. Once four are filled, checkPasscode advances a small
 * state machine kept in oldVerified, awaitingConfirm and newPasscode. Success or the exit key
 * writes a passcode to settings and swaps PasscodeSettingsFragment back into the container.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;

/**
 * Three steps: verify the current passcode, enter a new one, then repeat it. oldVerified and
 * awaitingConfirm track the step.
 */
public class ChangePasscodeFragment extends PasscodeFragment{
  private String newPasscode = "";
  private boolean oldVerified = false;
  private boolean awaitingConfirm = false;

  @Override
  void setupListeners() {
    bindKeys();
  }

  /**
   * Key numbers equal the keypadButtons indices: 0 to 9 are digits, 10 is exit and 11 is
   * backspace.
   */
  public void bindKeys(){
    headerText.setText(R.string.enter_old_passcode);

    for(int i = 0; i < 12; i++){
      final int key = i;
      keypadButtons.get(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onKeyPressed(key);
        }
      });
    }
  }

  private void onKeyPressed(int key){
    String passcode = "";
    // The count of non-empty digit views is the entered length, so no separate counter is stored
    // between presses.
    int len = 0;
    for(int i = 0; i < 4; i++) {
      if (digitViews.get(i).getText().length() > 0) {
        len++;
      }
    }

    switch (key){
      // Exit
      case 10:
        // Save and exit
        keepCurrentPasscode();
        break;
      // Backspace
      case 11:
        if(len != 0){
          digitViews.get(len-1).setText("");
          digitViews.get(len-1).setBackgroundResource(R.drawable.text_rounded_empty);
          len--;
        }
        break;
      default:
        if(len < 4) {
          digitViews.get(len).setText(String.valueOf(key));
        }
        digitViews.get(len).setBackgroundResource(R.drawable.text_rounded_filled);
        len++;
        break;
    }

    if(len >= 4){
      for(int i = 0; i < 4; i++) {
        passcode += digitViews.get(i).getText();
      }
      checkPasscode(passcode);
    }
  }

  /**
   * Example with stored code 1234: entering 1234 sets oldVerified. Entering 5678 keeps it in
   * newPasscode and sets awaitingConfirm. Entering 5678 again saves it, while 5679 clears
   * awaitingConfirm and asks for the new code afresh, with oldVerified staying true.
   */
  private void checkPasscode(String passcode){
    if (!oldVerified && !passcode.contentEquals(settings.getPasscode())) {
      // Entered passcode is wrong
      clearDigits();
      Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();
    } else if(!oldVerified && passcode.contentEquals(settings.getPasscode())){
      // Entered passcode is correct
      oldVerified = true;
      // Prompt user to enter new password
      headerText.setText(R.string.enter_new_passcode);
      clearDigits();
    } else if(!awaitingConfirm) {
      // first entry save new password
      awaitingConfirm = true;
      newPasscode = passcode;
      headerText.setText(R.string.reenter_new_passcode);
      clearDigits();
    } else if(newPasscode.contentEquals(passcode)) {
      // Everything is correct apply new passcode
      savePasscode(passcode);
    } else {
      // Entered passcode does not match
      awaitingConfirm = false;
      headerText.setText(R.string.enter_new_passcode);
      clearDigits();
      Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
    }
  }

  private void clearDigits(){
    for(int i = 0; i < 4; i++){
      digitViews.get(i).setText("");
      digitViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
    }
  }

  /**
   * The exit key keeps the code unchanged by saving the stored value again, which also returns to
   * the settings screen.
   */
  private void keepCurrentPasscode(){
    savePasscode(settings.getPasscode());
  }

  private void savePasscode(String passcode){
    settings.setPasscode(passcode);

    // Replaces this fragment in content_main_general, the same container PasscodeSettingsActivity
    // fills.
    FragmentManager fm = getFragmentManager();
    Fragment fragment = new PasscodeSettingsFragment();
    fm.beginTransaction()
        .replace(R.id.content_main_general, fragment)
        .commit();
  }
}
