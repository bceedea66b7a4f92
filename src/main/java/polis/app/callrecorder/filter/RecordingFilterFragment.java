/*
 * Screen that lists recording filters and lets the user add one. On view creation it loads every
 * stored filter into a list and hands that same list object to FilterAdapter, so deletions made by
 * the adapter and additions made here stay in one list. The options menu offers two ways to add: a
 * typed phone number or a contact picked from the system's phone picker. Each addition is inserted
 * into the database first, and only the entry it returns is appended and shown.
 */
package polis.app.callrecorder.filter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;

/**
 * Recording filter feature
 */
public class RecordingFilterFragment extends Fragment {
    Config settings;
    RecyclerView filterList;
    FilterAdapter adapter;
    /**
     * Created once and only ever changed in place, because the adapter keeps a reference to this
     * exact object; assigning a new list would leave the adapter showing the old one.
     */
    List<FilterEntry> filters = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so the system calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter_list, container, false);
        settings = Config.getInstance();
        settings.init(rootView.getContext());

        // Runs before the adapter is built, so the first layout already shows the stored entries.
        loadFilters();
        filterList = rootView.findViewById(R.id.filter_list);
        registerForContextMenu(filterList);
        adapter = new FilterAdapter(getActivity(), filters);
        LinearLayoutManager llm = new LinearLayoutManager(rootView.getContext());
        filterList.setLayoutManager(llm);
        filterList.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.menu_recording_filter,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Returns true for the two items handled here and false otherwise, so other handlers can
        // still take the selection.
        switch(item.getItemId()) {
            case R.id.menu_add_number:
                showAddNumberDialog();
                return true;
            case R.id.menu_add_contact:
                pickContact();
                return true;
            default:
                return false;
        }
    }

    private void loadFilters(){
        // When isAdded() is false nothing is read, and the list keeps whatever it already held.
        if(isAdded()){
            RecordDatabase db = new RecordDatabase(getActivity().getApplicationContext());
            // Clearing first keeps a reload from duplicating entries already in the list.
            filters.clear();
            filters.addAll(db.getAllFilters());
            db.close();
            AppLog.debug("RecordingFilterFragment", "filter list updated!!!");
        }
    }

    private void showAddNumberDialog() {
        final TextInputEditText input = new TextInputEditText(getContext());
        // The phone input type brings up a dial-pad style keyboard.
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        final String addLabel = getContext().getString(R.string.add);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(R.string.add_phone_number);
        dialogBuilder.setView(input);
        dialogBuilder.setPositiveButton(addLabel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only a fully empty string is skipped; text made only of spaces is still saved.
                if(!input.getText().toString().isEmpty()){
                    RecordDatabase db = new RecordDatabase(getContext());
                    // The FilterEntry constructor looks up the contact name before the entry
                    // reaches the database.
                    FilterEntry entry = db.insertFilterEntry(new FilterEntry(input.getText().toString(), getContext()));
                    db.close();
                    
                    // insertFilterEntry may return null. Only a returned entry is added, so the list
                    // stays in step with the database.
                    if(entry != null){
                        filters.add(entry);
                        // notifyDataSetChanged rebinds every row, not just the new one.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    private void pickContact(){
        // Picking from the phone-number content URI returns one specific number row rather than a
        // whole contact.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        // 3000 is the request code that onActivityResult matches to route the result here.
        startActivityForResult(pickContactIntent, 3000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including the user backing out of the picker, is logged and
        // dropped before the request code is even checked.
        if(resultCode != Activity.RESULT_OK){
            AppLog.error("RecordingFilterFragment", "Failed to pick contact");
            return;
        }

        switch(requestCode){
            case 3000:
                handlePickedContact(data);
                break;
        }
    }

    /**
     * Queries the returned URI and reads the NUMBER column from its first row. Any exception, such
     * as from null data or an empty cursor, is caught and printed, and no entry is added.
     */
    private void handlePickedContact(Intent data){
        try {
            Uri contactUri = data.getData();
            Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
            cursor.moveToFirst();

            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String contactNumber = cursor.getString(column);
            cursor.close();

            // A null number is skipped, so nothing is inserted for it.
            if(contactNumber != null) {
                AppLog.debug("RecordingFilterFragment", "Phone number = " + contactNumber);

                //save the contact to database
                RecordDatabase db = new RecordDatabase(getContext());
                FilterEntry entry = db.insertFilterEntry(new FilterEntry(contactNumber, getContext()));
                db.close();

                if(entry != null){
                    filters.add(entry);
                    adapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
