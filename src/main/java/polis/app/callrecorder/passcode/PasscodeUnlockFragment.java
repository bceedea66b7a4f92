/*
 * Unlock keypad. Four digits are typed and compared with the stored passcode, and a match opens
 * MainActivity and finishes the host activity. When the delete option is on, wrong entries are
 * counted in settings. When that count reaches 10, the recordings directory tree is deleted.
 */
package polis.app.callrecorder.passcode;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;

public class PasscodeUnlockFragment extends PasscodeFragment{

  @Override
  void setupListeners() {
    bindKeys();
  }

  private void onKeyClick(int key, View v){
    onKeyPressed(key);
  }

  public void bindKeys(){
    for(int i = 0; i < 12; i++){
      final int key = i;
      keypadButtons.get(i).setOnClickListener(v -> onKeyClick(key, v));
    }
  }

  private void clearDigits(){
    for(int i = 0; i < 4; i++){
      digitViews.get(i).setText("");
      digitViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
    }
  }

  private void openMainAndFinish(){
    Intent intent = new Intent(getActivity(), MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    getActivity().finish();
  }

  private void wipeData(){
    // Path to recordings dir
    File recDir = new File(settings.getRecordingPath());
    deleteRecursively(recDir);
  }

  private void checkPasscode(String passcode){
    if (passcode.contentEquals(settings.getPasscode())) {
      // Successfully unlock
      openMainAndFinish();
      // The counter resets only on a correct code, after MainActivity has been started.
      settings.setPasscodeDeleteCount(0);
    } else {
      // Wrong passcode - try again
      clearDigits();
      Toast.makeText(getActivity().getApplicationContext(), R.string.wrong_passcode, Toast.LENGTH_LONG).show();

      if(settings.isPasscodeDelete()){
        settings.setPasscodeDeleteCount(settings.getPasscodeDeleteCount() + 1);
        // If after 10 times is incorrect password entered, delete all data
        if(settings.getPasscodeDeleteCount() >=10){
          wipeData();
        }
      }
    }
  }

  /**
   * A digit is written only while fewer than four are filled, and the fourth digit triggers
   * checkPasscode at once.
   */
  private void onKeyPressed(int key){
    String passcode = "";
    int len = 0;
    for(int i = 0; i < 4; i++) {
      if (digitViews.get(i).getText().length() > 0) {
        len++;
      }
    }

    switch (key){
      // Exit
      case 10:
        // Exit closes the host activity without unlocking.
        getActivity().finish();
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
          digitViews.get(len).setBackgroundResource(R.drawable.text_rounded_filled);
          len++;
        }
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
   * Children are deleted before their directory because File.delete() fails on a non-empty
   * directory.
   */
  private void deleteRecursively(File path) {
    if (path.isDirectory()) {
      for (File child : path.listFiles()) {
        deleteRecursively(child);
      }
    }

    path.delete();
  }

}
