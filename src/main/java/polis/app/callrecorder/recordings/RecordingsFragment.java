/*
 * Shows the stored call recordings in a RecyclerView and acts on the rows the user selects. The
 * list comes from RecordDatabase. The fragment keeps it in `recordings`, which the adapter is
 * given, and rebuilds it on swipe refresh or on each change to the search text. Selecting rows in
 * the adapter starts a static action mode whose title is the selected count; lock, share and
 * delete all work on the adapter's selected positions. Deletion has two steps: removed rows wait
 * in `deletedRecordings`/`deletedPositions` while a snackbar offers undo. The files and database
 * rows are only purged when that bar closes other than by its action, or when a list touch, a
 * search change or onPause commits them.
 */
package polis.app.callrecorder.recordings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

/**
 * 录音记录列表 fragment：支持搜索、下拉刷新、加锁、分享和可撤销的删除。
 */
public class RecordingsFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu, which adds the search view.
        this.setHasOptionsMenu(true);
    }

    /**
     * Static, so it is shared by every instance of this fragment. Null means no selection mode is
     * running, and updateSelection uses that to choose between starting a mode and retitling the
     * current one.
     */
    private static android.support.v7.view.ActionMode actionMode;
    /**
     * Holds the most recent undo bar so dismissUndoBar can hide it from outside the deletion code.
     */
    private static Snackbar undoSnackbar;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Reloads and searches change this list only through clear/addAll and never reassign it, so
     * the reference handed to the adapter is still the list being edited.
     */
    List<RecordingInfo> recordings = new ArrayList<>();
    RecordingsRecyclerViewAdapter adapter;
    /**
     * Kept in parallel with deletedPositions: entry i here was removed from the position stored at
     * index i there. Both are filled in descending position order.
     */
    List<RecordingInfo> deletedRecordings = new ArrayList<>();
    ArrayList<Integer> deletedPositions = new ArrayList<>();
    RecyclerView recordList;
    Config config;

    /**
     * Set true on any change to the query text and reset only when the search view closes. While
     * it is true, pull-to-refresh does not reload.
     */
    private boolean searchActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        // 使用inflater将fragment_main_list.xml加载为当前界面
        View rootView = inflater.inflate(R.layout.fragment_main_list, container, false);

        //config是用于管理app配置的单例类
        config = Config.getInstance();
        //将配置类实例化到上下文中
        config.init(getContext());

        //获得录音记录列表
        reloadRecordings();

        // Get the view
        recordList =  rootView.findViewById(R.id.recordList);

        // Initialize the recyclerView
        registerForContextMenu(recordList);
        //创建RecordingsAdapter的实例
        adapter = new RecordingsRecyclerViewAdapter(this, getContext(), recordings);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        //设置列表布局
        recordList.setLayoutManager(llm);
        //给列表填充adapter
        recordList.setAdapter(adapter);

        // Mark onSwipeRefreshListener
        this.swipeRefresh = rootView.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this::onRefreshRequested);

        // 设置用户滑动屏幕的监听器
        recordList.setOnTouchListener(this::onListTouch);

        return rootView;
    }

    // 设置滚动刷新回调函数
    private void onRefreshRequested() {
        // 如果没有“选择”和“搜索”状态，重载运行以更新“录音列表”
        if ((actionMode == null) && !this.searchActive) {
            // Reloads from the database synchronously and redraws everything. The spinner is then
            // left on for a fixed 1000 ms, whatever the load took.
            reloadRecordings();
            // 激活adapter的通知更新函数
            this.adapter.notifyDataSetChanged();

            // 1秒后关闭刷新动画
            new Handler().postDelayed(this::onRefreshFinished, 1000);
        }

        // 如果是选择/搜索状态，那么关闭下拉刷新控件
        else {
            // Reloading here would replace the filtered results, or the positions the current
            // selection points to, so the spinner is just stopped.
            this.swipeRefresh.setRefreshing(false);
        }
    }

    // 更新完成时的回调，可将刷新loading图标消失
    private void onRefreshFinished() {
        this.swipeRefresh.setRefreshing(false);
    }

    //监测到用户滑动屏幕
    private boolean onListTouch(View v, MotionEvent e) {

        // Any touch on the list ends the undo window by committing pending deletions. Returning
        // false lets the RecyclerView still handle the touch for scrolling and clicks.
        commitPendingDeletes();

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_recordings, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // The hint names the three fields the search matches: name, number and note.
        String searchHint = getString(R.string.name)+", "+getString(R.string.number)+", "+getString(R.string.note);
        searchView.setQueryHint(searchHint);

        //-------------------for text search-------------------
        // 设置搜索结果响应回调，这里会获得用户输入的搜索内容：query
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Committed first because the search replaces the contents of `recordings`, so the
                // saved positions could no longer restore deleted rows to the right place.
                commitPendingDeletes();
                // 打开数据库并获取搜索结果
                RecordDatabase database = new RecordDatabase(getContext());
                // 清空录音记录列表
                recordings.clear();
                // 获取搜索结果，存入列表
                recordings.addAll(database.searchRecords(query));
                // A fresh database handle is opened for each keystroke and closed as soon as the
                // results are copied.
                database.close();

                // 刷新列表
                adapter.notifyDataSetChanged();
                // Clearing the text to empty still counts as a change, so search mode stays on
                // until the view is closed.
                searchActive = true;

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Results already follow each text change, so submit does nothing more; returning
                // true marks it handled.
                return true;
            }

        });

        //-------------------for closing interface-------------------
        // 关闭搜索时退出搜索状态
        searchView.setOnCloseListener(this::onSearchClosed);

    }

    private boolean onSearchClosed() {
        this.searchActive = false;
        // Returning false keeps SearchView's default close behaviour. The list is not reloaded
        // here, so the filtered rows stay until the next refresh.
        return false;
    }

    @Override
    public void onPause() {
        //清空缓存动作
        commitPendingDeletes();
        // Pending deletions are written to disk and database before the fragment leaves the
        // foreground instead of staying only in memory.
        super.onPause();
    }

    /**
     * 为选中情况更新view.
     *
     * @param viewHolder The view being updated.
     * @param id      The view's position.
     */
    public void updateSelection(RecordingsRecyclerViewAdapter.RecordingViewHolder viewHolder,
                                int id) {
        //实现UI更新和类实例属性更新
        adapter.toggleSelection(viewHolder, id);

        // The count is read after the toggle, so it already includes this row's new state.
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        //若有选中并且无actionMode，创建新的actionMode
        if (hasCheckedItems && (actionMode == null)) {
            // The host is cast to MainActivity. startSupportActionMode can return null, hence the
            // check before setting the title.
            actionMode = ((MainActivity) getActivity()).startSupportActionMode(
                    new ActionModeCallback(this, adapter));
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
        }

        // A running action mode shows the new count.
        else if (hasCheckedItems) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }

        //没有选中并且有actionMode，退出actionMode
        else if (!hasCheckedItems){
            if (actionMode != null) {
                // Finishing the mode does not null the static field here; clearActionMode is what
                // resets it.
                actionMode.finish();
            }
        }
    }

    public void clearActionMode(){
        if (actionMode != null) {
            actionMode = null;
        }
    }

    private void reloadRecordings() {
        // When the fragment is not attached, getContext() is null and no database can be opened,
        // so the current list is kept.
        if (isAdded() == false){
            return;
        }

        RecordDatabase data = new RecordDatabase(getContext());
        recordings.clear();
        recordings.addAll(data.getAllRecords());
        data.close();
        AppLog.log("RecordingsFragment", "list updated!!!");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 根据adapter的当前属性给选中的录音列表项上锁或解锁.
     */
    public void toggleLock() {

        //获得 adapter 的item选中属性
        SparseBooleanArray sp = this.adapter.getSelectedItems();

        //倒序遍历 SparseBooleanArray , 如果属性值为真,说明该列表项是被选择了的
        for (int i = (sp.size() - 1); i >= 0; i--) {
            // Keys of `sp` are list positions and values say whether each one is selected. Walking
            // backwards visits positions from highest to lowest.
            if (sp.valueAt(i)) {

                //先改变内存中列表item的加锁属性
                recordings.get(sp.keyAt(i))
                        .setLocked(recordings.get(sp.keyAt(i)).getLocked() == 0
                                ? 1 : 0);

                // When locking, "_lock" is inserted before the extension, e.g. "/rec/call.amr"
                // becomes "/rec/call_lock.amr". The file is renamed and the new path is stored on
                // the record.
                if (recordings.get(sp.keyAt(i)).getLocked() == 1) {
                    try {
                        // Get the current file path and name
                        File file = new File(recordings.get(sp.keyAt(i)).getFileName());
                        // Modify the original file name
                        String newPath = recordings.get(sp.keyAt(i)).getFileName().replace(
                                fileExtension(file),
                                "_lock" + fileExtension(file)
                        );

                        // Rename the file name
                        file.renameTo(new File(newPath));

                        // Save new file name to recordings list
                        recordings.get(sp.keyAt(i)).setFileName(newPath);

                    } catch (Exception e) {
                        AppLog.log("RecordingsFragment", "Exception during file lock");
                        e.printStackTrace();
                    }
                } else {
                    // Unlock the file
                    try {
                        // "0" 表示未加锁
                        recordings.get(sp.keyAt(i)).setLocked(0);

                        // Get current file path and name
                        File file = new File(recordings.get(sp.keyAt(i)).getFileName());

                        // Modify original file name by removing "_lock" from the name
                        String newPath = recordings.get(sp.keyAt(i)).getFileName().replace("_lock.", ".");

                        // Rename the file
                        file.renameTo(new File(newPath));

                        // Save new file name to recordings list
                        recordings.get(sp.keyAt(i)).setFileName(newPath);

                    } catch (Exception e) {
                        AppLog.log("RecordingsFragment", "Exception during file unlock");
                        e.printStackTrace();
                    }
                }

                // Update the database
                RecordDatabase data = new RecordDatabase(getContext());
                // Each toggled record is saved with its new lock flag and path, using one database
                // open and close per row.
                data.updateRecord(recordings.get(sp.keyAt(i)));
                data.close();

                // 列表视图更新
                adapter.notifyItemChanged(sp.keyAt(i));
            }
        }


        // 关闭actionmode
        if (actionMode != null) {
            // Finishing the mode ends the selection UI once every selected row has been processed.
            actionMode.finish();
        }
    }
    private String fileExtension(File file) {
        String extension;
        String name;
        name = file.getName();

        try {
            // Returns the extension including its dot, e.g. ".amr". With no dot, lastIndexOf gives
            // -1, substring throws, and the result is "".
            extension = name.substring(name.lastIndexOf("."));
        } catch (Exception e) {
            extension = "";
        }
        return extension;
    }

    /**
     * 分享函数.
     * When called, this method share selected audio files.
     */
    public void shareSelected() {
        // Sends all selected files in a single ACTION_SEND_MULTIPLE intent, as content URIs from
        // the app's FileProvider authority.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("audio/file");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));

        //创建一个用uri存放待分享文件的列表
        ArrayList<Uri> fileUris = new ArrayList<>();

        SparseBooleanArray sp = adapter.getSelectedItems();
        // 遍历列表
        for (int i = (sp.size() - 1); i >= 0; i--) {
            if (sp.valueAt(i)) {
                try {
                    // 通过 FileProvider 为录音文件生成 content uri
                    Uri uri = FileProvider.getUriForFile(
                            getContext(),
                            "polis.app.callrecorder.fileprovider",
                            new File(recordings.get(sp.keyAt(i)).getFileName())
                            );

                    //将生成的uri加入待分享的列表
                    fileUris.add(uri);

                } catch (Exception e) {
                    // A file that cannot be turned into a URI is logged and left out; the share
                    // goes on with the rest.
                    AppLog.log("RecordingsFragment", e.toString());
                }
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);

        try {
            //弹出分享选择器
            this.startActivity(Intent.createChooser(
                    intent, getString(R.string.share))
            );

        }
        // 分享失败时提示选中项过多
        catch (Exception e) {
            e.printStackTrace();
            AppLog.log("RecordingsFragment", e.getMessage());
            // Any failure to start the chooser produces this "too many items" toast.
            Toast.makeText(getContext(), getString(R.string.to_many_items_selected),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selects every recording.
     */
    public void selectAll() {
        adapter.selectAll();
        // The title is refreshed so it shows the new count of selected rows.
        actionMode.setTitle(
                String.valueOf(adapter.getSelectedCount()));
    }

    // 根据position打开录音记录
    public void openRecording(int position) {
        // The config is initialised again and read on every open, so a changed external-player
        // setting takes effect without rebuilding the fragment.
        Config cfg = Config.getInstance();
        cfg.init(getContext());

        //根据当前配置，选择打开录音的方式
        if (cfg.isUseExternalPlayer()) {
            viewRecording(position);
        } else {
            playRecording(position);
        }
    }
    private void playRecording(int position) {
        //获取当前录音记录item的文件
        File recordingToPlay = new File(recordings.get(position).getFileName());

        //let the app player play it immediately
        Intent intent = new Intent(getContext(), Player.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //注意版本的区别
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String fileProviderUrl = getActivity().getPackageName() + ".fileprovider";
            intent.putExtra("play_Uri", FileProvider.getUriForFile(
                    getContext(),
                    fileProviderUrl,
                    recordingToPlay
                    ).toString()
            );
            intent.putExtra("file_Name", recordingToPlay.getName());
        }else{
            intent.putExtra("play_Uri", Uri.fromFile(recordingToPlay).toString());
            intent.putExtra("file_Name", recordingToPlay.getName());
        }

        getContext().startActivity(intent);
    }
    // 调用外部播放器播放
    private void viewRecording(int position) {

        // A negative position, such as a row with no adapter position, is ignored.
        if (position < 0) return;

        // 构造文件对象
        File recordingToPlay = new File(recordings.get(position).getFileName());
        // 获得文件扩展名
        String extension = recordingToPlay.getName().substring(recordingToPlay.getName().lastIndexOf(".") + 1);
        // 获取MIME类型
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            // 创建一个播放意图
            Intent intentPlay = new Intent();
            intentPlay.setAction(Intent.ACTION_VIEW);
            intentPlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //如果版本为6.0及以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intentPlay.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentPlay.setDataAndType(
                        FileProvider.getUriForFile(
                                getContext(),
                                "polis.app.callrecorder.fileprovider",
                                recordingToPlay
                        ),
                        mime
                );
            } else {
                intentPlay.setDataAndType(Uri.fromFile(recordingToPlay), mime);
            }

            // 准备播放
            getContext().startActivity(intentPlay);
            // 如果没有播放器，获取异常
        } catch (ActivityNotFoundException e) {
            // Raised when no installed app handles ACTION_VIEW for this URI and type.
            Toast.makeText(getContext(), R.string.no_player_app_found, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException e) {

            // FileProvider.getUriForFile throws this when the file lies outside the provider's
            // configured paths. It is only logged, so nothing opens.
            AppLog.log("RecordingsFragment", e.toString());
        }
    }


    private void purgeDeleted() {
        //将缓存中的列表项对应的文件删除
        RecordDatabase data = new RecordDatabase(getContext());
        for (RecordingInfo record : deletedRecordings) {
            try {
                // Each file and its database row are removed in turn. An exception on one record
                // is printed and the loop moves on to the next.
                new File(record.getFileName()).delete();
                data.deleteRecord(record);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        data.close();

        // Hide snackbar before list refresh
        dismissUndoBar();

        //清空缓存
        deletedRecordings.clear();
        // Clearing both lists ends the undo window, so later commits find nothing pending.
        deletedPositions.clear();

    }
    public void dismissUndoBar(){
        // Hide snackbar before list refresh
        if (undoSnackbar != null && undoSnackbar.isShown()){
            undoSnackbar.dismiss();
        }
    }

    public void deleteSelected() {
        // Positions of the selected rows in `recordings`.
        SparseBooleanArray sp = adapter.getSelectedItems();       // 获取adapter的checked属性
        // 倒序遍历，保证删除后前面项的下标不变
        for (int i = (sp.size() - 1); i >= 0; i--) {
            if (sp.valueAt(i)) {        //如果checked为true
                // Because positions are handled in descending order, removing this row does not
                // shift any selected position still to be visited.
                int deletedItemPosition = sp.keyAt(i);

                //如果选择的文件还没加锁
                if (recordings.get(sp.keyAt(i)).getLocked() == 0) {

                    //将删除的原始对象都放入另一列表缓存，方便恢复undo
                    deletedRecordings.add(recordings.get(deletedItemPosition));
                    // For a selection {1, 3}, position 3 is removed first and then 1, so
                    // deletedPositions becomes [3, 1].
                    deletedPositions.add(deletedItemPosition);

                    AppLog.log("RecordingsFragment", "deletedItemPosition = "+String.valueOf(deletedItemPosition));
                    recordings.remove(deletedItemPosition);         //内存先把该项从列表删除
                    adapter.notifyItemRemoved(deletedItemPosition);
                    // Rows after the removed one move up, so they are rebound to pick up their new
                    // positions.
                    adapter.notifyItemRangeChanged(deletedItemPosition, recordings.size());
                } else {
                    sp.delete(deletedItemPosition);
                    adapter.notifyItemChanged(deletedItemPosition);
                }
            }
        } // end of for loop

        // The undo bar appears only when at least one unlocked row was removed and the fragment
        // still has an activity.
        if (deletedRecordings.size() >0 && getActivity() != null) {
            //Set undo button
            String undo = getActivity().getString(R.string.undo).toUpperCase(Locale.getDefault());
            View v = getActivity().getCurrentFocus();
            // When nothing has focus, the list itself anchors the snackbar.
            if (v == null) v = recordList;

            //显示snackbar
            undoSnackbar = Snackbar
                    .make(v,
                            String.valueOf(deletedRecordings.size()) + " "
                                    + getString(R.string.deleted), 10000
                    )
                    .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            AppLog.log("RecordingsFragment", "dismiss event = " + String.valueOf(event));
                            // 通过撤销按钮关闭，其余情况真正删除
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                purgeDeleted();
                            } else {
                                // Recover changes by looping from last to first
                                for (int i = (deletedRecordings.size() - 1); i >= 0; i--) {
                                    recordings.add(deletedPositions.get(i), deletedRecordings.get(i));
                                    adapter.notifyItemInserted(deletedPositions.get(i));
                                    adapter.notifyItemRangeChanged(deletedPositions.get(i), recordings.size());
                                }
                                deletedRecordings.clear();
                                deletedPositions.clear();
                                // The selection is cleared so the restored rows come back
                                // unselected.
                                adapter.clearSelection();
                            }
                        }
                        @Override
                        public void onShown(Snackbar snackbar) {

                        }
                    })
                    .setAction(undo, RecordingsFragment::onUndoClicked)
                    .setActionTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.colorAccent));

            undoSnackbar.show();

            AppLog.log("RecordingsFragment", "!!!show undo");
        }

        // 关闭用户菜单
        if (actionMode != null) {
            // The action mode is closed whether or not anything was actually deleted.
            actionMode.finish();
        }
    }

    public void commitPendingDeletes() {
        // Does nothing when no deletion is pending, so it can be called on every touch, keystroke
        // and pause.
        if (deletedRecordings.size() > 0) {
            purgeDeleted();
        }
    }

    /**
     * snackbar 撤销按钮的点击监听，撤销在 snackbar 的关闭回调中处理.
     *
     * @param view Obligatory parameter, the view trigger.
     */
    private static void onUndoClicked(View view) {

    }
}
