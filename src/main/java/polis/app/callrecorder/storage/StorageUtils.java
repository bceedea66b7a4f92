/*
 * Builds the list of storage roots that recordings can be written to. On API 19 and later it takes
 * each app-specific external files directory, creates a CallRecorder folder in it and keeps the
 * roots where that folder is writable. On API 21 and 22 it also adds each fixed candidate path
 * whose CallRecorder folder is writable, and then returns. On older versions it finds the primary
 * root from the EXTERNAL_STORAGE and EMULATED_STORAGE_TARGET environment variables and appends the
 * SECONDARY_STORAGE entries. The order matters: StoragePreferenceFragment treats the second entry
 * as removable storage.
 */
package polis.app.callrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import polis.app.callrecorder.AppLog;

public class StorageUtils {

    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static ArrayList<String> getStorageDirectories(Context context) {
        // Final set of paths
        ArrayList<String> availableDirectoryPaths = new ArrayList<>();

        // Primary physical SD-CARD (not emulated)
        String externalStorage = System.getenv("EXTERNAL_STORAGE");

        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");

        // Primary emulated SD-CARD
        String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        // This branch returns on its own, so the SECONDARY_STORAGE step at the end runs only below
        // API 19.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Use method from API 19 next...
            File[] f = ContextCompat.getExternalFilesDirs(context, null);
            if (f != null && f.length > 0) {

                for (File file: f) {
                    if (file != null) {
                        String storagePath = file.getAbsolutePath();
                        File folder = new File(storagePath + "/CallRecorder/");
                        // The mkdir result is not used; canWrite decides, so a folder that already
                        // existed also counts.
                        folder.mkdir();
                        if (folder.canWrite()) {
                            AppLog.log("StorageUtils", storagePath + "\n");
                            // The root is stored, not its CallRecorder folder.
                            availableDirectoryPaths.add(storagePath);
                        }
                    }
                }
            } else {
                // fall back to the primary external storage
                availableDirectoryPaths.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            }

            // Only API 21 and 22 try the fixed candidate list.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                ArrayList<String> results = new ArrayList<String>();
                results.addAll(Arrays.asList(knownRemovableStoragePaths()));

                for (String path: results) {
                    try {
                        // This folder is not created here, so a candidate counts only if its
                        // CallRecorder folder already exists and is writable.
                        File dir = new File(path + "/CallRecorder/");

                        if (dir.canWrite()) {
                            boolean found = false;
                            for (String p: availableDirectoryPaths) {
                                // An exact string match with a root already listed keeps the same
                                // path from being added twice.
                                if (p.contentEquals(path)) {
                                    found = true;
                                }
                            }
                            if (!found) {
                                availableDirectoryPaths.add(path);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return availableDirectoryPaths;

        } else {

            Pattern DIR_SEPORATOR = Pattern.compile("/");

            // Without EMULATED_STORAGE_TARGET the root is EXTERNAL_STORAGE, or the fixed
            // /storage/sdcard0 when that variable is empty.
            if (TextUtils.isEmpty(emulatedStorageTarget)) {

                if (TextUtils.isEmpty(externalStorage))
                    // Device has physical external storage; use plain paths.
                    availableDirectoryPaths.add("/storage/sdcard0");

                else {
                    availableDirectoryPaths.add(externalStorage);
                }
            } else {
                // Device has emulated storage; external storage paths should have
                // userId burned into them.

                String fullExternalStorage = "";
                // Below API 17 no user segment is appended.
                if (Build.VERSION.SDK_INT < 17) {
                    fullExternalStorage = "";

                } else {

                    fullExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
                    String[] fullStorageSplit = DIR_SEPORATOR.split(fullExternalStorage);
                    // Keeps only the last path segment, e.g. /storage/emulated/0 gives "0".
                    fullExternalStorage = fullStorageSplit[fullStorageSplit.length - 1];

                    boolean fullExternalStorageIsANumber = false;
                    try {
                        // The segment is kept only if it parses as an integer; a name like
                        // "sdcard" is dropped.
                        Integer.valueOf(fullExternalStorage);
                        fullExternalStorageIsANumber = true;

                    } catch (NumberFormatException ignored) {
                    }

                    if (!fullExternalStorageIsANumber)
                        fullExternalStorage = "";
                }

                // E.g. target /storage/emulated with segment "0" gives /storage/emulated/0; with
                // no segment the target alone is added.
                if (TextUtils.isEmpty(fullExternalStorage))
                    availableDirectoryPaths.add(emulatedStorageTarget);
                else
                    availableDirectoryPaths.add(emulatedStorageTarget + File.separator + fullExternalStorage);
            }
        }

        // Add all secondary storages
        if (!TextUtils.isEmpty(secondaryStorage)) {
            // All Secondary SD-CARDs split into array
            final String[] secondaryStorages = secondaryStorage.split(File.pathSeparator);

            // File.pathSeparator is ":" on Android, so "/a:/b" adds two entries, neither checked
            // for existence or write access.
            Collections.addAll(availableDirectoryPaths, secondaryStorages);
        }
        return availableDirectoryPaths;
    }

    /**
     * Fixed candidate roots, tried only on API 21 and 22.
     */
    private static String[] knownRemovableStoragePaths() {
        return new String[] {
                "/storage/sdcard0", "/storage/sdcard1", "/storage/extsdcard", "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard", "/mnt/sdcard/external_sd", "/mnt/external_sd", "/mnt/media_rw/sdcard1",
                "/removable/microsd","/mnt/emmc","/storage/external_SD","/storage/ext_sd","/storage/removable/sdcard1",
                "/data/sdext","/data/sdext2","/data/sdext3","/data/sdext4", "/sdcard1", "/sdcard2", "/storage/microsd"
        };
    }

}
