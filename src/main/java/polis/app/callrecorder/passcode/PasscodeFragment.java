/*
 * Base for the passcode keypad screens. It inflates fragment_passcode and collects the four digit
 * views and twelve keypad buttons into lists. It then calls the subclass's setupListeners() so
 * that subclass can bind them. Subclasses read input only through these lists and headerText, and
 * settings is initialised here before they run.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public abstract class PasscodeFragment extends Fragment{
  public Config settings;

  // Subclasses bind the keypad button listeners here
  abstract void setupListeners();

  /**
   * Positions 0 to 3 are the digit boxes. Subclasses treat a non-empty box as an entered digit.
   */
  public ArrayList<TextView> digitViews = new ArrayList<TextView>();
  /**
   * The index equals the key code the subclasses switch on: 0 to 9 are the digit buttons, 10 is
   * exit and 11 is backspace.
   */
  public ArrayList<Button> keypadButtons = new ArrayList<Button>();

  public View rootView;
  public TextView headerText;

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState){
    super.onActivityCreated(savedInstanceState);
    // Registers this fragment for options-menu callbacks from its activity.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    // Inflate view
    rootView = inflater.inflate(R.layout.fragment_passcode, container, false);

    // Initialize configuration
    settings = Config.getInstance();
    // Config is a shared instance. init is given a context here, before any subclass calls
    // getPasscode().
    settings.init(rootView.getContext());

    // TextView
    headerText = (TextView)rootView.findViewById(R.id.text_enter_passcode);
    TextView text_passcode1 = (TextView)rootView.findViewById(R.id.text_passcode1);
    digitViews.add(text_passcode1);
    TextView text_passcode2 = (TextView)rootView.findViewById(R.id.text_passcode2);
    digitViews.add(text_passcode2);
    TextView text_passcode3 = (TextView)rootView.findViewById(R.id.text_passcode3);
    digitViews.add(text_passcode3);
    TextView text_passcode4 = (TextView)rootView.findViewById(R.id.text_passcode4);
    digitViews.add(text_passcode4);

    // Buttons
    Button button_passcode0 = (Button) rootView.findViewById(R.id.button_passcode0);
    keypadButtons.add(button_passcode0);
    Button button_passcode1 = (Button) rootView.findViewById(R.id.button_passcode1);
    keypadButtons.add(button_passcode1);
    Button button_passcode2 = (Button) rootView.findViewById(R.id.button_passcode2);
    keypadButtons.add(button_passcode2);
    Button button_passcode3 = (Button) rootView.findViewById(R.id.button_passcode3);
    keypadButtons.add(button_passcode3);
    Button button_passcode4 = (Button) rootView.findViewById(R.id.button_passcode4);
    keypadButtons.add(button_passcode4);
    Button button_passcode5 = (Button) rootView.findViewById(R.id.button_passcode5);
    keypadButtons.add(button_passcode5);
    Button button_passcode6 = (Button) rootView.findViewById(R.id.button_passcode6);
    keypadButtons.add(button_passcode6);
    Button button_passcode7 = (Button) rootView.findViewById(R.id.button_passcode7);
    keypadButtons.add(button_passcode7);
    Button button_passcode8 = (Button) rootView.findViewById(R.id.button_passcode8);
    keypadButtons.add(button_passcode8);
    Button button_passcode9 = (Button) rootView.findViewById(R.id.button_passcode9);
    keypadButtons.add(button_passcode9);
    Button button_passcode_exit = (Button) rootView.findViewById(R.id.button_passcode_exit);
    keypadButtons.add(button_passcode_exit);
    Button button_passcode_del = (Button) rootView.findViewById(R.id.button_passcode_del);
    keypadButtons.add(button_passcode_del);

    // Runs last, after both lists are filled, because subclasses index into them while binding.
    setupListeners();

    return rootView;
  }
}
