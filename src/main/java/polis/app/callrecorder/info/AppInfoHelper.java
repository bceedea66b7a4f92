/*
 * Builds a few readable lines about an installed package from PackageManager, for use in reports.
 */
package polis.app.callrecorder.info;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Describes an installed package for the log and feedback reports.
 */
public class AppInfoHelper {

    /**
     * One line per detail: name, version, install time and last update time. The list is empty
     * when the package is not installed.
     */
    public static List<String> getPackageDetails(PackageManager packageManager, String packageName) {
        List<String> details = new ArrayList<>();
        try {
            // Throws before anything is added when the package is missing, which is why the list
            // is then empty rather than partly filled.
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            details.add("Name: " + info.packageName);
            details.add("Version: " + info.versionName + " (" + info.versionCode + ")");
            // Date's text form uses the device's time zone.
            details.add("Installed: " + new Date(info.firstInstallTime));
            details.add("Updated: " + new Date(info.lastUpdateTime));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return details;
    }
}
