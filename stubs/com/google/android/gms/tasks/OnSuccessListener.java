// Stand-in for Google Play services' com.google.android.gms.tasks.OnSuccessListener (not served by
// any registry).
package com.google.android.gms.tasks;

/**
 * Called on the main thread with the result of a Task that succeeded.
 */
public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
