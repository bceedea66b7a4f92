/*
 * Drives the contextual action bar shown while recordings are selected. It inflates the action
 * menu and sends delete, share, lock and select-all to the owning RecordingsFragment. When the
 * mode ends, it clears the adapter's selection and tells the fragment the mode is gone.
 */
package polis.app.callrecorder.recordings;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import polis.app.callrecorder.R;

public class ActionModeCallback implements ActionMode.Callback {
    RecordingsRecyclerViewAdapter adapter;

    RecordingsFragment fragment;

    ActionModeCallback(RecordingsFragment fragment, RecordingsRecyclerViewAdapter adapter) {
        this.fragment = fragment;
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false means the menu is left as inflated.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                fragment.deleteSelected();
                break;
            case R.id.menu_share:
                fragment.shareSelected();
                break;
            case R.id.menu_lock:
                fragment.toggleLock();
                break;
            case R.id.menu_select_all:
                fragment.selectAll();
                break;
            // Unknown items return false, so the click is not consumed.
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, so the selection is cleared and the fragment drops its mode
        // reference in every case.
        adapter.clearSelection();
        fragment.clearActionMode();
    }
}
