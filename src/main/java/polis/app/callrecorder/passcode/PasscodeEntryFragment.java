/*
 * Collects a 4-digit passcode from a 12-button keypad, asks for it a second time, and stores it
 * only when both entries match. The four digit views hold the typed digits, so each key press
 * first recounts the filled views and then appends or removes one. When the fourth digit lands,
 * onPasscodeEntered either keeps the code and asks for the second entry, or compares the two. Both
 * a confirmed code and the clear key go through savePasscode, which writes the setting and
 * replaces this screen with PasscodeSettingsFragment.
 */
package polis.app.callrecorder.passcode;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import polis.app.callrecorder.R;

public class PasscodeEntryFragment extends PasscodeFragment {

    /**
     * False during the first entry and true while waiting for the repeat; a mismatch sets it back
     * to false.
     */
    private boolean awaitingConfirm = false;
    private String firstPasscode = "";

    @Override
    void setupListeners() {
        bindKeypadButtons();
    }

    private void onKeyClicked(int key, View v) {
        handleKey(key);
    }

    public void bindKeypadButtons() {
        // Keypad index 0-9 types that digit, 10 clears the stored passcode and 11 deletes the last
        // digit, so keypadButtons must hold at least 12 buttons in that order.
        for (int i = 0; i < 12; ++i) {
            final int number = i;
            keypadButtons.get(i).setOnClickListener(v -> onKeyClicked(number, v));
        }
    }

    private void handleKey(int key) {
        // The length is recounted from the views on every press, so the filled views are the only
        // record of progress.
        int passcodeLength = 0;
        for (int i = 0; i < 4; ++i) {
            if (digitViews.get(i).getText().length() > 0) passcodeLength++;
        }

        switch (key) {
            case 10: // remove passcode
                // Saves an empty passcode and leaves the screen.
                clearPasscode();
                break;
            case 11: // delete last digit
                if (passcodeLength != 0) {
                    digitViews.get(passcodeLength - 1).setText("");
                    digitViews.get(passcodeLength - 1).setBackgroundResource(R.drawable.text_rounded_empty);
                    passcodeLength--;
                }
                break;
            default:
                if (passcodeLength < 4) {
                    digitViews.get(passcodeLength).setText(String.valueOf(key));
                    digitViews.get(passcodeLength).setBackgroundResource(R.drawable.text_rounded_filled);
                    passcodeLength++;
                }
                break;
        }
        // Example: with "1", "2" and "3" shown, pressing 4 fills the fourth view, the count
        // reaches 4 and "1234" is passed on.
        if (passcodeLength >= 4) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 4; ++i) {
                code.append(digitViews.get(i).getText());
            }
            onPasscodeEntered(code.toString());
        }
    }

    private void onPasscodeEntered(String passcode) {
        if (!awaitingConfirm) {
            awaitingConfirm = true;
            firstPasscode = passcode;
            headerText.setText(R.string.reenter_passcode);
            clearDots();
        } else {
            if (firstPasscode.contentEquals(passcode)) {
                savePasscode(passcode);
            } else {
                // A mismatch drops the first code and starts over at the first entry.
                awaitingConfirm = false;
                headerText.setText(R.string.enter_passcode);
                clearDots();
                Toast.makeText(getActivity().getApplicationContext(), R.string.passcode_did_not_match, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void clearDots() {
        for (int i = 0; i < 4; i++) {
            digitViews.get(i).setText("");
            digitViews.get(i).setBackgroundResource(R.drawable.text_rounded_empty);
        }
    }

    private void clearPasscode() {
        savePasscode("");
    }

    /**
     * The new fragment takes this one's place in content_main_general, so nothing after this call
     * should touch this fragment's views.
     */
    private void savePasscode(String passcode) {
        settings.setPasscode(passcode);
        FragmentManager fm = getFragmentManager();
        PasscodeSettingsFragment newFragment = new PasscodeSettingsFragment();
        fm.beginTransaction().replace(R.id.content_main_general, newFragment).commit();
    }
}
