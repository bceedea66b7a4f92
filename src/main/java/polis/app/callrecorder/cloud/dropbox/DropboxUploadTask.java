/*
 * Runs the upload in doInBackground. It opens the recording file named by the RecordingInfo and
 * sends it through the given client to the "/CallRecorder" folder. It then sets the record's
 * dropbox state to 1 and saves it in RecordDatabase. Any Dropbox or I/O error is logged, and the
 * task returns null instead of the metadata.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

/**
 * Uploads one recording into the app's Dropbox folder, off the main thread, and marks its record
 * as uploaded (dropbox flag 1). A failed upload leaves the record unmarked.
 */
public class DropboxUploadTask extends AsyncTask<Void, Void, FileMetadata> {

    private Context context;
    private DbxClientV2 client;
    private RecordingInfo info;

    /**
     * The client already carries the token of session, the linked account's session, so only the
     * client is kept.
     */
    public DropboxUploadTask(Context context, DbxClientV2 client, DropboxSession session, RecordingInfo info) {
        this.context = context;
        this.client = client;
        this.info = info;
    }

    /**
     * The file keeps its name in the "/CallRecorder" folder, and a file uploaded again replaces
     * the earlier one.
     */
    @Override
    protected FileMetadata doInBackground(Void... params) {
        // The record's stored path is used as is; file.getName() then keeps only its last part for
        // the remote path.
        File file = new File(info.getFileName());
        // try-with-resources closes the file stream whether the upload succeeds or throws.
        try (InputStream in = new FileInputStream(file)) {
            FileMetadata metadata = client.files().uploadBuilder("/CallRecorder/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
            AppLog.log("DropboxUpload", file.getName() + " uploaded to " + metadata.getPathDisplay());
            // Reached only after the upload returned metadata, so a record is marked only for a
            // file that reached Dropbox.
            RecordDatabase database = new RecordDatabase(context);
            info.setDropboxState(1);
            database.updateRecord(info);
            database.close();
            return metadata;
        } catch (DbxException | IOException e) {
            AppLog.log("DropboxUpload", "Unable to upload file to Dropbox " + e.toString());
            e.printStackTrace();
            return null;
        }
    }
}
