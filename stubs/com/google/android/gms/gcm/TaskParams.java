// Stand-in for Google Play services' com.google.android.gms.gcm.TaskParams (not served by any
// registry).
package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * What GcmTaskService.onRunTask gets: the tag and the extras the task was scheduled with.
 */
public class TaskParams {

    private final String tag;
    private final Bundle extras;

    public TaskParams(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
