package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.ContactLookup;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

/**
 * Shows one recording. Yes keeps it, optionally renaming it, and schedules cloud sync; No deletes
 * the file and its database entry. Both end through the activity's back handling.
 */
public class KeepRecordFragment extends Fragment {

    private RecordDatabase recordDatabase;
    private RecordingInfo callRecord;
    private ContactLookup contactLookup;

    private TextView contactNameText, phoneNumberText;
    private ImageView userIcon;
    private ImageView editIcon;

    private AutoCompleteTextView contactNameEdit;

    ArrayList<ContactItem> contactItems = new ArrayList<>();
    ContactsAdapter contactsAdapter;

    long recordingId;
    Config settings;

    /**
     * The system restores the fragment through this constructor; onCreateView then takes the id
     * back from the arguments that the two-argument one sets.
     */
    public KeepRecordFragment() {
        // Required empty public constructor
    }
    public KeepRecordFragment(Config settings, long recordingId) {
        this.recordingId = recordingId;
        this.settings = settings;
        Bundle arguments = new Bundle();
        arguments.putLong("call_recording_id", recordingId);
        setArguments(arguments);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keep_record, container, false);
        recordingId = getArguments().getLong("call_recording_id");
        settings = Config.getInstance();

        // This database is closed in onDestroyView().
        recordDatabase = new RecordDatabase(getContext());

        callRecord = recordDatabase.getRecord(recordingId);

        AppLog.log("KeepRecFragment!!!!!!!!!", "Call Recotrd ID = " + callRecord.getId());
        AppLog.log("KeepRecFragment!!!!!!!!!", "Call Record Number = " + callRecord.getPhoneNumber());
        AppLog.log("KeepRecFragment!!!!!!!!!", "Call Record Name = " + callRecord.getContactName());

        // For a negative getId() the fragment leaves at once. No views are filled and no
        // listeners are bound.
        if (callRecord.getId() < 0) {
            // Exit activity
            view.post(getActivity()::onBackPressed);
        } else {

            contactLookup = new ContactLookup(getContext());
            // The name is looked up by getPhoneNumber(), the same value phoneNumberText shows.
            String contactName = contactLookup.lookupContactName(callRecord.getPhoneNumber());

            userIcon = view.findViewById(R.id.keep_record_user_icon);
            userIcon.setImageDrawable(contactLookup.getContactDrawable(callRecord.getPhoneNumber()));

            // autocomplete view
            contactNameEdit = view.findViewById(R.id.keep_record_contact_name_text_edit);
            contactNameEdit.setText(contactName);
            // Suggestions start after one typed character.
            contactNameEdit.setThreshold(1);

            contactNameText = view.findViewById(R.id.keep_record_contact_name);
            contactNameText.setText(contactName);
            contactNameText.setOnClickListener(this::onContactNameClick);

            phoneNumberText = view.findViewById(R.id.keep_record_phone_number);
            phoneNumberText.setText(callRecord.getPhoneNumber());

            // Edit Icon
            editIcon = view.findViewById(R.id.keep_record_edit_icon);
            editIcon.setOnClickListener(this::onEditClick);


            ImageView callStateIcon = view.findViewById(R.id.keep_record_call_state);

            // Only the notes "In" and "Out" set an icon. Any other note keeps the layout's
            // default.
            if (callRecord.getCallState().contentEquals("In")){
                callStateIcon.setImageResource(R.drawable.call_incoming_normal);
            } else if (callRecord.getCallState().contentEquals("Out")){
                callStateIcon.setImageResource(R.drawable.call_outgoing_normal);
            }

            TextView callDate = view.findViewById(R.id.keep_record_call_date);
            callDate.setText(callRecord.getFormattedDate());

            TextView callDuration = view.findViewById(R.id.keep_record_call_duration);
            callDuration.setText(callRecord.getFormattedDuration());

            // The buttons are found in the activity's layout, not in this fragment's view.
            Button yesButton = (Button) getActivity().findViewById(R.id.keep_record_button_yes);
            Button noButton = (Button) getActivity().findViewById(R.id.keep_record_button_no);

            yesButton.setOnClickListener(this::onYesClick);
            noButton.setOnClickListener(this::onNoClick);

        }
        return view;
    }

    private void onContactNameClick(View view){
        enableEditing();
    }

    private void onEditClick(View v) {
        enableEditing();
    }

    /**
     * Renames only when the typed text differs from both the shown name and getContactName(), so
     * an untouched field leaves the file alone.
     */
    private void onYesClick(View v) {
        // If changed rename record
        if (!contactNameEdit.getText().toString().contentEquals(contactNameText.getText().toString()) &&
                !callRecord.getContactName().contentEquals(contactNameEdit.getText().toString())) {
            AppLog.log("KeepRecFragment", "!!!Renme file");
            File origFile = new File(callRecord.getFileName());

            // Every literal occurrence of getPhoneNumber() in the path is replaced. With "555" and
            // "Ann", "/rec/555_in.mp3" becomes "/rec/Ann_in.mp3".
            String newFileName = callRecord.getFileName()
                    .replaceAll(Pattern.quote(callRecord.getPhoneNumber()), Matcher.quoteReplacement(contactNameEdit.getText().toString()));
            File newFile = new File(newFileName);

            // Rename only if new file is succefully renamed
            if (origFile.renameTo(newFile)) {
                // The record and the database change only after a successful file rename; if the
                // rename fails both keep their old values.
                callRecord.setFileName(newFileName);
                callRecord.setContactName(contactNameEdit.getText().toString());
                callRecord.setPhoneNumber(contactNameEdit.getText().toString());
                recordDatabase.updateRecord(callRecord);
            }
        }

        // Push to drive
        if (settings.isGoogleDriveConnected()) {
            // Sync is keyed by getId() and is scheduled whether or not a rename happened.
            GCMService.scheduleGoogleDriveSync(getContext().getApplicationContext(), callRecord.getId());
        }
        if (settings.isDropboxConnected()){
            GCMService.scheduleDropboxSync(getContext().getApplicationContext(), callRecord.getId());
        }

        // Exit activity
        getActivity().onBackPressed();
    }

    private void onNoClick(View v) {
        // Delete file
        if (callRecord.getFileName() != null) {
            // The delete result is not checked; the database entry below is removed either way.
            File f = new File(callRecord.getFileName());
            f.delete();
        }

        recordDatabase.deleteRecord(callRecord);

        // Exit activity
        getActivity().onBackPressed();
    }

    /**
     * Replaces the static name and number with the editable field and selects the looked-up name,
     * so typing overwrites it.
     */
    private void enableEditing(){
        contactNameEdit.setVisibility(View.VISIBLE);
        contactNameEdit.setText(contactLookup.lookupContactName(callRecord.getPhoneNumber()));
        contactNameEdit.selectAll();

        contactNameText.setVisibility(View.INVISIBLE);
        phoneNumberText.setVisibility(View.INVISIBLE);

        // Open Keyboard
        InputMethodManager editKeyboard = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        editKeyboard.showSoftInput(contactNameEdit, InputMethodManager.SHOW_IMPLICIT);

        editIcon.setVisibility(View.INVISIBLE);

        // Add contacts to autocompleteTextView
        contactsAdapter = new ContactsAdapter(getContext(), contactItems);
        // A new adapter over contactItems is built on every call. Suggestions come only from its
        // filter.
        contactNameEdit.setAdapter(contactsAdapter);
        contactNameEdit.setOnItemClickListener((adapter, view, position, id) -> onContactSelected(adapter, view, position, id));
    }

    /**
     * A picked suggestion is applied at once, before Yes is pressed: the record gets the
     * contact's name and number, and the views below read them back.
     */
    private void onContactSelected(AdapterView adapter, View view, int position, long id){
        // get selected item
        ContactItem selectedContact = (ContactItem) adapter.getItemAtPosition(position);

        // Make changes to file and database
        File origFile = new File(callRecord.getFileName());

        String newFileName = callRecord.getFileName()
                .replaceAll(Pattern.quote(callRecord.getPhoneNumber()), selectedContact.getPhoneNumber());
        File newFile = new File(newFileName);

        // Rename only if new file is succefully renamed
        if (origFile.renameTo(newFile)) {
            callRecord.setFileName(newFileName);
            callRecord.setContactName(selectedContact.getName());
            callRecord.setPhoneNumber(selectedContact.getPhoneNumber());
            recordDatabase.updateRecord(callRecord);
        }

        // update views
        contactNameEdit.setText(selectedContact.getName());
        contactNameEdit.setVisibility(View.INVISIBLE);

        contactNameText.setVisibility(View.VISIBLE);
        contactNameText.setText(callRecord.getContactName());

        phoneNumberText.setVisibility(View.VISIBLE);
        phoneNumberText.setText(callRecord.getPhoneNumber());

        editIcon.setVisibility(View.VISIBLE);

        userIcon.setImageDrawable(contactLookup.getContactDrawable(callRecord.getPhoneNumber()));
    }

    @Override
    public void onDestroyView() {
        // Closes the database opened in onCreateView.
        super.onDestroyView();

        recordDatabase.close();
    }
}
