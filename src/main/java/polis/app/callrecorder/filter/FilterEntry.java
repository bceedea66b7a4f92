/*
 * Holds one filter's phone number, display name and database row id. isNumberAllowed applies the
 * filtering settings by comparing a number against every stored entry.
 */
package polis.app.callrecorder.filter;

import android.content.Context;

import java.util.ArrayList;

import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.ContactLookup;
import polis.app.callrecorder.data.RecordDatabase;

public class FilterEntry {
    private long rowId;
    private String number;
    /**
     * Stays empty until lookUpDisplayName runs, which happens only through the two-argument
     * constructor or a direct call.
     */
    private String displayName = "";

    public FilterEntry(){

    }

    public FilterEntry(String number, Context context){
        lookUpDisplayName(number, context);
    }

    public long getRowId(){ return rowId; }
    public void setRowId(long r){rowId = r;}

    /**
     * Stores the number and takes the contact name from the lookup. When the lookup returns
     * "unknown", the number itself becomes the display name, so the row and dialog titles still
     * show something.
     */
    public void lookUpDisplayName(String number, Context c){
        this.number = number;
        displayName = new ContactLookup(c).lookupContactName(number);

        if(displayName.equals("unknown"))
            displayName = number;
    }

    public String getNumber(){
        return number;
    }

    public String getDisplayName(){
        return  displayName;
    }

    /**
     * A null number is treated as an empty string. With filtering off, every number is allowed.
     * Matches are exact string comparisons. Example: stored {"123"}; with isFilteringMethod true,
     * "123" is allowed and "456" is not; with it false, "123" is blocked and "456" is allowed.
     */
    public static boolean isNumberAllowed(Context context, String number){

        if(number == null)
            number = "";

        boolean allowed = true;
        Config settings = Config.getInstance();
        settings.init(context);

        if(settings.isFilteringEnabled()){
            ArrayList<FilterEntry> filters = new ArrayList<>();
            RecordDatabase db = new RecordDatabase(context);
            filters.addAll(db.getAllFilters());
            db.close();

            if(settings.isFilteringMethod()){
                allowed = false;
                for(FilterEntry e : filters){
                    if(e.getNumber().contentEquals(number)){
                        allowed = true;
                        break;
                    }
                }
            }
            else{
                for(FilterEntry e : filters){
                    if(e.getNumber().contentEquals(number)){
                        allowed = false;
                        break;
                    }
                }
            }
        }


        return allowed;
    }
}
