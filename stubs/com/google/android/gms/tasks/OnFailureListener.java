// Stand-in for Google Play services' com.google.android.gms.tasks.OnFailureListener (not served by
// any registry).
package com.google.android.gms.tasks;

/**
 * Called on the main thread with the exception of a Task that failed.
 */
public interface OnFailureListener {

    void onFailure(Exception e);
}
