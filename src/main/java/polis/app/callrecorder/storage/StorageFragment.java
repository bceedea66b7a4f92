/*
 * Shows three figures for the recording folder: its entry count, the total bytes of the files
 * under it, and the free space on its volume. onCreateView initialises Config, sets the action bar
 * title and calls updateStorageInfo, which works the figures out on a new thread and posts them to
 * three TextViews through the hosting activity's runOnUiThread. StorageActivity calls
 * updateStorageInfo again when the recording path or the media-player setting changes.
 */
package polis.app.callrecorder.storage;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

public class StorageFragment extends Fragment {

    private View rootView;
    /**
     * Set in onCreateView; updateStorageInfo reads it, so it must not run earlier.
     */
    private polis.app.callrecorder.data.Config settings;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.storage_fragment, container, false);
        settings = Config.getInstance();
        settings.init(getActivity().getApplicationContext());

        // Actionbar stuff
        android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(getString(R.string.storage));
        }

        // rootView is assigned above, which updateStorageInfo needs for its activity and view
        // lookups.
        updateStorageInfo();

        return rootView;

    }

    public void updateStorageInfo(){

        Thread t = new Thread(new Runnable() {

            // These initialisers run when the Runnable is built on the calling thread; the three
            // strings carry the results from the worker thread to the UI runnable.
            Activity activity = (Activity) rootView.getContext();
            String fileCount = "0";
            String occupiedSize = "0";
            String freeSpace = "0";

            @Override
            public void run() {

                // While hiding from the media player is on, one is subtracted from the directory
                // entry count, so 5 entries show as 4, and a missing directory still shows 0.
                int hidden;
                if (settings.isHideFromMediaPlayer()) hidden = 1;
                else hidden = 0;

                fileCount = String.valueOf(Math.max(0, countStorageFiles() - hidden));
                // Recursive byte total of every regular file under the recording path.
                occupiedSize = formatSize(calculateSize((settings.getRecordingPath())), true);
                freeSpace = formatSize(getFreeStorageBytes(), true);

                // TextViews may only be changed on the UI thread, hence the post.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) rootView.findViewById(R.id.text_sd_card_total_files_value)).setText(fileCount);
                        ((TextView) rootView.findViewById(R.id.text_sd_card_memory_occupied_value)).setText(occupiedSize);
                        ((TextView) rootView.findViewById(R.id.text_sd_card_free_memory_value)).setText(freeSpace);
                    }
                });
            }


        });
        t.start();

    }

    // format a byte count in SI (1000) or binary (1024) units
    private static String formatSize(long bytes, boolean si) {

        // Every caller passes si = true, so sizes use powers of 1000.
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the power of the unit, e.g. 1,500,000 bytes gives log(1500000)/log(1000) ≈ 2.06,
        // so exp 2.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp - 1 indexes the prefix letters: 1 gives k, 2 gives M; binary units add "i", as in
        // KiB.
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // 1,500,000 / 1000^2 = 1.5, printed as "1.5 MB"; the decimal separator follows the default
        // locale.
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private long getFreeStorageBytes() {

        File path = new File(settings.getRecordingPath());
        // getFreeSpace returns 0 when the path does not name a partition.
        return path.getFreeSpace();
    }

    private int countStorageFiles() {

        String currentStorage = settings.getRecordingPath();
        AppLog.log("StorageFragment", "Current Storage = " + currentStorage);
        File f = new File(currentStorage);
        int totalFilesCount = 0;
        try {
            // Counts every entry, folders included. listFiles returns null for a missing path or a
            // non-directory, and the caught NullPointerException leaves the count at 0.
            totalFilesCount = f.listFiles().length;
        } catch (NullPointerException e) {
            e.printStackTrace();
            AppLog.log("StorageFragment", e.toString());
        }
        return totalFilesCount;
    }

    // grab file size in bytes from selected path
    private static long calculateSize(String path) {

        long size = 0;
        File dir = new File(path);

        // A missing path or a plain file adds nothing.
        if (dir.exists() && dir.isDirectory()) {
            File[] files = null;

            try {
                files = dir.listFiles();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (files == null)
                return 0;

            // Regular files add their length; anything else goes through the recursive call, where
            // a non-directory gives 0.
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    System.out.println(file.getName() + " " + file.length());
                    size += file.length();
                }
                else
                    size += calculateSize(file.getPath());
            }
        }

        return size;
    }
}
