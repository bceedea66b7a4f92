// Stand-in for Google Play services' com.google.android.gms.tasks.Task (not served by any
// registry).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of work that completes later, either with a result or with an exception. Listeners
 * run on the main thread, also when they are added after the task has completed.
 */
public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!complete) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!complete) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }

    /**
     * Nothing stops a second completion, which replaces the first; Play services throws an
     * IllegalStateException when a finished task is completed again.
     */
    void setResult(TResult result) {
        synchronized (this) {
            this.result = result;
            complete = true;
        }
        for (OnSuccessListener<? super TResult> listener : successListeners) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        successListeners.clear();
        failureListeners.clear();
    }

    void setException(Exception exception) {
        synchronized (this) {
            this.exception = exception;
            complete = true;
        }
        for (OnFailureListener listener : failureListeners) {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        successListeners.clear();
        failureListeners.clear();
    }
}
