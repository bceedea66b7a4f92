/*
 * Shows filter entries in a RecyclerView, one row per entry with its display name and number. The
 * list is passed in and changed in place, so the caller's list shrinks too when an entry is
 * deleted here. onCreateViewHolder and onBindViewHolder just delegate to inflateRow and bindRow. A
 * tap or long press on a row opens a confirmation dialog, and confirming deletes the entry from
 * the database, then from the list, then from the view.
 */
package polis.app.callrecorder.filter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import polis.app.callrecorder.R;
import polis.app.callrecorder.data.RecordDatabase;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private Context context;
    private List<FilterEntry> filters;
    /**
     * Holds only the most recently inflated row, since each inflateRow call overwrites it.
     */
    private View rowView;

    public FilterAdapter(Context context, List<FilterEntry> filters){
        this.context = context;
        this.filters = filters;
    }

    /**
     * Inflates with attachToRoot false, because the RecyclerView attaches the row itself.
     */
    public FilterViewHolder inflateRow(ViewGroup parent, int viewType){
        rowView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_filter,parent,false);

        return new FilterViewHolder(rowView);
    }

    /**
     * Fills the holder's views from the entry at index i of the shared list.
     */
    public void bindRow(FilterViewHolder viewHolder, int i){
        viewHolder.contactName.setText(filters.get(i).getDisplayName());

        // The number line is filled only when a contact name differs from the number, and
        // emptied otherwise, as the row may have shown another entry.
        if(!filters.get(i).getDisplayName().contentEquals(filters.get(i).getNumber())){
            viewHolder.phoneNumber.setText(filters.get(i).getNumber());
        } else {
            viewHolder.phoneNumber.setText("");
        }
    }

    /**
     * Caches the row's two text views and registers itself for both tap and long press; both lead
     * to the same delete confirmation.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        private TextView contactName;
        private TextView phoneNumber;

        public FilterViewHolder(View itemView){
            super(itemView);
            contactName = itemView.findViewById(R.id.filter_item_contact_name);
            phoneNumber = itemView.findViewById(R.id.filter_item_phone_number);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index in the adapter, which can differ
            // from the index it was bound at once earlier rows have been removed.
            confirmDelete(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            confirmDelete(getAdapterPosition());
            // Returning true consumes the long press, so no other long-click handling runs for the
            // row.
            return true;
        }
    }

    @Override
    public void onBindViewHolder(FilterViewHolder filterViewHolder, int i) {
        bindRow(filterViewHolder, i);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateRow(viewGroup, i);
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    /**
     * Titles the dialog with the name alone when it equals the number, and with name and number on
     * two lines otherwise.
     */
    private void confirmDelete(final int position){
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

        if(filters.get(position).getNumber().contentEquals(filters.get(position).getDisplayName())){
            dialogBuilder.setTitle(filters.get(position).getDisplayName());
        }
        else{
            dialogBuilder.setTitle(filters.get(position).getDisplayName()+"\n"+filters.get(position).getNumber());
        }

        dialogBuilder.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The database row is deleted before the list item, and notifyItemRemoved then
                // animates the removal and shifts the positions of later rows. The position used
                // is the one captured when the dialog opened.
                RecordDatabase db = new RecordDatabase(context);
                db.deleteFilterEntry(filters.get(position));
                filters.remove(position);
                notifyItemRemoved(position);
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel does nothing beyond the dialog's own dismissal.
                return;
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
}
