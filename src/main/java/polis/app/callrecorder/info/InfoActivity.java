/*
 * Shows an info screen inside a toolbar layout, choosing a dark theme from settings before the
 * activity's views are created. InfoFragment loads its preferences from XML and puts the app's
 * version name into the "about" summary. When debug logging is enabled, it also adds a LOG
 * category with two entries. "Send" builds a device and settings report, appends it to
 * call_recorder.log on external storage, and opens an email chooser with that file attached.
 * "Clean" deletes the same file.
 */
package polis.app.callrecorder.info;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

import polis.app.callrecorder.AppLog;
import polis.app.callrecorder.R;
import polis.app.callrecorder.data.Config;

/**
 * Show Info and About page from Navigation menu
 */
public class InfoActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Config settings = Config.getInstance();
        settings.init(this.getApplicationContext());
        // setTheme has to come before super.onCreate and setContentView, or the views are created
        // with the default theme.
        if(settings.isDarkTheme()) {
            AppLog.debug("InforActivity: ", "Set dark theme");
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.info));
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Makes the toolbar's navigation icon act like the back button.
        toolbar.setNavigationOnClickListener(view -> goBack(view));

        // Uses the framework fragment manager because InfoFragment extends the framework
        // PreferenceFragment, not a support fragment.
        getFragmentManager().beginTransaction().replace(R.id.content_main_general, new InfoFragment()).commit();
    }

    private void goBack(View view) {
        onBackPressed();
    }

    public static class InfoFragment extends android.preference.PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.info_preferances);

            PackageManager manager = getActivity().getPackageManager();
            // Stays null if the package lookup fails; sendLog's try around versionName handles
            // that case.
            PackageInfo info = null;

            try {
                info = manager.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
                // Relies on the XML defining a preference with key "about"; only
                // NameNotFoundException is caught here.
                getPreferenceScreen().findPreference("about").setSummary(info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // send LOG to developer
            Config settings = Config.getInstance();
            settings.init(getActivity().getApplicationContext());
            if(AppLog.debugConfig.isEnabled()) {
                PreferenceCategory logCat = new PreferenceCategory(getActivity());
                logCat.setTitle("LOG");
                getPreferenceScreen().addPreference(logCat);

                Preference sendLog = new Preference(getActivity());
                sendLog.setTitle("Send LOG to developer");
                getPreferenceScreen().addPreference(sendLog);

                // info is reassigned inside the try, so it isn't effectively final; this final
                // copy is what the lambda can capture.
                final PackageInfo packageInfo = info;
                sendLog.setOnPreferenceClickListener(preference -> sendLog(packageInfo, settings, manager, preference));

                Preference cleanLog = new Preference(getActivity());
                cleanLog.setTitle("Clean Log file");
                getPreferenceScreen().addPreference(cleanLog);

                cleanLog.setOnPreferenceClickListener(preference -> clearLogFile(preference));
            }
        }

        /**
         * Builds the report by appending one labelled line per value: device fields, app version,
         * then recording settings. It always returns true, so the click counts as handled.
         */
        private boolean sendLog(PackageInfo info, Config settings, PackageManager manager, Preference preference) {
            String report = "";
            report = report + "Manufacturer: " + android.os.Build.MANUFACTURER + "\n";
            report = report + "Brand: " + android.os.Build.BRAND + "\n";
            report = report + "Product: " + android.os.Build.PRODUCT + "\n";
            report = report + "Model: " + android.os.Build.MODEL + "\n";
            report = report + "Android: " + android.os.Build.VERSION.RELEASE + "\n";
            // Guarded because info can be null when the version lookup failed.
            try {
                report = report + "App version: " + info.versionName + "\n";
            } catch (Exception e) {
                e.printStackTrace();
            }
            report = report + "Recording method: " + settings.getRecordingMethod() + "\n";
            report = report + "Audio Source: " + settings.getAudioSource() + "\n";
            report = report + "File format: " + settings.getFileFormat() + "\n";
            report = report + "Delay for incoming: " + String.valueOf(settings.getInCallDelay()) + "\n";
            report = report + "Delay for outgoing: " + String.valueOf(settings.getOutCallDelay()) + "\n";
            report = report + "Storage: " + settings.getRecordingPath() + "\n";

            // Adds one "REC:" line for each detail string returned for the main package.
            Iterator<String> apps = AppInfoHelper.getPackageDetails(manager, "polis.app.callrecorder").iterator();
            while (apps.hasNext()) {
                report = report + "\nREC: " + apps.next();
            }

            String packageNameKey = "polis.app.callrecorder.pro";
            // getLaunchIntentForPackage returns null when that package isn't installed or has no
            // launcher activity; only otherwise are "KEY:" lines added.
            Intent i = manager.getLaunchIntentForPackage(packageNameKey);
            if(i != null) {
                Iterator<String> pks = AppInfoHelper.getPackageDetails(manager, "polis.app.callrecorder.pro").iterator();
                while (pks.hasNext()) {
                    report = report + "\nKEY: " + pks.next();
                }
            }

            // write log to file
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
            // If creating the file fails, the error is printed and the method carries on, so the
            // writer below may fail too.
            if(!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                try {
                    // Opening with append true adds each report to the end of the file instead of
                    // overwriting it; each report starts with a header line.
                    BufferedWriter writer = new BufferedWriter(new FileWriter(f, true));
                    report = "InforActivity: \n" + report;
                    writer.append(report);
                    writer.newLine();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Call Recorder - LOG");
            sendIntent.putExtra(Intent.EXTRA_TEXT, "LOG file is attached");
            // The chooser is started only when the file exists; either way, true is returned.
            if(f.exists()) {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                startActivity(Intent.createChooser(sendIntent, "Send email..."));
                AppLog.debug("LOG", "started sending email");
                return true;
            }
            return true;
        }

        /**
         * Deletes the shared log file if it exists and ignores whether the delete succeeded. It
         * returns false, so the click isn't marked as handled.
         */
        private static boolean clearLogFile(Preference preference) {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "call_recorder.log");
            if(f.exists()) {
                try {
                    f.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return false;
        }
    }
}
