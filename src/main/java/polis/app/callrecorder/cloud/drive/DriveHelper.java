/*
 * Wraps a Drive client so that each query, folder creation and upload runs off the calling thread
 * and comes back as a Play services Task. All work goes to one single-thread executor per helper,
 * so calls on the same helper run one at a time, in the order they were submitted. The search
 * methods build a Drive query string from a name with the value escaped. They differ only in
 * whether the folder MIME type must match or must not match.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveHelper {

    /**
     * A single thread per helper, so Drive requests made through one helper never overlap.
     */
    private final Executor executor =
            Executors.newSingleThreadExecutor();
    private final Drive drive;

    public DriveHelper(Drive drive) {
        this.drive = drive;
    }

    /**
     * Escapes backslashes and single quotes for use inside a quoted query value
     */
    private static String escapeQuery(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first and quotes escaped second; otherwise the backslashes added
        // before quotes would be doubled as well. For example, O'Brien becomes O\'Brien, and a\b
        // becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Searches for a folder exists
     */
    public Task<FileList> searchFolder(String name) {
        // For the name CallRecorder, the query is: mimeType ='application/vnd.google-apps.folder'
        // and name ='CallRecorder'.
        String query = "mimeType ='application/vnd.google-apps.folder'"
                + " and name ='" + escapeQuery(name) +"'";
        return Tasks.call(executor, () -> queryFolder(query) );
    }
    private FileList queryFolder(String query) throws IOException {
        // Restricted to the user's "drive" space. There is no parent condition, so a match
        // anywhere in that space counts.
        return drive.files().list()
                .setSpaces("drive")
                .setQ(query)
                .execute();
    }

    /**
     * Searches for a file exists
     */
    public Task<FileList> searchFiles(String name) {
        // Matches any non-folder item with exactly this name anywhere in Drive, not only items in
        // the upload folder.
        String query =  "mimeType !='application/vnd.google-apps.folder'"
                + " and name ='" + escapeQuery(name) +"'";
        return Tasks.call(executor, () -> queryFiles(query) );
    }
    private FileList queryFiles(String query) throws IOException {
        return drive.files().list()
                .setSpaces("drive")
                .setQ(query)
                .execute();
    }

    /**
     * Creates a new folder. Result is the created folder with its ID
     */
    public Task<File> createFolder(String folderName) {
        return Tasks.call(executor, () ->
                createFolderNow(folderName));
    }
    private File createFolderNow(String folderName) throws IOException {
        File metadata = new File();
        metadata.setName(folderName);
        metadata.setMimeType("application/vnd.google-apps.folder");

        // Asks only for the id field, so the returned File carries the id and little else. No
        // parent is set, so Drive places the folder at the top level.
        return drive.files().create(metadata)
                .setFields("id")
                .execute();
    }


    /**
     * Uploads a file. Result is a file ID
     */
    public Task<String> uploadFile(String folderId, java.io.File file) {
        // The arguments are passed in the reverse order of this method's own parameters; keep them
        // in step with uploadFileNow's signature.
        return Tasks.call(executor,
                () -> uploadFileNow(file, folderId));
    }
    private String uploadFileNow(java.io.File filePath, String folderId) throws IOException {
        File metadata = new File()
                .setName(filePath.getName()).setParents(Collections.singletonList(folderId));

        String typeUid = "audio/file";
        FileContent mediaContent = new FileContent(typeUid, filePath);
        // The file is created inside folderId with the local file's name; only its id is requested
        // back.
        File file = drive.files().create(metadata, mediaContent).setFields("id").execute();

        // A null response is turned into an IOException, so the returned Task fails instead of
        // succeeding with a null id.
        if (file == null) {
            throw new IOException("Null result when requesting file creation.");
        }

        return file.getId();
    }

}
