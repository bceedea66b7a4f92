/*
 * Finds the list row that shows a given preference and clicks it, for both support library and
 * platform preference fragments. It then runs the main looper so that click handlers finish before
 * the test goes on. If no row matches, the test fails with an AssertionError naming the key.
 */
package polis.app.callrecorder;

import android.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

/**
 * Clicks a preference screen's rows as a user does, for the tests.
 */
public final class PreferenceRows {

    private PreferenceRows() {
    }

    /** Clicks the list row showing the preference's title. */
    public static void clickRow(PreferenceFragmentCompat fragment, String key) {
        CharSequence title = fragment.findPreference(key).getTitle();
        RecyclerView list = fragment.getListView();
        list.measure(0, 0);
        // Lays out the list so that its rows exist as children; rows below 10000 pixels are not
        // found.
        list.layout(0, 0, 1080, 10000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView rowTitle = list.getChildAt(i).findViewById(android.R.id.title);
            // Rows are matched by title text, so when two preferences share a title the first row
            // is clicked.
            if (rowTitle != null && title.equals(rowTitle.getText())) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /** Clicks the platform preference list's item for the key. */
    public static void clickRow(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares by identity with the adapter's preference objects.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
