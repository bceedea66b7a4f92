/*
 * Feeds contact suggestions to an autocomplete field. Each row shows a ContactItem's name and
 * phone number. The custom filter replaces the whole list with the results of
 * ContactItem.contactSearch for the typed text. Filtering and display share the one backing list
 * handed to the constructor, which the filter clears and refills.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;

public class ContactsAdapter extends ArrayAdapter<ContactItem> {

    Context context;

    public ContactsAdapter(Context ctx, ArrayList<ContactItem> contactsArray){
        super(ctx, R.layout.contacts_list_item, contactsArray);
        context = ctx;

        AppLog.log("!!!AutoComplete", "Contacts size = "+ contactsArray.size());
    }

    /**
     * Reuses convertView when the list hands one back and inflates contacts_list_item only when it
     * is null. A null item skips the text updates.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.contacts_list_item, parent, false);
        }

        ContactItem contact = getItem(position);
        if (contact != null) {
            ((TextView) convertView.findViewById(R.id.contact_Name)).setText(contact.getName());
            ((TextView) convertView.findViewById(R.id.contact_Phone)).setText(contact.getPhoneNumber());
        }

        return convertView;
    }

    /**
     * Builds a new Filter on each call. The Filter class runs performFiltering on a worker thread
     * and then publishResults on the UI thread.
     */
    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();

                // Filter contacts
                if(charSequence != null){
                    AppLog.log("!!!AutoComplete", "CharSequence = "+charSequence.toString());
                    filterResults.values = ContactItem.contactSearch.search(charSequence.toString(), getContext());
                    filterResults.count = ContactItem.contactSearch.search(charSequence.toString(), getContext()).size();

                    AppLog.log("!!!AutoComplete", "Filtered values = "+filterResults.values.toString());
                }

                AppLog.log("!!!AutoComplete", "Filtered contcts size = "+filterResults.count);

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Clear current and add values to adapter
                clear();
                // clear() and addAll() change the list passed to the constructor, since
                // ArrayAdapter keeps that list as its data. For this cast, values must be an
                // ArrayList of ContactItem.
                if(filterResults != null && filterResults.count > 0){
                    addAll((ArrayList<ContactItem>) filterResults.values);
                } else {
                    notifyDataSetInvalidated();
                }

                notifyDataSetChanged();
            }
        };

        return filter;

    }
}
