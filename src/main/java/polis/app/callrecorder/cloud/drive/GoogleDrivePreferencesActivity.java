/*
 * Settings screen for linking Google Drive, syncing existing recordings and choosing Drive upload
 * options. The fragment requests Google sign-in with request code 100. On success, it builds a
 * Drive client and a DriveHelper, marks Drive as connected in Config, enables the dependent
 * preferences, and finds or creates the "CallRecorder" folder whose id later uploads use. A manual
 * sync walks every stored recording: those not at drive state 2 are searched by file name,
 * uploaded when no match is found or the search fails, and then marked 2, while a progress dialog
 * counts each finished record. Signing out clears the connection, disables the options and cancels
 * queued Drive tasks.
 */
package polis.app.callrecorder.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import polis.app.callrecorder.App;
import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.data.Config;
import polis.app.callrecorder.data.RecordDatabase;
import polis.app.callrecorder.data.RecordingInfo;

public class GoogleDrivePreferencesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(getApplicationContext());
        // The theme must be set before super.onCreate so that the inflated views use it.
        if (settings.isDarkTheme()) {
            this.setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_general);
        Toolbar toolbar = this.findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.settings));
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(this::goBack);

        // The support fragment manager is needed here because DrivePreferenceFragment extends the
        // support PreferenceFragmentCompat.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main_general, new DrivePreferenceFragment())
                .commit();
    }

    private void goBack(View view) {
        onBackPressed();
    }

    public static class DrivePreferenceFragment extends PreferenceFragmentCompat {
        Config settings;
        private Preference driveLinkPref;
        private Preference driveSyncPref;
        private Preference deleteUploadedPref;
        private Preference wifiOnlyPref;

        /**
         * Set only in requestSignIn. The sign-out branch reaches it only while connected, and
         * onCreate requests sign-in whenever Drive is connected, which sets it.
         */
        private GoogleSignInClient signInClient;

        /**
         * The folder name that is searched for and, if absent, created; the resulting folder id is
         * stored in Config.
         */
        private String folderName = "CallRecorder";

        private ProgressDialog progressDialog;
        private Drive driveService;
        /**
         * driveService and driveHelper exist only after a successful sign-in in this fragment
         * instance.
         */
        private DriveHelper driveHelper;

        /**
         * Counts the records whose processing has finished in the current sync; it goes back to 0
         * when it reaches pendingRecords.size().
         */
        private int uploadedCount = 0;

        List<RecordingInfo> pendingRecords = new ArrayList<>();

        /**
         * Every record ends in exactly one call here: skipped as already uploaded, found in Drive,
         * uploaded, or failed to upload. For example, with 3 records of which one is already at
         * state 2, the count reaches 1 immediately and 3 after the two callbacks, and the dialog
         * then closes.
         */
        void onFileProcessed() {
            uploadedCount++;
            progressDialog.setProgress(uploadedCount);
            if (uploadedCount == pendingRecords.size()){
                uploadedCount = 0;
                progressDialog.dismiss();
            }
        }

        private void startSync() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

            RecordDatabase database = new RecordDatabase(getContext());

            // Cleared and refilled so that its size serves both as the progress maximum and as the
            // target count in onFileProcessed.
            pendingRecords.clear();
            pendingRecords.addAll(database.getAllRecords());
            progressDialog.setMax(pendingRecords.size());


            // record type 2 marks a recording as already uploaded
            for (RecordingInfo recordingInfo: pendingRecords) {
                if (recordingInfo.getDriveState() != 2) {
                    File f = new File(recordingInfo.getFileName());
                    // Only the bare file name is searched, not the path, so a file with the same
                    // name anywhere in Drive counts as a match.
                    final String fileName = f.getName();
                    driveHelper.searchFiles(fileName)
                            .addOnSuccessListener((FileList result) -> this.onFileExists(fileName, recordingInfo, database, result))
                            .addOnFailureListener(e -> this.onSearchFailed(f, recordingInfo, e));
                } else {
                    AppLog.log("GoogleDrive!!!", recordingInfo.getFileName()+ " already marked as uploaded. Searching in google drive skipped.");
                    onFileProcessed();
                }
            }
            database.close();
            // With no records, no callback would ever dismiss the dialog, so it is closed here.
            if (pendingRecords.isEmpty()) {
                progressDialog.dismiss();
            }
        }
        private void onFileExists(String fileName, RecordingInfo recordingInfo, RecordDatabase database, FileList result) {
            // A null or empty result means Drive has no non-folder item with this name yet.
            if (result.getFiles() == null || result.getFiles().isEmpty()) {
                // nothing with this name in Google Drive yet
                uploadFile(new File(recordingInfo.getFileName()), recordingInfo);
                return;
            }
            AppLog.log("GoogleDrive!!!", "File with name " + fileName + " already exists in Google Drive. Upload skipped.");
            // A file found with the same name is treated as already uploaded: the record is marked
            // 2 without uploading it.
            recordingInfo.setDriveState(2);
            database.updateRecord(recordingInfo);
            onFileProcessed();
        }
        /**
         * A failed search does not stop the record; it goes straight to an upload attempt.
         */
        private void onSearchFailed(File f, RecordingInfo recordingInfo, Exception e) {
            uploadFile(f, recordingInfo);
        }
        /**
         * State 2 is checked again here, and both branches still end in onFileProcessed, so the
         * progress count stays correct.
         */
        public void uploadFile(File file, RecordingInfo info) {
            if (info.getDriveState() != 2) {
                driveHelper.uploadFile(settings.getGoogleDriveFolderId(), file)
                        .addOnSuccessListener(result -> this.onUploadSuccess(file, info, result))
                        .addOnFailureListener(e -> this.onError(e));
            } else {
                AppLog.log("GoogleDrive!!!", file.getName() + " already marked  as uploaded. Uploading skipped."  );
                onFileProcessed();
            }
        }
        private void onUploadSuccess(File file, RecordingInfo info, String result) {
            AppLog.log("GoogleDrive!!!", file.getName() + " uploaded successfully with and get Google Drive Id: " + result);
            // A separate database is opened here because this callback runs after startSync has
            // closed its own.
            RecordDatabase database = new RecordDatabase(App.getContext());
            info.setDriveState(2);
            database.updateRecord(info);
            database.close();
            onFileProcessed();
        }
        /**
         * A failed upload still counts as processed so that the dialog can close; the record keeps
         * its drive state and is tried again on the next sync.
         */
        private void onError(Exception e1) {
            e1.printStackTrace();
            onFileProcessed();
        }


        /**
         * Preferences are added here rather than in onCreatePreferences. When Drive is already
         * connected, sign-in is requested each time the screen opens, which rebuilds the Drive
         * client and the helper.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.addPreferencesFromResource(R.xml.google_drive_preferances);

            settings = Config.getInstance();
            settings.init(this.getContext());
            if (settings.isGoogleDriveConnected()) {
                requestSignIn();
            }
            // These keys must exist in google_drive_preferances; findPreference returns null for
            // an unknown key.
            driveLinkPref = findPreference("google_drive_link");
            driveLinkPref.setOnPreferenceClickListener(this::onDriveLinkClicked);
            driveSyncPref = findPreference("google_drive_sync");
            driveSyncPref.setOnPreferenceClickListener(this::onSyncClicked);
            wifiOnlyPref = findPreference("google_drive_wifi_only");
            deleteUploadedPref = findPreference("google_drive_delete_uploaded_records");
        }

        /**
         * Toggles the link: while connected, it signs out and disables the dependent options;
         * otherwise it starts sign-in. Returning false leaves the click unconsumed.
         */
        private boolean onDriveLinkClicked(Preference preference) {
            if (settings.isGoogleDriveConnected()) {
                settings.setGoogleDriveConnected(false);
                signInClient.signOut();
                settings.setGoogleDriveEmail(null);

                driveLinkPref.setTitle(getString(R.string.login));
                driveLinkPref.setSummary(getString(R.string.google_drive_link));

                driveSyncPref.setEnabled(false);
                wifiOnlyPref.setEnabled(false);
                deleteUploadedPref.setEnabled(false);

                // Drops queued background Drive uploads, which would otherwise be skipped anyway
                // now that the connected flag is false.
                GCMService.cancelGoogleDriveSync(getContext());
            } else {
                requestSignIn();
            }
            return false;
        }
        private boolean onSyncClicked(Preference preference) {
            startSync();
            return false;
        }

        /**
         * Requests both the DRIVE_FILE and DRIVE scopes, while the credential built in onSignedIn
         * uses DRIVE_FILE alone. Request code 100 must match the case in onActivityResult.
         */
        private void requestSignIn() {
            AppLog.log("GoogleDrive!!!", "Requesting sign-in");

            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                            .requestScopes(new Scope(DriveScopes.DRIVE_FILE), new Scope(DriveScopes.DRIVE))
                            .build();

            signInClient = GoogleSignIn.getClient(App.getContext(), signInOptions);

            startActivityForResult(signInClient.getSignInIntent(), 100);
        }

        private void ensureFolderExists() {
            AppLog.log("GoogleDrive!!!", "!!! Check if" + folderName + "folder already exists in google drive");
            driveHelper.searchFolder(folderName)
                    .addOnSuccessListener(result -> onFolderSearched(result))
                    .addOnFailureListener(e -> onFolderNotFound(e));
        }
        private void onFolderSearched(FileList result) {
            // If several folders share the name, the first one returned is used, and its id is
            // saved for uploads.
            if (result.getFiles()!= null && !result.getFiles().isEmpty()){
                AppLog.log("GoogleDrive!!!","!!!!!!folder "+folderName+" already exists with id: "+ result.getFiles().get(0).getId() );
                settings.setGoogleDriveFolderId(result.getFiles().get(0).getId());
            } else {
                AppLog.log("GoogleDrive!!!","!!!!!!folder "+folderName+" did not found!!!");
                driveHelper.createFolder(folderName)
                        .addOnSuccessListener(file -> onFolderCreated(file))
                        .addOnFailureListener(e -> onFolderCreateError(e));
            }
        }
        private void onFolderCreated(com.google.api.services.drive.model.File file) {
            AppLog.log("GoogleDrive!!!", folderName + " folder is created with ID: " + file.getId());
            settings.setGoogleDriveFolderId(file.getId());
        }
        private void onFolderCreateError(Exception e) {
            AppLog.log("GoogleDrive!!!", "Error appeared during "+folderName+" folder creation");
            e.printStackTrace();
        }
        /**
         * A failed search is treated the same as a missing folder, so a folder is created. Its
         * success and error handlers behave like onFolderCreated and onFolderCreateError.
         */
        private void onFolderNotFound(Exception e) {
            AppLog.log("GoogleDrive!!!", folderName + " folder did not found");
            e.printStackTrace();

            driveHelper.createFolder(folderName)
                    .addOnSuccessListener(file -> onRetryFolderCreated(file))
                    .addOnFailureListener(e1 -> onRetryFolderCreateError(e1));
        }
        private void onRetryFolderCreated(com.google.api.services.drive.model.File file) {
            AppLog.log("GoogleDrive!!!", folderName + " folder is created with ID: " + file.getId());
            settings.setGoogleDriveFolderId(file.getId());
        }
        private void onRetryFolderCreateError(Exception e1) {
            AppLog.log("GoogleDrive!!!", "Error appeared during "+folderName+" folder creation");
            e1.printStackTrace();
        }

        /**
         * The connected flag and the enabled options are set straight away. The folder id reaches
         * Config only later, in a search or create callback.
         */
        private void setUpDrive(){
            AppLog.log("GoogleDrive!!!", "Set up google drive...");
            settings.setGoogleDriveConnected(true);
            driveLinkPref.setTitle(getString(R.string.logout));
            driveLinkPref.setSummary(getString(R.string.google_drive_unlink));

            driveSyncPref.setEnabled(true);
            wifiOnlyPref.setEnabled(true);
            deleteUploadedPref.setEnabled(true);

            ensureFolderExists();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
                // Google sign-in request
                case 100:
                    // A cancelled or failed sign-in leaves the connection state and the
                    // preferences unchanged.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        handleSignInResult(data);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        private void handleSignInResult(Intent data) {
            GoogleSignIn.getSignedInAccountFromIntent(data)
                    .addOnSuccessListener(account -> onSignedIn(account))
                    .addOnFailureListener(e -> logSignInError(e));
        }
        private void onSignedIn(GoogleSignInAccount googleSignInAccount) {
            AppLog.log("GoogleDrive!!!", "Signed in as " + googleSignInAccount.getEmail());
            // Drive requests from this screen use the signed-in account with only the DRIVE_FILE
            // scope, and the same root URL setting that DriveUploader uses.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getContext(), Collections.singleton(DriveScopes.DRIVE_FILE));
            credential.setSelectedAccount(googleSignInAccount.getAccount());
            driveService =
                    new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
                            .setRootUrl(settings.getDriveRootUrl())
                            .setApplicationName("Call Recorder")
                            .build();
            driveHelper = new DriveHelper(driveService);
            setUpDrive();
        }
        private static void logSignInError(Exception e) {
            AppLog.log("GoogleDrive!!!","Unable to sign in." + e.toString());
            e.printStackTrace();
        }

        /**
         * Left empty because the preferences are already added in onCreate;
         * PreferenceFragmentCompat requires this override.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        }
    }
}
