/*
 * Uploads one recording to the Google Drive folder whose id is kept in Config, without any screen
 * involved. The constructor builds a Drive client from the last signed-in Google account, but only
 * when Config says Drive is connected; without one, helper stays null and uploadRecord does
 * nothing. After a successful upload, the recording is either deleted together with its database
 * row or marked with drive state 2, depending on the delete-uploaded setting.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.util.Collections;

import polis.app.callrecorder.App;
import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

public class DriveUploader {

    private Drive drive;
    private DriveHelper helper;
    private Config settings = Config.getInstance();
    public DriveUploader() {
        settings.init(App.getContext());

        if (settings.isGoogleDriveConnected()){
            initDriveService();
        }
    }

    public void initDriveService() {
        // getLastSignedInAccount returns null when no Google account is signed in; in that case no
        // client is built.
        if (GoogleSignIn.getLastSignedInAccount(App.getContext()) != null) {
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(App.getContext());
            // Only the DRIVE_FILE scope is used, the same as the credential built in the Drive
            // settings screen.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(App.getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(googleSignInAccount.getAccount());
            drive =
                    new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
                            .setRootUrl(settings.getDriveRootUrl())
                            .setApplicationName("Call Recorder").build();
            helper = new DriveHelper(drive);
        }
    }

    public void uploadRecord(RecordingInfo info){
        if (helper !=null) {
            // record type 2 marks a recording as already uploaded
            if (info.getDriveState() != 2) {
                File f = new File(info.getFileName());
                AppLog.log("GoogleDriveUpload", "Search if file exists");
                // The folder id comes from the settings screen's folder lookup. Without an
                // executor argument, the listeners run on the main thread once the helper's
                // background upload finishes.
                helper.uploadFile(settings.getGoogleDriveFolderId(), f)
                            .addOnSuccessListener(s -> onUploadComplete(info, s))
                            .addOnFailureListener(e -> logUploadError(e));
            }
        }
    }

    /**
     * Opens its own database because it runs later, after GCMService has already closed the one it
     * used for the lookup.
     */
    private void onUploadComplete(RecordingInfo info, String s) {
        RecordDatabase database = new RecordDatabase(App.getContext());
        if (settings.isGoogleDriveDeleteUploaded()) {
            AppLog.log("GoogleDriveUpload", "Delete uploaded " + info.getFileName());
            try {
                // The local file is removed before its row; both steps share the one try block.
                new File(info.getFileName()).delete();
                database.deleteRecord(info);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AppLog.log("GoogleDriveUpload", "Mark recording as uploaded" + info.getFileName());
            // State 2 makes later calls to uploadRecord, and the sync in the Drive settings
            // screen, skip this recording.
            info.setDriveState(2);
            database.updateRecord(info);
        }
        database.close();
    }

    private static void logUploadError(Exception e) {
        AppLog.log("GoogleDriveUpload","Unable to upload file to Google Drive" );
        e.printStackTrace();
    }

}
